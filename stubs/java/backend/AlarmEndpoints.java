// Stands in for the backend's poll behind AlarmReceiver (employees/get-unconfirmed-order/): part of BackendServer,
// on the orders as OrderEndpoints keeps them.
package backend;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import static backend.BackendServer.*;
import static backend.OrderEndpoints.*;

public class AlarmEndpoints {
    static void register() {
        route("employees/get-unconfirmed-order/", true, AlarmEndpoints::unconfirmedOrder);
    }

    /** The first pickup of the employee's store still waiting for a courier (NEW), or "order": null. */
    static JsonObject unconfirmedOrder(JsonObject p, JsonObject user) {
        JsonObject r = new JsonObject();
        r.add("order", JsonNull.INSTANCE);
        for (JsonObject o : where("orders", "store", employee(user).get("store")))
            if (o.get("status").getAsInt() == NEW && o.get("type").getAsInt() == EMPLOYEE_PICKUP_TYPE) {
                r.add("order", orderJson(o));
                break;
            }
        return r;
    }
}
