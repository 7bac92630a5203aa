// Stands in for the backend's courier endpoints and the order steps around pickup, payment and delivery: part of
// BackendServer, on the orders as OrderEndpoints keeps them. A QR payment of an order (StaffEndpoints.newPayment,
// by "order") waits until the payment gateway's notice, played by qrPaid(id).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import static backend.BackendServer.*;
import static backend.OrderEndpoints.*;

public class CourierEndpoints {
    static final int EMPLOYEE_PICKUP = 4, FINISHED = 9, ON_DELIVERY = 10, QR_METHOD = 2;

    static void register() {
        route("employees/confirm-order/", true, CourierEndpoints::confirm);
        route("orders/set-delivery/", true, CourierEndpoints::setDelivery);
        route("orders/set-employee-pickup/", true, CourierEndpoints::pickup);
        route("orders/update-status/", true, CourierEndpoints::updateStatus);
        route("orders/set-received/", true, CourierEndpoints::received);
        route("orders/set-paid/", true, CourierEndpoints::setPaid);
        route("orders/get-qr", true, CourierEndpoints::qr);
        route("employees/set-location/", true, CourierEndpoints::setLocation);
    }

    static void expect(JsonObject order, int status, String message) {
        if (order.get("status").getAsInt() != status) throw new Fail(400, message);
    }

    static void pay(JsonObject order, int method, double amount) {
        order.addProperty("is_paid", true);
        order.addProperty("payment_method", method);
        order.addProperty("paidAmount", amount);
    }

    /** A courier takes a NEW pickup {order}: CONFIRMED, with the courier as pickup_employee. */
    static JsonObject confirm(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "order");
        expect(order, NEW, "This order has already been taken");
        order.add("pickup_employee", employee(user).get("id"));
        setStatus(order, CONFIRMED, user, null);
        return reply(order);
    }

    /** A FINISHED order {order} goes out with the courier delivered_by: ON_DELIVERY. Replies the order itself. */
    static JsonObject setDelivery(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "order");
        expect(order, FINISHED, "This order is not ready to be delivered");
        order.add("delivery_employee", get("employees", required(p, "delivered_by")).get("id"));
        setStatus(order, ON_DELIVERY, user, null);
        return orderJson(order);
    }

    /**
     * The items the courier picked up {id, items[{service, quantity, total_pcs, discount_coupon, qty_coupon, notes}],
     * is_paid, payment_method, paid_amount} replace the order's; its price is their sum less the coupons. An order
     * not paid yet is paid when is_paid. CONFIRMED -> EMPLOYEE_PICKUP.
     */
    static JsonObject pickup(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "id");
        expect(order, CONFIRMED, "This order is not waiting for pickup");
        JsonArray items = p.getAsJsonArray("items");
        if (items == null || items.size() == 0) throw new Fail(400, "Please choose at least one service");
        all("items").removeAll(where("items", "order", order.get("id")));
        double price = 0;
        for (JsonElement e : items) {
            JsonObject in = e.getAsJsonObject(), item = new JsonObject();
            JsonObject service = get("services", required(in, "service"));
            double quantity = in.get("quantity").getAsDouble();
            item.add("order", order.get("id"));
            item.add("service", service.get("id"));
            item.addProperty("quantity", quantity);
            item.addProperty("price", service.get("price").getAsDouble() * quantity);
            for (String k : new String[]{"total_pcs", "qty_coupon", "discount_coupon", "notes"}) if (in.has(k)) item.add(k, in.get(k));
            insert("items", item);
            price += service.get("price").getAsDouble() * (quantity - (in.has("qty_coupon") ? in.get("qty_coupon").getAsInt() : 0));
        }
        order.addProperty("price", price);
        if (flag(p, "is_paid") && !flag(order, "is_paid"))
            pay(order, p.get("payment_method").getAsInt(), p.get("paid_amount").getAsDouble());
        setStatus(order, EMPLOYEE_PICKUP, user, null);
        return reply(order);
    }

    /** Moves the order {id} on to int_status; never back. */
    static JsonObject updateStatus(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "id");
        int status = Integer.parseInt(required(p, "int_status"));
        if (status < order.get("status").getAsInt()) throw new Fail(400, "An order cannot go back to an earlier status");
        setStatus(order, status, user, null);
        return reply(order);
    }

    /** The customer got the delivery {order, received_by}: ON_DELIVERY -> DELIVERY_SUCCESS. Replies the order itself. */
    static JsonObject received(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "order");
        expect(order, ON_DELIVERY, "This order is not on delivery");
        order.addProperty("received_by", required(p, "received_by"));
        setStatus(order, DELIVERY_SUCCESS, user, "Diterima oleh " + str(p, "received_by"));
        return orderJson(order);
    }

    /** Marks the order {id} paid with payment_method and paid_amount; with the id alone, in cash for its price. */
    static JsonObject setPaid(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "id");
        if (flag(order, "is_paid")) throw new Fail(400, "This order has already been paid");
        double amount = (p.has("paid_amount") ? p.get("paid_amount") : order.get("price")).getAsDouble();
        pay(order, p.has("payment_method") ? p.get("payment_method").getAsInt() : 1, amount);
        return reply(order);
    }

    /** A QRIS payment of amount for the order {id, amount}; payment null when the order is already paid. */
    static JsonObject qr(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "id");
        JsonObject r = new JsonObject();
        r.add("payment", JsonNull.INSTANCE);
        if (flag(order, "is_paid")) return r;
        r.add("payment", StaffEndpoints.newPayment(Double.parseDouble(required(p, "amount")), "order", order.get("id")));
        return r;
    }

    /** The payment gateway's notice that QR payment id was paid: its order is paid by QR for the amount. */
    public static void qrPaid(int id) {
        synchronized (data) {
            JsonObject payment = get("payments", id);
            payment.addProperty("status", 1);
            pay(get("orders", payment.get("order")), QR_METHOD, payment.get("amount").getAsDouble());
        }
    }

    /** Where the courier is {latitude, longitude} and when, as employees/get-location/ reads it back. */
    static JsonObject setLocation(JsonObject p, JsonObject user) {
        JsonObject employee = employee(user);
        employee.addProperty("lat", Double.parseDouble(required(p, "latitude")));
        employee.addProperty("long", Double.parseDouble(required(p, "longitude")));
        employee.addProperty("last_update_time", now());
        return new JsonObject();
    }
}
