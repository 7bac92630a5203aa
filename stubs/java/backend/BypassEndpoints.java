// Stands in for the backend's IoT machine bypass endpoints (bypass-machines/*): part of BackendServer.
// A request (status 1) is approved by a manager until a time (2); once that time has passed it has run (3),
// and a non-manager may request it again (back to 1). A cancelled request is removed.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static backend.BackendServer.*;

public class BypassEndpoints {
    static void register() {
        route("bypass-machines/list/", true, BypassEndpoints::list);
        route("bypass-machines/create/", true, (p, u) -> create(u, get("machines", required(p, "machine"))));
        route("bypass-machines/create-all/", true, BypassEndpoints::createAll);
        route("bypass-machines/approve/", true, (p, u) -> approve(p, u, false));
        route("bypass-machines/approve-all/", true, (p, u) -> approve(p, u, true));
        route("bypass-machines/cancel/", true, (p, u) -> setStatus(p, u, 1, 0));
        route("bypass-machines/retry-request/", true, (p, u) -> setStatus(p, u, 3, 1));
    }

    /** The logs of the user's store, approved ones past their time marked as run. */
    static List<JsonObject> logs(JsonObject user) {
        List<JsonObject> logs = where("bypassLogs", "store", employee(user).get("store"));
        for (JsonObject log : logs)
            if (log.get("status").getAsInt() == 2 && log.get("expired_time").getAsLong() * 1000 <= System.currentTimeMillis())
                log.addProperty("status", 3);
        return logs;
    }

    /** Newest first, each with its machine's name, address and controller type. */
    static JsonObject list(JsonObject p, JsonObject user) {
        JsonArray logs = new JsonArray();
        for (JsonObject log : logs(user)) {
            JsonObject l = new JsonObject(), m = new JsonObject();
            for (String k : new String[]{"id", "status", "created", "expired_time"}) l.add(k, log.get(k));
            JsonObject machine = get("machines", log.get("machine"));
            for (String k : new String[]{"name", "ipAddress", "port", "integrationType", "staId"}) m.add(k, machine.get(k));
            l.add("machine", m);
            logs.add(l);
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = logs.size() - 1; i >= 0; i--) newestFirst.add(logs.get(i));
        return one("logs", newestFirst);
    }

    static JsonObject create(JsonObject user, JsonObject machine) {
        JsonObject employee = employee(user);
        if (!machine.get("store").equals(employee.get("store"))) throw new Fail(404, "Machine not found");
        JsonObject log = new JsonObject();
        log.add("store", employee.get("store"));
        log.add("machine", machine.get("id"));
        log.add("employee", employee.get("id"));
        log.addProperty("status", 1);
        log.addProperty("created", now());
        log.add("expired_time", null);
        insert("bypassLogs", log);
        return new JsonObject();
    }

    /** A request for each machine of the store. */
    static JsonObject createAll(JsonObject p, JsonObject user) {
        for (JsonObject machine : where("machines", "store", employee(user).get("store"))) create(user, machine);
        return new JsonObject();
    }

    /** A manager approves one request, or every open one, until expired_time ("yyyy-MM-dd HH:mm:ss"). */
    static JsonObject approve(JsonObject p, JsonObject user, boolean all) throws Exception {
        if (employee(user).get("employeeType").getAsInt() != 1) throw new Fail(400, "Only a manager can approve");
        long expired = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(required(p, "expired_time")).getTime() / 1000;
        List<JsonObject> logs = new ArrayList<>();
        for (JsonObject log : logs(user))
            if (log.get("status").getAsInt() == 1 && (all || log.get("id").getAsString().equals(required(p, "log")))) logs.add(log);
        if (logs.isEmpty()) throw new Fail(400, "No request to approve");
        for (JsonObject log : logs) {
            log.addProperty("status", 2);
            log.addProperty("expired_time", expired);
        }
        return new JsonObject();
    }

    /** Moves a log of the store from status `from` to `to` (0 removes it). */
    static JsonObject setStatus(JsonObject p, JsonObject user, int from, int to) {
        JsonObject log = get("bypassLogs", required(p, "log"));
        if (!logs(user).contains(log) || log.get("status").getAsInt() != from) throw new Fail(400, "This request cannot be changed");
        if (to == 0) all("bypassLogs").remove(log);
        log.addProperty("status", to);
        log.add("expired_time", null);
        return new JsonObject();
    }
}
