// Stands in for the backend's store <-> workshop transfer endpoints (workshops/*, stores/workshops,
// stores/workshop-transactions, stores/receive-item/, orders/filter-by-satuan): part of BackendServer.
// A transfer goes NEW(1) -> PICKUP(2) -> RECEIVED(3) -> DELIVERY(4) -> COMPLETED(5), or CANCELED(6) while new.
// Its items (one per order) go NEW(1) -> ON_PROGRESS(2) when received -> FINISHED(3) once the order is
// finished (order status 9 or later) -> DELIVERY(4) -> COMPLETED(5) when the store receives them.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import static backend.BackendServer.*;

/**
 * Keeps transfers in workshopTransfers and one item per order in workshopItems. transfer() checks
 * that the caller's store or workshop owns a transfer before any change. step requires the
 * transfer's exact from status. After an itemStep, the transfer moves to the lowest status among
 * its items once that reaches 4 or 5. No endpoint sets item status 3 directly: items() works it
 * out each time a transfer is read, so json, step and itemStep refresh it before they check. Every
 * change to a transfer's status adds a log entry with the user's name.
 */
public class WorkshopEndpoints {
    static void register() {
        route("stores/workshops", true, WorkshopEndpoints::workshops);
        route("orders/filter-by-satuan", true, WorkshopEndpoints::satuanOrders);
        route("workshops/", true, (p, u) -> list(p, "setting", workshopOf(u)));
        route("stores/workshop-transactions", true, (p, u) -> list(p, "store", employee(u).get("store")));
        route("workshops/add/", true, WorkshopEndpoints::add);
        route("workshops/cancel/", true, (p, u) -> step(p, u, false, 1, 6));
        route("workshops/pickup/", true, (p, u) -> step(p, u, true, 1, 2));
        route("workshops/received/", true, (p, u) -> step(p, u, true, 2, 3));
        route("workshops/delivery-all/", true, (p, u) -> step(p, u, true, 3, 4));
        route("workshops/delivery/", true, (p, u) -> itemStep(p, u, true, 3, 4));
        route("stores/receive-item/", true, (p, u) -> itemStep(p, u, false, 4, 5));
        route("workshops/logs/", true, WorkshopEndpoints::logs);
    }

    static JsonElement workshopOf(JsonObject user) {
        JsonObject employee = employee(user);
        if (!employee.has("workshop")) throw new Fail(400, "Only workshop employees can do this");
        return employee.get("workshop");
    }

    static JsonObject workshops(JsonObject p, JsonObject user) {
        return one("workshops", array(all("workshops")));
    }

    /** The store's orders of the date range that hold a per-piece ("satuan", service type 2) item and are not done or cancelled. */
    static JsonObject satuanOrders(JsonObject p, JsonObject user) throws Exception {
        long from = unix(required(p, "start_date")), to = unix(required(p, "end_date"));
        JsonArray orders = new JsonArray();
        for (JsonObject order : where("orders", "store", employee(user).get("store"))) {
            long created = order.get("created").getAsLong();
            int status = order.get("status").getAsInt();
            boolean satuan = false;
            for (JsonObject item : where("items", "order", order.get("id")))
                satuan |= get("services", item.get("service")).get("type").getAsInt() == 2;
            if (satuan && created >= from && created <= to && status < StaffEndpoints.FINISHED) orders.add(OrderEndpoints.orderJson(order));
        }
        return one("orders", orders);
    }

    /** An item is finished once its order is. */
    static List<JsonObject> items(JsonObject transfer) {
        List<JsonObject> items = where("workshopItems", "transfer", transfer.get("id"));
        for (JsonObject item : items)
            if (item.get("status").getAsInt() == 2 && get("orders", item.get("order")).get("status").getAsInt() >= StaffEndpoints.FINISHED)
                item.addProperty("status", 3);
        return items;
    }

    /** A transfer as WorkshopTransaction.fromJSON reads it. */
    static JsonObject json(JsonObject t) {
        JsonObject r = new JsonObject();
        for (String k : new String[]{"id", "code", "notes", "status", "created", "createdBy", "pickupBy", "deliveryBy", "receivedBy"}) r.add(k, t.get(k));
        r.add("settingId", t.get("setting"));
        r.add("storeName", get("stores", t.get("store")).get("name"));
        r.add("workshopName", get("workshops", t.get("setting")).get("name"));
        JsonArray items = new JsonArray();
        for (JsonObject item : items(t)) {
            JsonObject order = OrderEndpoints.orderJson(get("orders", item.get("order")));
            JsonObject i = new JsonObject();
            for (String k : new String[]{"id", "status", "deliveryBy", "receivedBy"}) i.add(k, item.get(k));
            i.add("orderCode", order.get("code"));
            i.add("orderUser", order.getAsJsonObject("user").get("name"));
            i.add("items", order.get("items"));
            items.add(i);
        }
        r.add("items", items);
        return r;
    }

    /** The transfers of a workshop ("setting") or a store, within start_date..end_date when given. */
    static JsonObject list(JsonObject p, String key, JsonElement value) throws Exception {
        JsonArray transactions = new JsonArray();
        for (JsonObject t : where("workshopTransfers", key, value)) {
            long created = t.get("created").getAsLong();
            if (p.has("start_date") && (created < unix(str(p, "start_date")) || created > unix(str(p, "end_date")))) continue;
            transactions.add(json(t));
        }
        return one("transactions", transactions);
    }

    static void log(JsonObject transfer, JsonObject user, int status) {
        JsonObject log = new JsonObject();
        log.addProperty("created", now());
        log.add("createdBy", user.get("name"));
        log.addProperty("status", status);
        transfer.getAsJsonArray("logs").add(log);
        transfer.addProperty("status", status);
    }

    /** The store sends orders to a workshop. */
    static JsonObject add(JsonObject p, JsonObject user) {
        JsonObject employee = employee(user);
        JsonObject data = p.getAsJsonObject("data");
        JsonArray orders = p.getAsJsonArray("items");
        if (orders == null || orders.size() == 0) throw new Fail(400, "Choose at least one order");
        JsonObject t = new JsonObject();
        t.add("store", employee.get("store"));
        t.add("setting", get("workshops", required(data, "setting")).get("id"));
        t.addProperty("code", String.format("TRF-%04d", all("workshopTransfers").size() + 1));
        t.addProperty("notes", str(data, "notes") == null ? "" : str(data, "notes"));
        t.addProperty("created", now());
        t.add("createdBy", user.get("name"));
        for (String k : new String[]{"pickupBy", "deliveryBy", "receivedBy"}) t.add(k, null);
        t.add("logs", new JsonArray());
        insert("workshopTransfers", t);
        for (JsonElement o : orders) {
            JsonObject order = get("orders", required(o.getAsJsonObject(), "order"));
            if (!order.get("store").equals(employee.get("store"))) throw new Fail(404, "Order not found");
            JsonObject item = new JsonObject();
            item.add("transfer", t.get("id"));
            item.add("order", order.get("id"));
            item.addProperty("status", 1);
            item.add("deliveryBy", null);
            item.add("receivedBy", null);
            insert("workshopItems", item);
        }
        log(t, user, 1);
        return json(t);
    }

    /** The transfer, if the user's store (or workshop) is its side. */
    static JsonObject transfer(Object id, JsonObject user, boolean workshopSide) {
        JsonObject t = get("workshopTransfers", id);
        JsonElement side = workshopSide ? workshopOf(user) : employee(user).get("store");
        if (!t.get(workshopSide ? "setting" : "store").equals(side)) throw new Fail(404, "Transfer not found");
        return t;
    }

    /** Moves a transfer from status `from` to `to`; received puts its items in progress, delivery-all sends them all. */
    static JsonObject step(JsonObject p, JsonObject user, boolean workshopSide, int from, int to) {
        JsonObject t = transfer(required(p, "id"), user, workshopSide);
        if (t.get("status").getAsInt() != from) throw new Fail(400, "The transfer is already " + new String[]{"new", "picked up", "received", "on delivery", "completed", "canceled"}[t.get("status").getAsInt() - 1]);
        List<JsonObject> items = items(t);
        if (to == 4 && !items.stream().allMatch(i -> i.get("status").getAsInt() == 3)) throw new Fail(400, "Not every item is finished");
        for (JsonObject item : items) {
            if (to == 3) item.addProperty("status", 2);
            if (to == 4) {
                item.addProperty("status", 4);
                item.add("deliveryBy", user.get("name"));
            }
        }
        if (to == 2) t.add("pickupBy", user.get("name"));
        if (to == 4) t.add("deliveryBy", user.get("name"));
        log(t, user, to);
        return json(t);
    }

    /** The workshop delivers one finished item, or the store receives one delivered item; the transfer follows its items. */
    static JsonObject itemStep(JsonObject p, JsonObject user, boolean workshopSide, int from, int to) {
        JsonObject item = get("workshopItems", required(p, "id"));
        JsonObject t = transfer(item.get("transfer"), user, workshopSide);
        items(t);
        if (item.get("status").getAsInt() != from) throw new Fail(400, "This item cannot be " + (workshopSide ? "delivered" : "received") + " now");
        item.addProperty("status", to);
        item.add(workshopSide ? "deliveryBy" : "receivedBy", user.get("name"));
        int least = 5;
        for (JsonObject i : items(t)) least = Math.min(least, i.get("status").getAsInt());
        if (least > t.get("status").getAsInt() && least >= 4) {
            t.add(least == 4 ? "deliveryBy" : "receivedBy", user.get("name"));
            log(t, user, least);
        }
        return json(t);
    }

    static JsonObject logs(JsonObject p, JsonObject user) {
        return one("logs", get("workshopTransfers", required(p, "id")).get("logs"));
    }
}
