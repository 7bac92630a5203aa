// Stands in for the backend's IoT merchant endpoints (machines/*-transaction*, the machine revenue reports) and the
// old self-service kiosk's owned cycles (self-services): part of BackendServer. A machine transaction's status:
// 1 unpaid (QR), 2 paid (machine may start), 3 started.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.*;

public class IotEndpoints {
    static void register() {
        route("machines/add-wash-transaction/", true, (p, u) -> addTransaction(p, u, "wash_machine"));
        route("machines/add-dry-transaction/", true, (p, u) -> addTransaction(p, u, "dry_machine"));
        route("machines/get-qr-transaction/", true, IotEndpoints::qrTransaction);
        route("machines/transaction-logs/", true, IotEndpoints::transactionLogs);
        route("machines/update-transaction-logs/", true, IotEndpoints::started);
        route("reports/machine-transaction", true, IotEndpoints::revenue);
        route("reports/machine-transaction-details/", true, IotEndpoints::revenueDetails);
        route("self-services", true, IotEndpoints::selfServices);
    }

    static JsonObject storeOf(JsonObject user) {
        return get("stores", employee(user).get("store"));
    }

    /** Sells a cycle of the store's machine; QR (method 2) or no method in a paid-flow store leaves it unpaid with a payment. */
    static JsonObject addTransaction(JsonObject p, JsonObject user, String machineKey) {
        JsonObject store = storeOf(user);
        JsonObject machine = get("machines", required(p, machineKey));
        if (!machine.get("store").equals(store.get("id"))) throw new Fail(400, "Machine is not in your store");
        String method = str(p, "payment_method");
        boolean paidFlow = store.get("subscription_type").getAsInt() == 5;
        JsonObject t = new JsonObject();
        t.add("store", store.get("id"));
        t.add("machine", machine.get("id"));
        t.addProperty("payment_method", method == null ? null : Integer.valueOf(method));
        t.add("transaction_type", p.get("transaction_type"));
        t.addProperty("amount", machine.get("price").getAsDouble());
        t.addProperty("created", now());
        t.add("created_by", user.get("id"));
        boolean qr = paidFlow && (method == null || method.equals("2"));
        t.addProperty("status", qr ? 1 : paidFlow ? 2 : 3);
        insert("machineTransactions", t);
        t.addProperty("code", String.format("TRX-%05d", t.get("id").getAsInt()));
        JsonObject r = new JsonObject();
        if (qr) {
            JsonObject pay = StaffEndpoints.newPayment(t.get("amount").getAsDouble(), "machine_transaction", t.get("id"));
            t.add("payment", pay.get("id"));
            r.add("payment", pay);
        }
        return r;
    }

    /** The unpaid transaction's payment, renewed when it has expired. */
    static JsonObject qrTransaction(JsonObject p, JsonObject user) {
        JsonObject t = get("machineTransactions", required(p, "id"));
        if (t.get("status").getAsInt() != 1) throw new Fail(400, "Transaction is already paid");
        JsonObject pay = find("payments", t.get("payment"));
        if (pay == null || pay.get("expiredTime").getAsLong() < now()) {
            pay = StaffEndpoints.newPayment(t.get("amount").getAsDouble(), "machine_transaction", t.get("id"));
            t.add("payment", pay.get("id"));
        }
        return one("payment", pay);
    }

    /** The store's transactions, newest first, each with its machine. */
    static JsonObject transactionLogs(JsonObject p, JsonObject user) {
        JsonArray list = new JsonArray();
        List<JsonObject> all = where("machineTransactions", "store", storeOf(user).get("id"));
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject t = all.get(i).deepCopy(), m = get("machines", t.get("machine")), machine = new JsonObject();
            for (String k : new String[]{"id", "name", "price", "type"}) machine.add(k, m.get(k));
            t.add("machine", machine);
            list.add(t);
        }
        return one("transactions", list);
    }

    /** The payment gateway's notice that QR payment id was paid: its machine transaction is paid (status 2). */
    public static void qrPaid(int id) {
        synchronized (data) {
            JsonObject payment = get("payments", id);
            payment.addProperty("status", 1);
            get("machineTransactions", payment.get("machine_transaction")).addProperty("status", 2);
        }
    }

    /** The paid transaction's machine is started {transaction, created_by}: status 3. */
    static JsonObject started(JsonObject p, JsonObject user) {
        JsonObject t = get("machineTransactions", required(p, "transaction"));
        if (t.get("status").getAsInt() != 2) throw new Fail(400, t.get("status").getAsInt() == 1 ? "Transaction is not paid yet" : "Machine was already started");
        t.addProperty("status", 3);
        t.add("started_by", p.get("created_by"));
        return new JsonObject();
    }

    static String day(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
    }

    /** Paid transactions (status 2 or 3) of the store on the day (yyyy-MM-dd). */
    static List<JsonObject> paid(JsonObject p, String day) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject t : where("machineTransactions", "store", required(p, "id")))
            if (t.get("status").getAsInt() >= 2 && day(t.get("created").getAsLong()).equals(day)) result.add(t);
        return result;
    }

    /** Every day from start_date to end_date with its paid transactions and their amount. */
    static JsonObject revenue(JsonObject p, JsonObject user) throws Exception {
        return ReportEndpoints.daily(p, day -> paid(p, day), "amount");
    }

    /** One day's paid transactions by payment method: name, count, amount. */
    static JsonObject revenueDetails(JsonObject p, JsonObject user) {
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject t : paid(p, required(p, "date").substring(0, 10))) {
            JsonObject method = t.get("payment_method").isJsonNull() ? null : find("paymentMethods", t.get("payment_method"));
            ReportEndpoints.add(rows, method == null ? "-" : method.get("name").getAsString(), 1, t.get("amount").getAsDouble());
        }
        return one("payments", array(new ArrayList<>(rows.values())));
    }

    /** The user's paid self-service items (one a cycle, as orders/add keeps them) not yet started: {id (the item), type 1 wash / 2 dry, machineDuration}. */
    static JsonObject selfServices(JsonObject p, JsonObject user) {
        JsonArray items = new JsonArray();
        for (JsonObject order : where("orders", "user", user.get("id"))) {
            if (!flag(order, "is_self_service") || !flag(order, "is_paid")) continue;
            for (JsonObject item : where("items", "order", order.get("id"))) {
                JsonObject service = get("services", item.get("service"));
                int type = service.get("wash_time_duration").getAsInt() > 0 ? 1 : 2;
                double perLoad = service.get("multiple_machine_value").isJsonNull() ? 1 : service.get("multiple_machine_value").getAsDouble();
                String started = type == 1 ? "total_start_wash" : "total_start_dry";
                if (Math.ceil(item.get("quantity").getAsDouble() / perLoad) <= (item.has(started) ? item.get(started).getAsInt() : 0)) continue;
                JsonObject o = new JsonObject();
                o.add("id", item.get("id"));
                o.addProperty("type", type);
                o.add("machineDuration", service.get("machine_duration"));
                items.add(o);
            }
        }
        return one("items", items);
    }
}
