// Stands in for the backend's store-staff endpoints (token top-ups, store password check, machines and their runs,
// promo codes, the store's side of orders/add/, the order list filter, processing, finishing, item machine starts):
// part of BackendServer, on the orders as OrderEndpoints keeps them. A machine run sets the machine's
// "running_until" (unix seconds), from which machines/by-store/ counts down.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static backend.BackendServer.*;
import static backend.OrderEndpoints.*;

/**
 * Handlers for staff actions, registered by path in register, all reading and changing the shared
 * in-memory collections through BackendServer helpers and OrderEndpoints' setStatus and orderJson.
 * Order creation has two phases. prepareOrder prices the lines, applies the promo and checks
 * coupons and deposit before the order is stored. settleOrder then uses up coupons and writes the
 * balance log, pairing stored items with the request's items by position. Item starts run through
 * startItem, then run (refuses a busy machine and records a machineRuns entry), then step, which
 * never moves the status back. For example, quantity 7 with multiple_machine_value 3 allows
 * ceil(7/3) = 3 starts.
 */
public class StaffEndpoints {
    static final int WASH = 6, DRY = 7, IRON = 8, FINISHED = 9, BALANCE = 5, MULTIPAYMENT = 7;

    static void register() {
        route("stores/{id}/master-topups/", true, (p, u) -> one("master_topups", array(all("masterTopups"))));
        route("stores/get-qr-v2/", true, StaffEndpoints::topupQr);
        route("stores/check-password/", true, StaffEndpoints::checkPassword);
        route("stores/service-tags", true, (p, u) -> one("tags", array(all("serviceTags"))));
        route("machines/by-store/", true, StaffEndpoints::machines);
        route("promotions/validate-promo-code", true, (p, u) -> {
            JsonObject r = new JsonObject();
            r.addProperty("discount", discount(required(p, "promo_code"), Double.parseDouble(required(p, "price")), p.get("store")));
            return r;
        });
        route("orders/filter/", true, StaffEndpoints::filter);
        route("orders/process/", true, StaffEndpoints::process);
        route("orders/set-delivery-type/", true, StaffEndpoints::deliveryType);
        route("orders/set-finish/", true, StaffEndpoints::finish);
        route("orders/clean-logs", true, StaffEndpoints::cleanLogs);
        route("orders/extra-wash/", true, (p, u) -> extra(p, "wash_machine", "washed_by", "Extra cuci"));
        route("orders/extra-dry/", true, (p, u) -> extra(p, "dry_machine", "dried_by", "Extra kering"));
        route("orders/stop-machine/", true, StaffEndpoints::stopMachine);
        route("stores/self-clean-machine/", true, StaffEndpoints::selfClean);
        route("items/details", true, (p, u) -> itemJson(get("items", required(p, "id"))));
        route("items/set-start-wash-machine/", true, (p, u) -> startItem(p, "total_start_wash", WASH, "wash_machine", "washed_by"));
        route("items/set-start-dry-machine/", true, (p, u) -> startItem(p, "total_start_dry", DRY, "dry_machine", "dried_by"));
        route("items/set-start-iron/", true, (p, u) -> startItem(p, "total_start_iron", IRON, null, "ironed_by"));
    }

    static double num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    // ---- store ----

    /** A QRIS payment of the amount for the target, waiting (status 0) for 15 minutes; what Session.savePaymentActive reads. */
    public static JsonObject newPayment(double amount, String key, JsonElement target) {
        JsonObject pay = new JsonObject();
        pay.add(key, target);
        pay.addProperty("amount", amount);
        pay.addProperty("status", 0);
        pay.addProperty("qrisAccountCode", "9360000812345678");
        pay.addProperty("expiredTime", now() + 900);
        insert("payments", pay).addProperty("qrCode", "00020101021226" + key + pay.get("id") + "5303360540" + (long) amount);
        return pay;
    }

    /** A QR payment of a token top-up for the store. */
    static JsonObject topupQr(JsonObject p, JsonObject user) {
        JsonObject topup = get("masterTopups", required(p, "master_topup"));
        JsonObject pay = newPayment(topup.get("price").getAsDouble(), "master_topup", topup.get("id"));
        pay.add("store", get("stores", required(p, "store")).get("id"));
        return one("payment", pay);
    }

    /** The payment gateway's notice that the top-up's QR payment id was paid: the store gets the tokens. */
    public static void topupPaid(int id) {
        synchronized (data) {
            JsonObject pay = get("payments", id), store = get("stores", pay.get("store"));
            pay.addProperty("status", 1);
            store.addProperty("cycle", store.get("cycle").getAsInt() + get("masterTopups", pay.get("master_topup")).get("cycle").getAsInt());
        }
    }

    /** The password the store's manager generated (stores/generate-password/). */
    static JsonObject checkPassword(JsonObject p, JsonObject user) {
        JsonObject store = get("stores", employee(user).get("store"));
        if (!required(p, "password").equals(str(store, "password_code"))) throw new Fail(400, "Password salah");
        return new JsonObject();
    }

    /** The store's machines, each with the seconds its current run has left as countdown. */
    static JsonObject machines(JsonObject p, JsonObject user) {
        JsonArray machines = new JsonArray();
        JsonObject employee = employeeOf(user); // a customer at the self-service kiosk: their store's machines
        for (JsonObject m : where("machines", "store", employee != null ? employee.get("store") : user.get("store_preference"))) {
            JsonObject c = m.deepCopy();
            c.addProperty("countdown", Math.max(0, (long) num(m, "running_until") - now()));
            machines.add(c);
        }
        return one("machines", machines);
    }

    /** Starts a run of the machine for minutes, refused while it still runs; null machine: none given. */
    static JsonObject run(JsonElement id, JsonObject p, String kind, JsonElement order) {
        if (id == null || id.isJsonNull()) return null;
        JsonObject machine = get("machines", id);
        if (num(machine, "running_until") > now()) throw new Fail(400, "Mesin " + str(machine, "name") + " sedang berjalan");
        int minutes = p.has("actual_duration") ? p.get("actual_duration").getAsInt() : machine.get("duration").getAsInt();
        machine.addProperty("running_until", now() + minutes * 60L);
        JsonObject r = new JsonObject();
        r.add("machine", machine.get("id"));
        r.addProperty("kind", kind);
        r.add("order", order);
        r.addProperty("started", now());
        r.addProperty("minutes", minutes);
        insert("machineRuns", r);
        return machine;
    }

    static JsonObject selfClean(JsonObject p, JsonObject user) {
        get("employees", required(p, "created_by"));
        run(p.get("machine"), p, "self_clean", null);
        return new JsonObject();
    }

    /** Ends the machine's run early. */
    static JsonObject stopMachine(JsonObject p, JsonObject user) {
        get("machines", required(p, "machine_id")).addProperty("running_until", now());
        return new JsonObject();
    }

    // ---- orders/add/ of a store ----

    static double discount(String code, double price, JsonElement store) {
        JsonObject promo = first("promoCodes", "code", code.toUpperCase());
        if (promo == null || !str(promo, "store").equals(store.getAsString())) throw new Fail(400, "Kode promo tidak ditemukan");
        if (price < num(promo, "min_price")) throw new Fail(400, "Kode promo berlaku untuk transaksi minimal " + (long) num(promo, "min_price"));
        return Math.min(num(promo, "max_discount"), Math.floor(price * num(promo, "percent") / 100));
    }

    /** The customer's coupons of the service at the order's store. */
    static List<JsonObject> coupons(JsonObject order, JsonElement service) {
        List<JsonObject> list = new ArrayList<>();
        if (!order.get("user").isJsonNull())
            for (JsonObject c : StaffCustomerEndpoints.entries("userCoupons", order.get("user"), order.get("store")))
                if (str(c, "service").equals(service.getAsString())) list.add(c);
        return list;
    }

    /** What is paid from the deposit: a balance payment, or the balance part of a split one. */
    static double fromDeposit(JsonObject order) {
        double sum = num(order, "payment_method") == BALANCE ? num(order, "paidAmount") : 0;
        if (order.has("payments"))
            for (JsonElement e : order.getAsJsonArray("payments"))
                if (num(e.getAsJsonObject(), "payment_method") == BALANCE) sum += num(e.getAsJsonObject(), "price");
        return sum;
    }

    /**
     * Before the order is stored: its price is each line's service price times the quantity not paid by coupons
     * (whole rupiah) less the promo discount; a split payment {payments[{payment_method, price}]} pays paidAmount;
     * employee_pickup picks the order up. The customer must hold the coupons and the deposit used.
     */
    public static void prepareOrder(JsonObject order, JsonObject p) {
        JsonObject in = p.getAsJsonObject("order");
        double price = 0;
        for (JsonElement e : p.getAsJsonArray("items")) {
            JsonObject i = e.getAsJsonObject(), service = get("services", i.get("service"));
            double coupons = num(i, "qty_coupon"), held = 0;
            for (JsonObject c : coupons(order, service.get("id"))) held += num(c, "remaining");
            if (coupons > held) throw new Fail(400, "Kupon " + str(service, "name") + " tidak cukup");
            price += (long) (service.get("price").getAsDouble() * (i.get("quantity").getAsDouble() - coupons));
        }
        String promo = str(in, "promo_code");
        if (promo != null && !promo.isEmpty()) {
            order.addProperty("discount", discount(promo, price, order.get("store")));
            price -= order.get("discount").getAsDouble();
        }
        order.addProperty("price", price);
        if (p.has("payments")) {
            double paid = 0;
            for (JsonElement e : p.getAsJsonArray("payments")) paid += num(e.getAsJsonObject(), "price");
            order.add("payments", p.get("payments"));
            order.addProperty("payment_method", MULTIPAYMENT);
            order.addProperty("paidAmount", paid);
        }
        if (in.has("employee_pickup")) order.add("pickup_employee", get("employees", in.get("employee_pickup")).get("id"));
        double deposit = fromDeposit(order);
        if (deposit > 0 && (order.get("user").isJsonNull()
                || StaffCustomerEndpoints.balance("balanceLogs", order.get("user"), order.get("store"), null) < deposit))
            throw new Fail(400, "Saldo deposit tidak cukup");
    }

    /** After the order and its items are stored: the coupons and the deposit are used, the pieces kept on the items. */
    public static void settleOrder(JsonObject order, JsonObject p) {
        List<JsonObject> items = where("items", "order", order.get("id"));
        JsonArray in = p.getAsJsonArray("items");
        for (int n = 0; n < items.size(); n++) {
            JsonObject i = in.get(n).getAsJsonObject();
            double coupons = num(i, "qty_coupon");
            for (JsonObject c : coupons(order, i.get("service"))) {
                double used = Math.min(coupons, num(c, "remaining"));
                c.addProperty("remaining", num(c, "remaining") - used);
                coupons -= used;
            }
            JsonArray pieces = new JsonArray();
            if (i.has("pieces"))
                for (JsonElement e : i.getAsJsonArray("pieces")) {
                    JsonObject piece = new JsonObject();
                    piece.add("piece", get("masterPieces", e.getAsJsonObject().get("piece")));
                    piece.add("quantity", e.getAsJsonObject().get("quantity"));
                    pieces.add(insert("itemPieces", piece));
                }
            items.get(n).add("pieces", pieces);
        }
        double deposit = fromDeposit(order);
        if (deposit > 0)
            StaffCustomerEndpoints.addEntry("balanceLogs", order.get("user"), order.get("store"), null, deposit, 2, "Pembayaran order", str(order, "code"));
    }

    // ---- the store's order list and order steps ----

    /** Counts of the orders in progress, washing, drying and finished, for the list's status tabs. */
    public static void totals(JsonObject r, List<JsonObject> orders) {
        int[] count = new int[15];
        for (JsonObject o : orders) count[o.get("status").getAsInt()]++;
        r.addProperty("total_on_progress", count[ON_PROGRESS]);
        r.addProperty("total_wash", count[WASH]);
        r.addProperty("total_dry", count[DRY]);
        r.addProperty("total_finished", count[FINISHED]);
    }

    static boolean has(JsonObject o, String key, String part) {
        return str(o, key) != null && str(o, key).toLowerCase().contains(part.toLowerCase());
    }

    /**
     * The store's orders created from start_date to the end of end_date, of the status, payment_method and
     * is_paid, picked up by a courier (is_pickup), holding a service of the tag, whose code or customer has
     * the key; the tab counts leave the status out.
     */
    static JsonObject filter(JsonObject p, JsonObject user) throws Exception {
        List<JsonObject> found = new ArrayList<>();
        JsonArray orders = new JsonArray();
        JsonObject tag = p.has("tag") ? get("serviceTags", p.get("tag")) : null;
        String key = str(p, "key");
        for (JsonObject o : where("orders", "store", employee(user).get("store"))) {
            long created = o.get("created").getAsLong();
            JsonObject customer = ref("users", o, "user");
            boolean tagged = tag == null;
            for (JsonObject i : tag == null ? new ArrayList<JsonObject>() : where("items", "order", o.get("id")))
                tagged |= tag.getAsJsonArray("services").contains(i.get("service"));
            if (p.has("start_date") && created < unix(str(p, "start_date")) || p.has("end_date") && created >= unix(str(p, "end_date")) + 86400
                    || p.has("payment_method") && num(o, "payment_method") != num(p, "payment_method")
                    || p.has("is_paid") && flag(o, "is_paid") != flag(p, "is_paid")
                    || p.has("is_pickup") && num(o, "type") != EMPLOYEE_PICKUP_TYPE || !tagged
                    || key != null && !has(o, "code", key) && (customer == null || !has(customer, "name", key) && !has(customer, "mobile_number", key)))
                continue;
            found.add(o);
            if (!p.has("status") || str(o, "status").equals(str(p, "status"))) orders.add(orderJson(o));
        }
        JsonObject r = one("orders", orders);
        totals(r, found);
        return r;
    }

    /** A pending order is taken in: paid as given, ON_PROGRESS. */
    static JsonObject process(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "id");
        if (order.get("status").getAsInt() != PENDING) throw new Fail(400, "Order ini sudah diproses");
        order.addProperty("payment_method", Integer.parseInt(required(p, "payment_method")));
        order.addProperty("paidAmount", num(p, "paid_amount"));
        order.addProperty("is_paid", flag(p, "is_paid"));
        double deposit = fromDeposit(order);
        if (deposit > 0 && deposit > StaffCustomerEndpoints.balance("balanceLogs", order.get("user"), order.get("store"), null))
            throw new Fail(400, "Saldo deposit tidak cukup");
        if (deposit > 0)
            StaffCustomerEndpoints.addEntry("balanceLogs", order.get("user"), order.get("store"), null, deposit, 2, "Pembayaran order", str(order, "code"));
        setStatus(order, ON_PROGRESS, user, null);
        return reply(order);
    }

    /** Delivered by a courier (1) or picked up by the customer (2), with the store's notes. */
    static JsonObject deliveryType(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "id");
        int type = Integer.parseInt(required(p, "delivery_type"));
        if (type != 1 && type != 2) throw new Fail(400, "Jenis pengantaran tidak dikenal");
        order.addProperty("delivery_type", type);
        order.add("internal_notes", p.get("internal_notes"));
        return reply(order);
    }

    /** The employee finish_by finished the order {order}: FINISHED. Replies the order itself. */
    static JsonObject finish(JsonObject p, JsonObject user) {
        JsonObject order = orderParam(p, "order");
        int status = order.get("status").getAsInt();
        if (status < ON_PROGRESS || status >= FINISHED) throw new Fail(400, "Order ini tidak bisa diselesaikan");
        setStatus(order, FINISHED, get("employees", required(p, "finish_by")), null);
        return orderJson(order);
    }

    /** Drops repeated log lines: a line with the status and notes of the line before it. */
    static JsonObject cleanLogs(JsonObject p, JsonObject user) {
        JsonObject before = null;
        for (JsonObject log : where("orderLogs", "orderId", orderParam(p, "id").get("id"))) {
            if (before != null && before.get("status").equals(log.get("status")) && String.valueOf(str(before, "notes")).equals(String.valueOf(str(log, "notes"))))
                all("orderLogs").remove(log);
            else before = log;
        }
        return new JsonObject();
    }

    /** Logs the step (never back) by the employee, with the machine run. */
    static void step(JsonObject order, int status, JsonObject p, String by, JsonObject machine, String notes) {
        int current = order.get("status").getAsInt();
        if (current < ON_PROGRESS || current >= FINISHED) throw new Fail(400, "Order ini tidak sedang dikerjakan");
        // by is absent when a self-service kiosk customer starts their own machine (hideEmployee)
        setStatus(order, Math.max(current, status), str(p, by) == null ? null : get("employees", str(p, by)), notes);
        if (machine != null) last("orderLogs").add("machineName", machine.get("name"));
    }

    static JsonObject last(String collection) {
        return all(collection).get(all(collection).size() - 1);
    }

    /** One more run (of a machine) on the item, up to its loads (quantity per machine load); ironing records who irons. */
    static JsonObject startItem(JsonObject p, String counter, int status, String machineKey, String by) {
        JsonObject item = get("items", required(p, "item")), order = get("orders", item.get("order"));
        JsonElement perLoad = get("services", item.get("service")).get("multiple_machine_value");
        double loads = Math.ceil(item.get("quantity").getAsDouble() / (perLoad.isJsonNull() ? 1 : perLoad.getAsDouble()));
        if (num(item, counter) >= loads) throw new Fail(400, "Semua sudah dimulai untuk item ini");
        JsonObject machine = machineKey == null ? null : run(p.get(machineKey), p, counter, order.get("id"));
        step(order, status, p, by, machine, str(p, "notes"));
        item.addProperty(counter, (int) num(item, counter) + 1);
        if (status == IRON) order.add("ironedBy", p.get(by));
        JsonObject r = itemJson(item);
        r.add("order", orderJson(order));
        return r;
    }

    /** An extra wash or dry of the order on a machine, with the reason as notes. */
    static JsonObject extra(JsonObject p, String machineKey, String by, String what) {
        JsonObject order = orderParam(p, "id");
        String notes = str(p, "notes");
        step(order, 0, p, by, run(p.get(machineKey), p, what, order.get("id")), notes == null ? what : what + ": " + notes);
        return reply(order);
    }
}
