// Stands in for the backend's store reports (reports/list, details-v2, payment-order, machine, machine-iot): part of
// BackendServer. Figures are computed from the stored orders (not cancelled) and their items and payments, the deposit
// top-ups ("balanceLogs" type 1), the machine runs of the orders ("machineRuns") and the IoT machine sales.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static backend.BackendServer.*;

public class ReportEndpoints {
    static void register() {
        route("reports/list", true, ReportEndpoints::list);
        route("reports/details-v2", true, ReportEndpoints::details);
        route("reports/payment-order", true, ReportEndpoints::paymentOrder);
        route("reports/machine", true, (p, u) -> machines(p, "machineRuns", "started"));
        route("reports/machine-iot", true, (p, u) -> machines(p, "machineTransactions", "created"));
    }

    /** Every day (yyyy-MM-dd) from start_date to end_date, oldest first. */
    static List<String> days(JsonObject p) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(f.parse(required(p, "start_date").substring(0, 10)));
        String end = required(p, "end_date").substring(0, 10);
        List<String> days = new ArrayList<>();
        for (; f.format(c.getTime()).compareTo(end) <= 0; c.add(Calendar.DATE, 1)) days.add(f.format(c.getTime()));
        return days;
    }

    /** The store's orders of a day, not cancelled. */
    static List<JsonObject> orders(JsonObject p, String day) {
        List<JsonObject> orders = new ArrayList<>();
        for (JsonObject o : where("orders", "store", required(p, "id")))
            if (o.get("status").getAsInt() != OrderEndpoints.CANCELED && IotEndpoints.day(o.get("created").getAsLong()).equals(day)) orders.add(o);
        return orders;
    }

    /** What was paid for a paid order: [method id, amount] per payment (a multipayment's parts). */
    static List<double[]> payments(JsonObject order) {
        List<double[]> r = new ArrayList<>();
        if (!order.get("is_paid").getAsBoolean()) return r;
        if (order.has("payments"))
            for (JsonElement e : order.getAsJsonArray("payments"))
                r.add(new double[]{e.getAsJsonObject().get("payment_method").getAsInt(), e.getAsJsonObject().get("price").getAsDouble()});
        else r.add(new double[]{order.get("payment_method").getAsInt(), order.get("price").getAsDouble()});
        return r;
    }

    static String method(double id) {
        return get("paymentMethods", (int) id).get("name").getAsString();
    }

    /** Adds qty and price to the row of that name. */
    static void add(Map<String, JsonObject> rows, String name, double qty, double price) {
        JsonObject row = rows.computeIfAbsent(name, k -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", k);
            o.addProperty("qty", 0.0);
            o.addProperty("price", 0.0);
            return o;
        });
        row.addProperty("qty", row.get("qty").getAsDouble() + qty);
        row.addProperty("price", row.get("price").getAsDouble() + price);
    }

    /** Per day: the number of orders and their total; with the totals of the range. */
    static JsonObject list(JsonObject p, JsonObject user) throws Exception {
        return daily(p, day -> orders(p, day), "price");
    }

    /** Per day from start_date to end_date: how many of the day's rows and the sum of their amounts; with the totals. */
    static JsonObject daily(JsonObject p, Function<String, List<JsonObject>> rowsOfDay, String amountKey) throws Exception {
        JsonArray reports = new JsonArray();
        int count = 0;
        double total = 0;
        for (String day : days(p)) {
            double amount = 0;
            List<JsonObject> rows = rowsOfDay.apply(day);
            for (JsonObject o : rows) amount += o.get(amountKey).getAsDouble();
            JsonObject row = new JsonObject();
            row.addProperty("created", day);
            row.addProperty("transaction", rows.size());
            row.addProperty("amount", amount);
            reports.add(row);
            count += rows.size();
            total += amount;
        }
        JsonObject r = new JsonObject();
        r.add("reports", reports);
        r.addProperty("total_trx", count);
        r.addProperty("total_omzet", total);
        return r;
    }

    /** One day's orders (all, paid 1 or unpaid 2): services sold, payments by method (unpaid as "Belum Lunas"), promos and deposits. */
    static JsonObject details(JsonObject p, JsonObject user) {
        String day = required(p, "date").substring(0, 10);
        int paid = Integer.parseInt(required(p, "is_paid"));
        Map<String, JsonObject> services = new LinkedHashMap<>(), payments = new LinkedHashMap<>();
        int discounted = 0, redeems = 0, deposits = 0;
        double discount = 0, redeem = 0, deposit = 0;
        for (JsonObject o : orders(p, day)) {
            boolean isPaid = o.get("is_paid").getAsBoolean();
            if (paid == 1 && !isPaid || paid == 2 && isPaid) continue;
            for (JsonObject item : where("items", "order", o.get("id")))
                add(services, get("services", item.get("service")).get("name").getAsString(), item.get("quantity").getAsDouble(), item.get("price").getAsDouble());
            if (!isPaid) add(payments, "Belum Lunas", 1, o.get("price").getAsDouble());
            for (double[] pay : payments(o)) {
                add(payments, method(pay[0]), 1, pay[1]);
                if (pay[0] == StaffEndpoints.BALANCE) {
                    redeems++;
                    redeem += pay[1];
                }
            }
            double d = o.has("discount") ? o.get("discount").getAsDouble() : 0;
            if (d > 0) {
                discounted++;
                discount += d;
            }
        }
        for (JsonObject l : where("balanceLogs", "store", required(p, "id")))
            if (l.get("type").getAsInt() == 1 && !l.get("has_canceled").getAsBoolean() && IotEndpoints.day(l.get("created").getAsLong()).equals(day)) {
                deposits++;
                deposit += l.get("amount").getAsDouble();
            }
        JsonObject r = new JsonObject();
        r.add("services", array(new ArrayList<>(services.values())));
        r.add("payments", array(new ArrayList<>(payments.values())));
        r.addProperty("total_deposit", deposit);
        r.addProperty("total_redeem_deposit", redeem);
        r.addProperty("total_order_with_discount", discounted);
        r.addProperty("total_discount", discount);
        r.addProperty("total_qty_deposit", deposits);
        r.addProperty("total_qty_redeem_deposit", redeems);
        return r;
    }

    /** Per day: all that was paid (by method), the part paid from deposits, and what is still owed (credit). */
    static JsonObject paymentOrder(JsonObject p, JsonObject user) throws Exception {
        JsonArray days = new JsonArray();
        for (String day : days(p)) {
            Map<String, Double> methods = new LinkedHashMap<>();
            double income = 0, credit = 0, redeem = 0;
            for (JsonObject o : orders(p, day)) {
                if (!o.get("is_paid").getAsBoolean()) credit += o.get("price").getAsDouble();
                for (double[] pay : payments(o)) {
                    methods.merge(method(pay[0]), pay[1], Double::sum);
                    income += pay[1];
                    if (pay[0] == StaffEndpoints.BALANCE) redeem += pay[1];
                }
            }
            JsonArray m = new JsonArray();
            for (Map.Entry<String, Double> e : methods.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("key", e.getKey());
                o.addProperty("value", e.getValue());
                m.add(o);
            }
            JsonObject row = new JsonObject();
            row.addProperty("date", day);
            row.addProperty("total_income", income);
            row.addProperty("total_credit", credit);
            row.addProperty("total_redeem_deposit", redeem);
            row.add("methods", m);
            days.add(row);
        }
        return one("payments", days);
    }

    /** Cycles per machine of the store in the range: the runs for orders, or the paid IoT sales. */
    static JsonObject machines(JsonObject p, String collection, String timeKey) throws Exception {
        List<String> days = days(p);
        JsonArray data = new JsonArray();
        int total = 0;
        for (JsonObject machine : where("machines", "store", required(p, "id"))) {
            int n = 0;
            for (JsonObject use : where(collection, "machine", machine.get("id")))
                if (days.contains(IotEndpoints.day(use.get(timeKey).getAsLong())) && (!use.has("status") || use.get("status").getAsInt() >= 2)) n++;
            JsonObject row = new JsonObject();
            row.add("name", machine.get("name"));
            row.addProperty("type", machine.get("type").getAsInt() == 1 ? "Cuci" : "Kering");
            row.addProperty("quantity", n);
            data.add(row);
            total += n;
        }
        JsonObject r = new JsonObject();
        r.add("data", data);
        r.addProperty("total_quantity", total);
        return r;
    }
}
