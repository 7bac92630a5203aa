// Stands in for the backend's order endpoints (orders/*) and the courier tracking (employees/get-location/):
// part of BackendServer. Orders are kept in "orders" with ids for store, user, createdBy and the employees,
// their items in "items" (by "order") and their status logs in "orderLogs" (by "orderId"); orderJson sends
// them as models.Order.fromJSON reads them. Statuses are Order.Status ordinals, types Order.Type ordinals.
// Each endpoint is its own method so that other parts can add theirs beside them.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import static backend.BackendServer.*;

public class OrderEndpoints {
    public static final int PENDING = 1, NEW = 2, CONFIRMED = 3, ON_PROGRESS = 5, DELIVERY_SUCCESS = 11, COMPLETED = 12,
            CANCELED = 13, COMPLAINT = 14;
    public static final int EMPLOYEE_PICKUP_TYPE = 1, CUSTOMER_DROPOFF_TYPE = 2;

    /** Keys every order JSON carries, with the value sent when the stored order has none. */
    private static final JsonObject DEFAULTS = JsonParser.parseString("{\"code\":\"\",\"status\":0,\"created\":0,"
            + "\"type\":0,\"address\":\"\",\"notes\":\"\",\"internal_notes\":\"\",\"cancelationReason\":\"\",\"price\":0,"
            + "\"paidAmount\":0,\"discount\":0,\"is_paid\":false,\"createdBy\":null,\"invoiceCode\":null,\"promoCode\":null,"
            + "\"payment_method\":null,\"delivery_type\":null,\"lat\":null,\"long\":null,\"store\":null,\"user\":null,"
            + "\"ironedBy\":null,\"pickup_employee\":null,\"delivery_employee\":null}").getAsJsonObject();

    static void register() {
        route("orders/add/", true, OrderEndpoints::add);
        route("orders/index/", true, OrderEndpoints::index);
        route("orders/details/", true, OrderEndpoints::details);
        route("orders/logs/", true, OrderEndpoints::logs);
        route("orders/cancel/", true, OrderEndpoints::cancel);
        route("orders/retry/", true, OrderEndpoints::retry);
        route("orders/completed/", true, OrderEndpoints::completed);
        route("orders/complaint/", true, OrderEndpoints::complaint);
        route("orders/review/", true, OrderEndpoints::review);
        route("employees/get-location/", true, OrderEndpoints::getLocation);
    }

    // ---- views and changes shared by the order endpoints ----

    /** An order as Order.fromJSON reads it: every key present, ids expanded, its items attached. */
    public static JsonObject orderJson(JsonObject order) {
        JsonObject o = order.deepCopy();
        for (Map.Entry<String, JsonElement> e : DEFAULTS.entrySet())
            if (!o.has(e.getKey()) || o.get(e.getKey()).isJsonNull()) o.add(e.getKey(), e.getValue());
        JsonObject store = ref("stores", o, "store"), user = ref("users", o, "user"), creator = ref("users", o, "createdBy");
        o.add("store", store == null ? JsonNull.INSTANCE : storeJson(store));
        o.add("user", user == null ? JsonNull.INSTANCE : userJson(user));
        JsonObject by = null;
        if (creator != null) {
            by = new JsonObject();
            by.add("id", creator.get("id"));
            by.add("name", creator.get("name"));
        }
        o.add("createdBy", by == null ? JsonNull.INSTANCE : by);
        for (String k : new String[]{"ironedBy", "pickup_employee", "delivery_employee"}) {
            JsonObject employee = ref("employees", o, k);
            o.add(k, employee == null ? JsonNull.INSTANCE : employeeJson(employee));
        }
        JsonArray items = new JsonArray();
        for (JsonObject item : where("items", "order", o.get("id"))) items.add(itemJson(item));
        o.add("items", items);
        return o;
    }

    /** An order item as Item.fromJSON reads it, with its service in full. */
    public static JsonObject itemJson(JsonObject item) {
        JsonObject i = item.deepCopy();
        for (String k : new String[]{"qty_coupon", "total_pcs", "total_start_wash", "total_start_dry", "total_start_iron"})
            if (!i.has(k)) i.addProperty(k, 0);
        if (str(i, "notes") == null) i.addProperty("notes", "");
        if (!i.has("pieces")) i.add("pieces", new JsonArray());
        JsonObject service = ref("services", i, "service");
        i.add("service", service == null ? JsonNull.INSTANCE : service);
        return i;
    }

    /** An employee as BaseEmployee.fromJSON reads it, without its login. */
    public static JsonObject employeeJson(JsonObject employee) {
        JsonObject e = new JsonObject();
        for (String k : new String[]{"id", "name", "code", "lat", "long", "mobile_number", "last_update_time"})
            e.add(k, employee.has(k) ? employee.get(k) : JsonNull.INSTANCE);
        return e;
    }

    /** The record whose id the key holds, or null. */
    static JsonObject ref(String collection, JsonObject o, String key) {
        JsonElement id = o.get(key);
        return id == null || id.isJsonNull() || !id.isJsonPrimitive() ? null : find(collection, id);
    }

    /** Sets the status and writes its log line (createdBy = the user's name). */
    public static void setStatus(JsonObject order, int status, JsonObject user, String notes) {
        order.addProperty("status", status);
        JsonObject log = new JsonObject();
        log.add("orderId", order.get("id"));
        log.addProperty("status", status);
        log.addProperty("created", now());
        log.addProperty("createdBy", user == null ? "" : str(user, "name"));
        log.addProperty("notes", notes);
        log.add("machineName", JsonNull.INSTANCE);
        insert("orderLogs", log);
    }

    static JsonObject orderParam(JsonObject p, String key) {
        return get("orders", required(p, key));
    }

    static JsonObject reply(JsonObject order) {
        return one("order", orderJson(order));
    }

    // ---- endpoints ----

    /**
     * A new order {order{store, user?, type?, address, lat, long, notes, is_paid, payment_method, paid_amount,
     * promo_code, is_self_service, is_manual_order, is_pending_order}, items[{service, quantity, total_pcs,
     * qty_coupon, notes}]}: each item costs its service's price times its quantity. A customer's pickup starts
     * NEW (waiting for a courier), a store's order ON_PROGRESS, a pending one PENDING.
     */
    static JsonObject add(JsonObject p, JsonObject user) {
        JsonObject in = p.getAsJsonObject("order");
        JsonArray items = p.getAsJsonArray("items");
        if (in == null || items == null || items.size() == 0) throw new Fail(400, "Please choose at least one service");
        JsonObject store = get("stores", required(in, "store"));
        JsonObject customer = in.has("user") ? get("users", in.get("user")) : employeeOf(user) == null ? user : null;
        JsonObject order = new JsonObject();
        order.add("store", store.get("id"));
        order.add("user", customer == null ? JsonNull.INSTANCE : customer.get("id"));
        order.add("createdBy", user.get("id"));
        order.addProperty("created", now());
        order.addProperty("type", in.has("type") ? in.get("type").getAsInt() : CUSTOMER_DROPOFF_TYPE);
        for (String k : new String[]{"address", "lat", "long", "notes", "payment_method", "is_self_service"})
            if (in.has(k)) order.add(k, in.get(k));
        order.addProperty("is_paid", flag(in, "is_paid"));
        order.addProperty("paidAmount", in.has("paid_amount") ? in.get("paid_amount").getAsDouble() : 0);
        if (in.has("promo_code")) order.add("promoCode", in.get("promo_code"));
        double price = 0;
        for (JsonElement e : items) {
            JsonObject s = get("services", required(e.getAsJsonObject(), "service"));
            price += s.get("price").getAsDouble() * e.getAsJsonObject().get("quantity").getAsDouble();
        }
        order.addProperty("price", price);
        StaffEndpoints.prepareOrder(order, p);
        insert("orders", order);
        order.addProperty("code", String.format("ORD%05d", order.get("id").getAsInt()));
        order.addProperty("invoiceCode", "INV" + order.get("code").getAsString().substring(3));
        for (JsonElement e : items) {
            JsonObject line = e.getAsJsonObject(), item = new JsonObject();
            item.add("order", order.get("id"));
            item.add("service", line.get("service"));
            double quantity = line.get("quantity").getAsDouble();
            item.addProperty("quantity", quantity);
            item.addProperty("price", get("services", line.get("service")).get("price").getAsDouble() * quantity);
            for (String k : new String[]{"total_pcs", "qty_coupon", "notes"}) if (line.has(k)) item.add(k, line.get(k));
            insert("items", item);
        }
        StaffEndpoints.settleOrder(order, p);
        // A kiosk's line is kept as one item a cycle: the kiosk lists and starts its cycles one by one.
        if (flag(in, "is_self_service"))
            for (JsonObject item : where("items", "order", order.get("id"))) {
                double quantity = item.get("quantity").getAsDouble();
                item.addProperty("price", item.get("price").getAsDouble() / quantity);
                item.addProperty("quantity", 1);
                for (int n = 1; n < quantity; n++) insert("items", item.deepCopy());
            }
        setStatus(order, flag(in, "is_pending_order") ? PENDING : flag(in, "is_manual_order") ? ON_PROGRESS : NEW, user, null);
        return reply(order);
    }

    /** A store employee gets the store's orders, a customer their own; is_self_service=false leaves those out. */
    static JsonObject index(JsonObject p, JsonObject user) {
        JsonObject employee = employeeOf(user);
        JsonArray orders = new JsonArray();
        for (JsonObject o : employee != null ? where("orders", "store", employee.get("store")) : where("orders", "user", user.get("id"))) {
            if ("false".equals(str(p, "is_self_service")) && flag(o, "is_self_service")) continue;
            orders.add(orderJson(o));
        }
        JsonObject r = new JsonObject();
        r.add("orders", orders);
        if (employee != null) StaffEndpoints.totals(r, where("orders", "store", employee.get("store")));
        return r;
    }

    static JsonObject details(JsonObject p, JsonObject user) {
        return reply(orderParam(p, "id"));
    }

    /** The order's status log lines, oldest first. */
    static JsonObject logs(JsonObject p, JsonObject user) {
        return one("logs", array(where("orderLogs", "orderId", orderParam(p, "id").get("id"))));
    }

    static JsonObject cancel(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "id");
        int status = order.get("status").getAsInt();
        if (status == COMPLETED || status == CANCELED) throw new Fail(400, "This order can no longer be canceled");
        order.addProperty("cancelationReason", str(p, "cancelation_reason") == null ? "Canceled by " + str(user, "name") : str(p, "cancelation_reason"));
        setStatus(order, CANCELED, user, null);
        return reply(order);
    }

    /** Offers a still unconfirmed order to the couriers again (a NEW log line; the couriers' poll finds it). */
    static JsonObject retry(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "id");
        if (order.get("status").getAsInt() != NEW) throw new Fail(400, "This order is no longer waiting for a courier");
        setStatus(order, NEW, user, "Retry");
        return new JsonObject();
    }

    /** The customer accepts the delivery: DELIVERY_SUCCESS -> COMPLETED. Replies the order itself. */
    static JsonObject completed(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "order_id");
        if (order.get("status").getAsInt() != DELIVERY_SUCCESS) throw new Fail(400, "This order has not been delivered");
        setStatus(order, COMPLETED, user, null);
        return orderJson(order);
    }

    /** The customer complains about a delivery: keeps the text, status COMPLAINT. Replies the order itself. */
    static JsonObject complaint(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "order");
        String text = required(p, "complaint");
        order.addProperty("complaint", text);
        setStatus(order, COMPLAINT, user, text);
        return orderJson(order);
    }

    /** Rating (1-5) and review of a completed order. Replies the order itself. */
    static JsonObject review(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "order");
        int rating = Integer.parseInt(required(p, "rating"));
        if (rating < 1 || rating > 5) throw new Fail(400, "Rating must be 1 to 5");
        if (order.get("status").getAsInt() != COMPLETED) throw new Fail(400, "Only completed orders can be reviewed");
        order.addProperty("rating", rating);
        order.add("review", p.get("review"));
        return orderJson(order);
    }

    /** Where the employee is (as employees/set-location/ keeps it) and the order's status. */
    static JsonObject getLocation(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "order_id");
        JsonObject r = new JsonObject();
        r.add("order_status", order.get("status"));
        r.add("employee", employeeJson(get("employees", required(p, "employee_id"))));
        return r;
    }
}
