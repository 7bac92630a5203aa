// Stands in for the backend's start-up, store, banner and popup endpoints: part of BackendServer.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Random;

import static backend.BackendServer.*;

/**
 * Serves start-up and store data from the shared collections, adding the seed's version fields to
 * sync and details. details hides login and password_code and trims default_customer to id, name
 * and mobile_number. generatePassword stores a zero-padded six-digit code that checkPassword later
 * compares.
 */
public class StoreEndpoints {
    private static final Random random = new Random();

    static void register() {
        route("data/sync", false, StoreEndpoints::sync);
        route("stores/details", true, StoreEndpoints::details);
        route("stores/generate-password/", true, StoreEndpoints::generatePassword);
        route("banners/index/", true, StoreEndpoints::banners);
        route("popups/index/", true, StoreEndpoints::popups);
    }

    /** Adds version_code / force_update_message when the seed's "app" object has them. */
    static void addVersion(JsonObject r) {
        for (String k : new String[]{"version_code", "force_update_message"})
            if (app.has(k)) r.add(k, app.get(k));
    }

    static JsonObject sync(JsonObject p, JsonObject user) {
        JsonObject r = new JsonObject();
        JsonArray stores = new JsonArray();
        for (JsonObject s : all("stores")) stores.add(storeJson(s));
        r.add("stores", stores);
        r.add("banners", array(all("banners")));
        addVersion(r);
        return r;
    }

    /** The store with its settings, payment methods and master pieces, plus its employees and machines. */
    static JsonObject details(JsonObject p, JsonObject user) {
        JsonObject store = get("stores", required(p, "id"));
        JsonObject s = store.deepCopy();
        s.remove("login");
        s.remove("password_code");
        JsonObject customer = store.has("default_customer") ? find("users", store.get("default_customer")) : null;
        s.remove("default_customer");
        if (customer != null) {
            JsonObject c = new JsonObject();
            for (String k : new String[]{"id", "name", "mobile_number"}) c.add(k, customer.get(k));
            s.add("default_customer", c);
        }
        s.add("payment_method_setting", array(all("paymentMethods")));
        s.add("master_pieces", array(all("masterPieces")));
        JsonObject r = new JsonObject();
        r.add("store", s);
        r.add("employees", array(where("employees", "store", store.get("id"))));
        r.add("machines", array(where("machines", "store", store.get("id"))));
        r.addProperty("version_code", 0);
        addVersion(r);
        return r;
    }

    /** A fresh 6-digit code, kept on the employee's store as "password_code". */
    static JsonObject generatePassword(JsonObject p, JsonObject user) {
        JsonObject employee = employeeOf(user);
        if (employee == null) throw new Fail(400, "Only store employees can generate a password");
        String code = String.format("%06d", random.nextInt(1000000));
        get("stores", employee.get("store")).addProperty("password_code", code);
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        return r;
    }

    static JsonObject banners(JsonObject p, JsonObject user) {
        return one("banners", array(all("banners")));
    }

    /** The first popup, or null. */
    static JsonObject popups(JsonObject p, JsonObject user) {
        return one("popup", all("popups").isEmpty() ? null : all("popups").get(0));
    }
}
