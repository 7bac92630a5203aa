// Stands in for the backend's staff-side customer endpoints (users/*, deposits, cashback, coupons), the partner
// promos (promotions/partner, promo-partner-*), request logs, contact upload and the invoice detail: part of BackendServer.
// Deposits and cashback are ledgers per user and store ("balanceLogs", "cashbackLogs": type 1 credit, else debit).
// QR payments (StaffEndpoints.newPayment, by "balance_payment" or "promo_sale") wait until the payment gateway's
// notice, played by pay(id).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static backend.BackendServer.*;

public class StaffCustomerEndpoints {
    static void register() {
        route("users/details/", true, StaffCustomerEndpoints::details);
        route("users/create/", true, (p, u) -> create(p, u, false));
        route("users/change-merchant/", true, (p, u) -> create(p, u, true));
        route("users/edit-user/", true, StaffCustomerEndpoints::editUser);
        route("stores/set-default-customer/", true, StaffCustomerEndpoints::setDefaultCustomer);
        route("users/coupons/", true, StaffCustomerEndpoints::coupons);
        route("users/balance-logs/", true, (p, u) -> ledger("balanceLogs", p));
        route("users/cashback-balance-logs/", true, (p, u) -> ledger("cashbackLogs", p));
        route("users/refund-balance/", true, StaffCustomerEndpoints::refund);
        route("users/cancel-balance/", true, StaffCustomerEndpoints::cancel);
        route("users/add-balance/", true, StaffCustomerEndpoints::addBalance);
        route("users/add-balance-get-qr/", true, StaffCustomerEndpoints::balanceQr);
        route("users/get-balance-payment", true, StaffCustomerEndpoints::balancePayment);
        route("promotions/partner", true, (p, u) -> one("promotions", array(all("partnerPromotions"))));
        route("promotions/add-promo-partner", true, StaffCustomerEndpoints::addPromo);
        route("promotions/promo-partner-get-qr/", true, StaffCustomerEndpoints::promoQr);
        route("promotions/promo-partner-details", true, (p, u) -> promoJson(paid(get("promoSales", required(p, "id")))));
        route("promotions/promo-partner-get-last", true, StaffCustomerEndpoints::lastPromo);
        route("logs/add/", true, StaffCustomerEndpoints::addLog);
        route("users/bulk-create/", true, StaffCustomerEndpoints::bulkCreate);
        route("orders/get-invoice-detail", true, StaffCustomerEndpoints::invoiceDetail);
    }

    static JsonElement storeOf(JsonObject user) {
        return employee(user).get("store");
    }

    /** The user's entries of a ledger at a store, oldest first. */
    static List<JsonObject> entries(String collection, Object user, Object store) {
        List<JsonObject> list = new ArrayList<>();
        String s = store instanceof JsonElement ? ((JsonElement) store).getAsString() : String.valueOf(store);
        for (JsonObject l : where(collection, "user", user)) if (s.equals(str(l, "store"))) list.add(l);
        return list;
    }

    /** Credits minus debits, canceled entries left out; up to (not including) the entry `before` when given. */
    static double balance(String collection, Object user, Object store, JsonObject before) {
        double sum = 0;
        for (JsonObject l : entries(collection, user, store)) {
            if (l == before) break;
            if (!flag(l, "has_canceled")) sum += (l.get("type").getAsInt() == 1 ? 1 : -1) * l.get("amount").getAsDouble();
        }
        return sum;
    }

    static JsonObject addEntry(String collection, JsonElement user, JsonElement store, String code, double amount, int type, String notes, String orderCode) {
        JsonObject l = new JsonObject();
        l.add("user", user);
        l.add("store", store);
        l.addProperty("code", code);
        l.addProperty("amount", amount);
        l.addProperty("type", type);
        l.addProperty("notes", notes);
        l.addProperty("has_canceled", false);
        l.addProperty("is_bonus", false);
        l.addProperty("created", now());
        l.addProperty("order_code", orderCode);
        return insert(collection, l);
    }

    /** A customer as the search lists read it: the User fields plus the deposit at the store. */
    static JsonObject customerJson(JsonObject customer, JsonElement store) {
        JsonObject c = userJson(customer);
        c.addProperty("balance", balance("balanceLogs", customer.get("id"), store, null));
        return c;
    }

    static boolean contains(JsonObject o, String key, String part) {
        String v = str(o, key);
        return v != null && v.toLowerCase().contains(part.toLowerCase());
    }

    /** Customers of the employee's store whose name or number contains the key, or the one with id key (type "id"). */
    static JsonObject details(JsonObject p, JsonObject user) {
        JsonElement store = storeOf(user);
        String key = required(p, "key");
        boolean byId = "id".equals(str(p, "type"));
        JsonArray users = new JsonArray();
        for (JsonObject c : where("users", "store_preference", store))
            if (str(c, "type").equals("1") && (byId ? key.equals(str(c, "id")) : contains(c, "name", key) || contains(c, "mobile_number", key)))
                users.add(customerJson(c, store));
        return one("users", users);
    }

    /** A new customer of the store; a number known at another store answers error_code duplicate_user,
     *  after which change-merchant moves that customer to this store. */
    static JsonObject create(JsonObject p, JsonObject user, boolean changeMerchant) {
        String store = required(p, "store_preference");
        String mobile = str(p, "mobile_number");
        JsonObject known = mobile == null ? null : first("users", "mobile_number", mobile);
        if (changeMerchant) {
            if (known == null) throw new Fail(404, "Customer not found");
            known.addProperty("store_preference", Integer.parseInt(store));
            return userJson(known);
        }
        if (known != null) {
            boolean here = store.equals(str(known, "store_preference"));
            Fail f = new Fail(400, here ? "Nomor telepon sudah terdaftar" : "Nomor telepon terdaftar di merchant lain");
            if (!here) f.fields.addProperty("error_code", "duplicate_user");
            f.fields.addProperty("error_message", f.getMessage());
            throw f;
        }
        return userJson(insert("users", customer(p, null, mobile, Integer.parseInt(store))));
    }

    static JsonObject editUser(JsonObject p, JsonObject user) {
        JsonObject c = get("users", required(p, "user"));
        String mobile = numberOf(p, c, "Nomor telepon sudah dipakai pelanggan lain");
        c.addProperty("name", required(p, "name"));
        c.addProperty("address", required(p, "address"));
        c.addProperty("mobile_number", mobile);
        return userJson(c);
    }

    static JsonObject setDefaultCustomer(JsonObject p, JsonObject user) {
        JsonObject c = get("users", required(p, "user"));
        get("stores", storeOf(user)).add("default_customer", c.get("id"));
        JsonObject r = new JsonObject();
        for (String k : new String[]{"id", "name", "mobile_number"}) r.add(k, c.get(k));
        return r;
    }

    /** The customer's coupons left at the store, with the deposit and cashback balances. */
    static JsonObject coupons(JsonObject p, JsonObject user) {
        String id = required(p, "id"), store = required(p, "store_id");
        JsonArray coupons = new JsonArray();
        for (JsonObject c : entries("userCoupons", id, store)) {
            if (c.get("remaining").getAsInt() <= 0) continue;
            JsonObject o = new JsonObject();
            o.add("remaining", c.get("remaining"));
            o.add("service_name", get("services", c.get("service")).get("name"));
            coupons.add(o);
        }
        JsonObject r = one("coupons", coupons);
        r.addProperty("balance", balance("balanceLogs", id, store, null));
        r.addProperty("cashback_balance", balance("cashbackLogs", id, store, null));
        return r;
    }

    /** A ledger newest first, with its balance. */
    static JsonObject ledger(String collection, JsonObject p) {
        String id = required(p, "id"), store = required(p, "store_id");
        List<JsonObject> logs = entries(collection, id, store);
        java.util.Collections.reverse(logs);
        JsonObject r = one("logs", array(logs));
        r.addProperty("balance", balance(collection, id, store, null));
        return r;
    }

    /** Pays the whole deposit back: one debit of the balance. */
    static JsonObject refund(JsonObject p, JsonObject user) {
        JsonElement customer = get("users", required(p, "user")).get("id"), store = get("stores", required(p, "store")).get("id");
        double balance = balance("balanceLogs", customer, store, null);
        if (balance <= 0) throw new Fail(400, "Tidak ada deposit untuk dikembalikan");
        JsonObject l = addEntry("balanceLogs", customer, store, null, balance, 2, "Refund deposit", null);
        l.addProperty("code", String.format("REF%05d", l.get("id").getAsInt()));
        return new JsonObject();
    }

    /** Cancels a credit that is not a bonus, while the deposit still holds its amount. */
    static JsonObject cancel(JsonObject p, JsonObject user) {
        JsonObject l = get("balanceLogs", required(p, "id"));
        if (l.get("type").getAsInt() != 1 || flag(l, "is_bonus") || flag(l, "has_canceled"))
            throw new Fail(400, "Deposit ini tidak bisa dibatalkan");
        if (balance("balanceLogs", l.get("user"), l.get("store"), null) < l.get("amount").getAsDouble())
            throw new Fail(400, "Deposit sudah terpakai, tidak bisa dibatalkan");
        l.addProperty("has_canceled", true);
        return new JsonObject();
    }

    /** A deposit top-up: credited now, or by QR (code "" and the id to pay) once the payment is made. */
    static JsonObject addBalance(JsonObject p, JsonObject user) {
        JsonObject customer = get("users", required(p, "user"));
        JsonObject method = get("paymentMethods", required(p, "payment_method"));
        double amount = Double.parseDouble(required(p, "amount"));
        if (amount <= 0) throw new Fail(400, "Jumlah deposit harus lebih dari 0");
        JsonObject d = new JsonObject();
        d.add("user", customer.get("id"));
        d.add("store", get("stores", required(p, "store")).get("id"));
        d.addProperty("amount", amount);
        d.add("payment_method", method.get("name"));
        d.addProperty("code", "");
        insert("balancePayments", d);
        if (!"qr_code".equals(str(method, "code"))) credit(d);
        JsonObject r = new JsonObject();
        r.add("id", d.get("id"));
        r.add("code", d.get("code"));
        r.addProperty("amount", amount);
        r.add("user", userJson(customer));
        return r;
    }

    static void credit(JsonObject d) {
        JsonObject l = addEntry("balanceLogs", d.get("user"), d.get("store"), null, d.get("amount").getAsDouble(), 1, "Deposit " + str(d, "payment_method"), null);
        l.addProperty("code", String.format("DEP%05d", l.get("id").getAsInt()));
        d.add("code", l.get("code"));
    }

    static JsonObject balancePayment(JsonObject p, JsonObject user) {
        JsonObject d = get("balancePayments", required(p, "id"));
        if (str(d, "code").isEmpty()) throw new Fail(400, "Pembayaran belum diterima");
        JsonObject r = new JsonObject();
        for (String k : new String[]{"payment_method", "amount", "code"}) r.add(k, d.get(k));
        r.add("user", userJson(get("users", d.get("user"))));
        return r;
    }

    /** A QR payment of a deposit waiting for it; null once it is paid. */
    static JsonObject balanceQr(JsonObject p, JsonObject user) {
        JsonObject d = get("balancePayments", required(p, "id"));
        return one("payment", str(d, "code").isEmpty() ? StaffEndpoints.newPayment(d.get("amount").getAsDouble(), "balance_payment", d.get("id")) : null);
    }

    static JsonObject promoQr(JsonObject p, JsonObject user) {
        JsonObject s = get("promoSales", required(p, "id"));
        return one("payment", flag(s, "paid") ? null : StaffEndpoints.newPayment(s.get("price").getAsDouble(), "promo_sale", s.get("id")));
    }

    /** The payment gateway's notice that QR payment id was paid: the deposit is credited, the promo sale paid. */
    public static void pay(int id) {
        synchronized (data) {
            JsonObject payment = get("payments", id);
            payment.addProperty("status", 1);
            JsonObject d = payment.has("balance_payment") ? get("balancePayments", payment.get("balance_payment")) : null;
            if (d != null && str(d, "code").isEmpty()) credit(d);
            JsonObject s = payment.has("promo_sale") ? get("promoSales", payment.get("promo_sale")) : null;
            if (s != null && !flag(s, "paid")) {
                s.addProperty("paid", true);
                s.addProperty("code", String.format("PRM%05d", s.get("id").getAsInt()));
            }
        }
    }

    /** A phone credit or data package sale for a number, paid by QR. */
    static JsonObject addPromo(JsonObject p, JsonObject user) {
        String mobile = required(p, "mobile_number");
        if (!mobile.matches("0[0-9]{8,13}")) throw new Fail(400, "Nomor HP tidak valid");
        JsonObject promotion = get("partnerPromotions", required(p, "promotion"));
        JsonObject s = new JsonObject();
        s.add("store", storeOf(user));
        s.add("promotion", promotion.get("id"));
        s.add("name", promotion.get("name"));
        s.add("price", promotion.get("price"));
        s.addProperty("mobile_number", mobile);
        s.addProperty("paid", false);
        s.addProperty("created", now());
        return one("id", insert("promoSales", s).get("id"));
    }

    static JsonObject paid(JsonObject sale) {
        if (!flag(sale, "paid")) throw new Fail(400, "Transaksi belum dibayar");
        return sale;
    }

    static JsonObject promoJson(JsonObject sale) {
        JsonObject r = new JsonObject();
        for (String k : new String[]{"id", "code", "name", "mobile_number", "price"}) r.add(k, sale.get(k));
        return r;
    }

    /** The store's last paid promo sale; no id when there is none. */
    static JsonObject lastPromo(JsonObject p, JsonObject user) {
        JsonObject last = null;
        for (JsonObject s : where("promoSales", "store", storeOf(user))) if (flag(s, "paid")) last = s;
        return last == null ? new JsonObject() : promoJson(last);
    }

    static JsonObject addLog(JsonObject p, JsonObject user) {
        JsonObject l = new JsonObject();
        l.add("store", get("stores", required(p, "store")).get("id"));
        l.addProperty("detail", required(p, "detail"));
        l.addProperty("date", required(p, "date"));
        l.add("user", user.get("id"));
        insert("requestLogs", l);
        return new JsonObject();
    }

    /** Phone contacts become customers of the store; numbers already known are skipped. */
    static JsonObject bulkCreate(JsonObject p, JsonObject user) {
        JsonElement store = storeOf(user);
        int total = 0;
        for (JsonElement e : p.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            String mobile = required(c, "mobile_number").replaceAll("[^0-9]", "").replaceFirst("^62", "0");
            if (first("users", "mobile_number", mobile) != null) continue;
            c.addProperty("mobile_number", mobile);
            c.addProperty("store_preference", store.getAsInt());
            create(c, user, false);
            total++;
        }
        return one("total", new com.google.gson.JsonPrimitive(total));
    }

    /** An order's deposit and cashback movements, the customer's coupons left and the order's status log. */
    static JsonObject invoiceDetail(JsonObject p, JsonObject user) {
        JsonObject order = get("orders", required(p, "id"));
        JsonElement customer = order.get("user"), store = order.get("store");
        JsonObject r = new JsonObject();
        JsonArray coupons = new JsonArray();
        r.add("cashback", null);
        if (customer != null && !customer.isJsonNull()) {
            for (String ledger : new String[]{"balanceLogs", "cashbackLogs"})
                for (JsonObject l : entries(ledger, customer, store)) {
                    if (!str(order, "code").equals(str(l, "order_code"))) continue;
                    JsonObject o = ledger.equals("balanceLogs") ? r : new JsonObject();
                    double from = balance(ledger, customer, store, l);
                    o.add("id", l.get("id"));
                    o.addProperty("from_amount", from);
                    o.add("amount", l.get("amount"));
                    o.addProperty("to_amount", from + (l.get("type").getAsInt() == 1 ? 1 : -1) * l.get("amount").getAsDouble());
                    if (o != r) r.add("cashback", o);
                }
            for (JsonObject c : entries("userCoupons", customer, store)) {
                JsonObject o = new JsonObject();
                o.add("service", get("services", c.get("service")));
                o.add("remaining", c.get("remaining"));
                coupons.add(o);
            }
        }
        r.add("coupons", coupons);
        r.add("logs", array(where("orderLogs", "orderId", order.get("id"))));
        return r;
    }
}
