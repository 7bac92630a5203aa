// Stands in for the backend's store cost endpoints (costs, costs/type, costs/add-v2/, costs/cancel/): part of BackendServer.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static backend.BackendServer.*;

public class CostEndpoints {
    static void register() {
        route("costs", true, CostEndpoints::list);
        route("costs/type", true, CostEndpoints::types);
        route("costs/add-v2/", true, CostEndpoints::add);
        route("costs/cancel/", true, CostEndpoints::cancel);
    }

    /** The employee record of the session's user, or 400. */
    /** A cost as Cost.fromJSON reads it; the cost type's name is dataType, and a manager-only type marks it for managers. */
    static JsonObject costJson(JsonObject cost) {
        JsonObject type = get("costTypes", cost.get("data_type"));
        JsonObject c = new JsonObject();
        for (String k : new String[]{"id", "code", "status", "createdDate", "type", "amount", "notes"}) c.add(k, cost.get(k));
        c.add("costTypeDisplay", type.get("name"));
        c.addProperty("dataTypeForManager", type.get("permissionType").getAsInt() == 1);
        c.add("costType", null);
        c.add("dataType", type.get("name"));
        return c;
    }

    static JsonObject list(JsonObject p, JsonObject user) {
        JsonArray costs = new JsonArray();
        for (JsonObject cost : where("costs", "store", employee(user).get("store"))) costs.add(costJson(cost));
        return one("costs", costs);
    }

    static JsonObject types(JsonObject p, JsonObject user) {
        return one("types", array(all("costTypes")));
    }

    /** Records an expense (type 1) or an income (type 2) of a cost type, with the next code. */
    static JsonObject add(JsonObject p, JsonObject user) {
        JsonObject employee = employee(user);
        JsonObject type = get("costTypes", required(p, "data_type"));
        JsonObject cost = new JsonObject();
        cost.add("store", employee.get("store"));
        cost.addProperty("code", String.format("CST-%04d", all("costs").size() + 1));
        cost.addProperty("status", 1);
        cost.addProperty("createdDate", required(p, "created_date"));
        cost.addProperty("type", type.get("type").getAsInt());
        cost.addProperty("amount", Double.parseDouble(required(p, "amount")));
        cost.addProperty("notes", str(p, "notes") == null ? "" : str(p, "notes"));
        cost.add("data_type", type.get("id"));
        cost.add("created_by", employee.get("id"));
        return costJson(insert("costs", cost));
    }

    /** A manager cancels a cost (status 2). */
    static JsonObject cancel(JsonObject p, JsonObject user) {
        JsonObject employee = employee(user);
        JsonObject cost = get("costs", required(p, "id"));
        if (employee.get("employeeType").getAsInt() != 1) throw new Fail(400, "Only a manager can cancel a cost");
        if (cost.get("status").getAsInt() == 2) throw new Fail(400, "Cost is already cancelled");
        cost.addProperty("status", 2);
        return costJson(cost);
    }
}
