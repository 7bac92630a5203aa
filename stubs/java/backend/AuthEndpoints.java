// Stands in for the backend's account endpoints (auth/*, users/get-by-phone/): part of BackendServer.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import static backend.BackendServer.*;

public class AuthEndpoints {
    static void register() {
        route("auth/login/", false, AuthEndpoints::login);
        route("auth/firebase-login/", false, AuthEndpoints::firebaseLogin);
        route("auth/logout/", false, AuthEndpoints::logout);
        route("auth/registration/", false, AuthEndpoints::registration);
        route("auth/complete-profile/", false, AuthEndpoints::completeProfile);
        route("auth/reset-password/", false, AuthEndpoints::resetPassword);
        route("auth/change-password/", true, AuthEndpoints::changePassword);
        route("auth/check-password/", true, AuthEndpoints::checkPassword);
        route("users/get-by-phone/", false, AuthEndpoints::getByPhone);
    }

    /** The user whose username, mobile number or e-mail is the key, or null. */
    static JsonObject userByKey(String key) {
        for (String field : new String[]{"username", "mobile_number", "email"}) {
            JsonObject u = first("users", field, key);
            if (u != null) return u;
        }
        return null;
    }

    /** What Session.bootstrap reads: a new session_key, user, stores, banners, services, and the employee fields. */
    static JsonObject bootstrap(JsonObject user) {
        JsonObject r = new JsonObject();
        r.addProperty("session_key", newSession(user));
        r.add("user", userJson(user));
        JsonArray stores = new JsonArray();
        for (JsonObject s : all("stores")) stores.add(storeJson(s));
        r.add("stores", stores);
        r.add("banners", array(all("banners")));
        r.add("services", array(all("services")));
        JsonObject employee = employeeOf(user);
        if (employee != null) {
            JsonElement storeId = employee.get("store");
            // employeeStoreNotes ... employeeChooseDriver, technicianContact
            for (Map.Entry<String, JsonElement> e : get("stores", storeId).getAsJsonObject("login").entrySet())
                r.add(e.getKey(), e.getValue());
            r.add("employeeStoreID", storeId);
            r.add("employeeType", employee.get("employeeType"));
            r.add("employeeID", employee.get("id"));
            r.addProperty("isWorkshop", employee.has("isWorkshop") && employee.get("isWorkshop").getAsBoolean());
            r.add("employeePermissions", employee.get("permissions"));
            r.add("employees", array(where("employees", "store", storeId)));
            r.add("machines", array(where("machines", "store", storeId)));
        }
        return r;
    }

    static JsonObject login(JsonObject p, JsonObject session) {
        JsonObject user = userByKey(required(p, "username"));
        if (user == null || !required(p, "password").equals(str(user, "password")))
            throw new Fail(400, "Wrong username or password");
        user.add("push_notification_key", p.get("push_notification_key"));
        return bootstrap(user);
    }

    /** A known firebase_uid gets a session; an unknown one gets no session_key (the app then asks for the phone). */
    static JsonObject firebaseLogin(JsonObject p, JsonObject session) {
        JsonObject user = first("users", "firebase_uid", required(p, "firebase_auth_uid"));
        return user == null ? new JsonObject() : bootstrap(user);
    }

    static JsonObject logout(JsonObject p, JsonObject session) {
        String key = str(p, "session_key");
        if (key != null) sessions.remove(key);
        return new JsonObject();
    }

    /** Creates a customer (type 1) preferring the given store, and logs in. */
    static JsonObject registration(JsonObject p, JsonObject session) {
        String mobile = numberOf(p, null, "Mobile number is already registered");
        String email = str(p, "email");
        if (email != null && !email.isEmpty() && first("users", "email", email) != null)
            throw new Fail(400, "E-mail is already registered");
        JsonObject user = customer(p, email, mobile, get("stores", required(p, "store_preference")).get("id").getAsInt());
        user.addProperty("username", mobile);
        user.addProperty("password", required(p, "password"));
        return bootstrap(insert("users", user));
    }

    /** Sets name, e-mail, number, address and password on a user found by phone, and logs in. */
    static JsonObject completeProfile(JsonObject p, JsonObject session) {
        JsonObject user = get("users", required(p, "user"));
        String mobile = numberOf(p, user, "Mobile number is already registered");
        user.addProperty("name", required(p, "name"));
        user.addProperty("email", str(p, "email"));
        user.addProperty("mobile_number", mobile);
        user.addProperty("address", str(p, "address"));
        user.addProperty("password", required(p, "password"));
        if (str(user, "username") == null) user.addProperty("username", mobile);
        return bootstrap(user);
    }

    /** Finds the user by username / phone / e-mail; replies the e-mail (the app masks it) when there is one. */
    static JsonObject resetPassword(JsonObject p, JsonObject session) {
        JsonObject user = userByKey(p.has("email") ? required(p, "email") : required(p, "key")); // the old kiosk sends email
        if (user == null) throw new Fail(404, "Account not found");
        JsonObject r = new JsonObject();
        if (str(user, "email") != null) r.addProperty("email", str(user, "email"));
        return r;
    }

    static JsonObject changePassword(JsonObject p, JsonObject user) {
        if (!required(p, "old_password").equals(str(user, "password"))) throw new Fail(400, "Old password is wrong");
        String password = required(p, "new_password1");
        if (!password.equals(str(p, "new_password2"))) throw new Fail(400, "The new passwords do not match");
        user.addProperty("password", password);
        return new JsonObject();
    }

    /** The self-service settings' logout check: the user's own password or the store's CS password. */
    static JsonObject checkPassword(JsonObject p, JsonObject user) {
        String password = required(p, "password");
        JsonObject employee = employeeOf(user);
        JsonObject store = employee == null ? null : find("stores", employee.get("store"));
        if (!password.equals(str(user, "password")) && (store == null || !password.equals(str(store, "csPassword"))))
            throw new Fail(400, "Wrong password");
        return new JsonObject();
    }

    static JsonObject getByPhone(JsonObject p, JsonObject session) {
        JsonObject user = first("users", "mobile_number", required(p, "mobile_number"));
        return one("user", user == null ? null : userJson(user));
    }
}
