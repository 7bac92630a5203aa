// Stands in for the backend's customer endpoints (services/index, coupons, users/edit-profile/): part of BackendServer.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static backend.BackendServer.*;

public class CustomerEndpoints {
    static void register() {
        route("services/index", true, CustomerEndpoints::services);
        route("coupons", true, CustomerEndpoints::coupons);
        route("users/edit-profile/", true, CustomerEndpoints::editProfile);
    }

    static JsonObject services(JsonObject p, JsonObject user) {
        return one("services", array(all("services")));
    }

    /** The user's coupons (kept in "userCoupons": service id, quantity bought, remaining) with their service in full. */
    static JsonObject coupons(JsonObject p, JsonObject user) {
        JsonArray coupons = new JsonArray();
        for (JsonObject c : where("userCoupons", "user", user.get("id"))) {
            JsonObject coupon = new JsonObject();
            int remaining = c.get("remaining").getAsInt(), quantity = c.has("quantity") ? c.get("quantity").getAsInt() : remaining;
            coupon.add("id", c.get("id"));
            coupon.add("service", get("services", c.get("service")));
            coupon.addProperty("quantity", quantity);
            coupon.addProperty("used", quantity - remaining);
            coupon.addProperty("created", c.has("created") ? c.get("created").getAsLong() : 0);
            coupons.add(coupon);
        }
        return one("coupons", coupons);
    }

    /** Sets the user's own name, e-mail, number, address, gender and preferred store. */
    static JsonObject editProfile(JsonObject p, JsonObject user) {
        String mobile = numberOf(p, user, "Mobile number is already registered");
        user.addProperty("name", required(p, "name"));
        user.addProperty("email", str(p, "email"));
        user.addProperty("mobile_number", mobile);
        user.addProperty("address", str(p, "address"));
        user.addProperty("gender", Integer.parseInt(required(p, "gender")));
        user.add("store_preference", get("stores", required(p, "store_preference")).get("id"));
        return one("user", userJson(user));
    }
}
