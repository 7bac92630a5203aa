/*
 * Robolectric tests that drive the staff screens by tapping, typing and picking spinner items,
 * then check the JSON records that BackendServer keeps. The static helpers chain into one path:
 * home logs in and waits for the store's token line, addOrder opens the new-order screen,
 * addService picks a service, payment reaches the payment screen, and pay or paySplit confirm it
 * and return the stored order. Tests share two pieces of state: the "lastSyncPopup" preference,
 * set in setUp so the daily popup stays closed, and Devices.weight, the scale reading, which tests
 * may change and tearDown restores.
 */
package mobile.saku.laundry;

import static mobile.saku.laundry.CostBypassReportJobsTest.back;
import static mobile.saku.laundry.CostBypassReportJobsTest.confirm;
import static mobile.saku.laundry.CostBypassReportJobsTest.data;
import static mobile.saku.laundry.CostBypassReportJobsTest.login;
import static mobile.saku.laundry.CostBypassReportJobsTest.shows;
import static mobile.saku.laundry.CostBypassReportJobsTest.tap;
import static mobile.saku.laundry.Support.find;
import static mobile.saku.laundry.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.Devices;
import backend.StaffEndpoints;
import mobile.saku.laundry.activities.customers.QrPaymentDisplayActivity;
import mobile.saku.laundry.activities.menu.MainStaffActivity;
import mobile.saku.laundry.activities.staff.PopupActivity;
import mobile.saku.laundry.activities.staff.ServiceSelectionActivity;
import mobile.saku.laundry.activities.staff.ServiceTagSelectionActivity;
import mobile.saku.laundry.activities.staff.TopupSelectionActivity;
import mobile.saku.laundry.activities.staff.customers.QrCodeScannerActivity;
import mobile.saku.laundry.activities.staff.orders.AddOrderActivity;
import mobile.saku.laundry.activities.staff.orders.FilterOrderActivity;
import mobile.saku.laundry.activities.staff.orders.OTPVerificationActivity;
import mobile.saku.laundry.activities.staff.orders.OrderTypeSelectionActivity;
import mobile.saku.laundry.activities.staff.orders.PaymentSelectionActivity;
import mobile.saku.laundry.activities.staff.orders.SetDeliveryTypeOrderActivity;
import mobile.saku.laundry.activities.staff.orders.SetPiecesOrderActivity;
import mobile.saku.laundry.activities.staff.orders.StaffOrderActivity;
import mobile.saku.laundry.activities.staff.orders.StaffOrderDetailsActivity;
import mobile.saku.laundry.core.Preferences;
import mobile.saku.laundry.services.FirebaseCloudMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Staff home, token top-up, new order, order list and details. */
@RunWith(RobolectricTestRunner.class)
public class StaffOrderJobsTest {

    @Before
    public void setUp() throws Exception {
        // Reset comes first, so the preference written below lands on clean state.
        Support.reset();
        // The daily popup has been seen today, so it does not open over the screens under test.
        prefs().set("lastSyncPopup", System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        // Restores the scale reading of 3.5 that the other new-order tests expect; the coupon test
        // sets it to 2.
        Devices.weight = 3.5;
    }

    /**
     * A new wrapper on each call; every instance reads the same application preferences.
     */
    static Preferences prefs() {
        return new Preferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The newest record of a collection; on an empty collection get(-1) throws
     * IndexOutOfBoundsException.
     */
    static JsonObject last(String collection) {
        List<JsonObject> all = data(collection);
        return all.get(all.size() - 1);
    }

    /** The staff home once the store details are in. */
    static MainStaffActivity home() {
        MainStaffActivity home = login("staff");
        // The token line shows only after the store details have loaded, so tests start from a
        // home with all its buttons.
        shows(home, "Token : 1200");
        return home;
    }

    static AddOrderActivity addOrder(MainStaffActivity home) {
        tap(home, "Tambah Order");
        return Support.next(home, AddOrderActivity.class);
    }

    static void addService(AddOrderActivity add, String service) {
        tap(add, "Tambah Layanan");
        ServiceSelectionActivity services = Support.next(add, ServiceSelectionActivity.class);
        // The search field gets the name in lower case to filter the list; the tap then matches
        // the name as it is displayed.
        Support.type(services, R.id.keyEditText, service.toLowerCase());
        tap(services, service);
        // Returns to the order screen, which now holds the chosen service.
        back(services, add);
    }

    /** Proses, no courier pickup, then the payment screen. */
    static PaymentSelectionActivity payment(AddOrderActivity add) {
        tap(add, "Proses");
        OrderTypeSelectionActivity type = Support.next(add, OrderTypeSelectionActivity.class);
        tap(type, "Kirim");
        back(type, add);
        return Support.next(add, PaymentSelectionActivity.class);
    }

    /** Pays (confirmed) and waits for the order the stand-in stores. */
    static JsonObject pay(PaymentSelectionActivity payment, AddOrderActivity add) {
        // The order count is taken before paying, so the wait below can only end on a newly stored
        // order, not on one of the existing ones.
        int orders = data("orders").size();
        tap(payment, "Lunas");
        confirm();
        back(payment, add);
        Support.waitFor(() -> data("orders").size() > orders);
        return last("orders");
    }

    /** Pays in cash and by transfer, the two amounts typed in that order. */
    static JsonObject paySplit(PaymentSelectionActivity payment, AddOrderActivity add, String cash, String transfer) {
        // Multipayment comes first, since the second method spinner and the two amount fields are
        // used only in that mode. The first line keeps its default method, which the promo test
        // stores as method 1 next to Transfer as 3.
        select(payment, R.id.methodSpinner, "Multipayment");
        select(payment, R.id.multipaymentMethodSpinner2, "Transfer");
        Support.type(payment, R.id.multipaymentPayEditText1, cash);
        Support.type(payment, R.id.multipaymentPayEditText2, transfer);
        return pay(payment, add);
    }

    static void select(Activity a, int spinner, String item) {
        Spinner s = a.findViewById(spinner);
        // A linear scan that selects every matching position, so with duplicate labels the last
        // one wins; with no match the selection stays as it was.
        for (int i = 0; i < s.getCount(); i++) if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
        // Runs the pending main-thread work so the screen's selection listener has acted before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the screen's list that shows the text. */
    static View row(Activity a, String text) {
        shows(a, text);
        View v = find(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static List<JsonObject> items(JsonObject order) {
        // Items whose "order" field equals the order's id.
        return BackendServer.where("items", "order", order.get("id"));
    }

    static String started(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Short class name, relative to the app package, plus the "id" extra (0 if absent), e.g.
        // ".activities.staff.print.PrintOrderActivity 31".
        return i.getComponent().getShortClassName() + " " + i.getIntExtra("id", 0);
    }

    /** The order list, opened from the staff home. */
    static StaffOrderActivity orderList() {
        MainStaffActivity home = home();
        tap(home, "Daftar Order");
        return Support.next(home, StaffOrderActivity.class);
    }

    /** The order's details, opened from the order list. */
    static StaffOrderDetailsActivity details(String code) {
        StaffOrderActivity list = orderList();
        Support.type(list, R.id.keyEditText, code.toLowerCase());
        ((TextView) list.findViewById(R.id.keyEditText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tap(list, code);
        StaffOrderDetailsActivity details = Support.next(list, StaffOrderDetailsActivity.class);
        // Waits for the code on the details screen, so callers start from a loaded order.
        shows(details, code);
        return details;
    }

    // ---- staff home ----

    @Test
    public void homeShowsTokensPermittedButtonsPopupAndStorePassword() {
        // Removes the mark that setUp wrote, so this test is the one that sees the daily popup.
        prefs().delete("lastSyncPopup");
        MainStaffActivity home = home();
        // The exact order of the labels is checked, so hiding or moving a home button breaks this
        // line.
        assertTrue(text(home).contains("Laundry Central\nToken : 1200\n31 Des 2030\nTambah Order\nDaftar Order\nBiaya\nTransfer\nLaporan\nDeposit\nPassword\nTop Up"));
        PopupActivity popup = Support.next(home, PopupActivity.class);
        tap(popup, "Detail");
        back(popup, home);
        // Tapping the popup's Detail takes the home on to the order list.
        assertEquals(StaffOrderActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tap(home, "Password");
        // The store record gets its password_code only after Password is tapped, so the test waits
        // for it before checking that the dialog opens with it.
        Support.waitFor(() -> BackendServer.find("stores", 1).has("password_code"));
        assertTrue(Support.dialogText().startsWith(BackendServer.find("stores", 1).get("password_code").getAsString() + "\n"));
    }

    @Test
    public void storeThatCannotTransactShowsItsAlertInsteadOfTheScreens() {
        JsonObject store = BackendServer.find("stores", 1);
        // A store that cannot transact shows the alert at login, hides Deposit and Password, and
        // answers Tambah Order with the same alert and no new screen.
        store.addProperty("canTransaction", false);
        store.addProperty("alertMessage", "Langganan habis");
        MainStaffActivity home = login("cashier");
        assertTrue(Support.dialogText().contains("Langganan habis"));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(text(home).contains("Deposit") || text(home).contains("Password"));
        tap(home, "Tambah Order");
        assertTrue(Support.dialogText().contains("Langganan habis"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ---- token top-up ----

    @Test
    public void topUpIsPaidByQrAndAddsTheTokens() {
        // Logs in straight away without waiting for the token line; the final check then ends on
        // the updated count.
        MainStaffActivity home = login("staff");
        tap(home, "Top Up");
        TopupSelectionActivity topups = Support.next(home, TopupSelectionActivity.class);
        tap(topups, "1.000 Token");
        back(topups, home);
        QrPaymentDisplayActivity qr = Support.next(home, QrPaymentDisplayActivity.class);
        assertTrue(text(qr).contains("Rp. 100,000\n9360****678"));
        JsonObject payment = last("payments");
        // Before payment the record reads store 1, top-up 1, amount 100000.0 and status 0.
        assertEquals("1 1 100000.0 0", payment.get("store") + " " + payment.get("master_topup") + " " + payment.get("amount") + " " + payment.get("status"));
        // The payment is marked paid on the server, and the push then tells the app: the QR screen
        // closes and the home shows 1200 + 1000 = 2200 tokens.
        StaffEndpoints.topupPaid(payment.get("id").getAsInt());
        Robolectric.setupService(FirebaseCloudMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .setData(Map.of("type", "payment_completed", "data", "{}")).build());
        Support.waitFor(qr::isFinishing);
        shows(home, "Token : 2200");
    }

    // ---- new order ----

    @Test
    public void newOrderWeighsOnTheScaleTakesCashWithChangeAndPrints() {
        AddOrderActivity add = addOrder(home());
        addService(add, "Wash Dry Iron");
        assertTrue(text(add).contains("Walk-in Customer\n080000000000"));
        tap(add, "Timbang");
        // With the scale reading 3.5, a price of 24,500 works out to 24,500 / 3.5 = 7,000 per unit
        // of weight for this service.
        shows(add, "Rp. 24,500");
        tap(add, "Detail Pcs");
        SetPiecesOrderActivity pieces = Support.next(add, SetPiecesOrderActivity.class);
        View shirt = row(pieces, "Shirt");
        shirt.findViewById(R.id.checkbox).performClick();
        ((TextView) shirt.findViewById(R.id.quantity)).setText("4");
        tap(pieces, "Selesai");
        back(pieces, add);
        shows(add, "4 Pcs");
        Support.type(add, R.id.notes, "Pisahkan putih");
        PaymentSelectionActivity payment = payment(add);
        Support.type(payment, R.id.payEditText, "30000");
        // Change = 30,000 typed − 24,500 price = 5,500.
        assertTrue(text(payment).contains("Kembalian\nRp. 5,500"));
        JsonObject order = pay(payment, add);
        // Order 32 is stored finished (status 5) and paid, with the full 30000 typed as paidAmount
        // rather than the price; method 1 is cash and user 7 is the staff login.
        assertEquals("ORD00032 5 24500.0 30000.0 true 1 7", order.get("code").getAsString() + " " + order.get("status") + " " + order.get("price")
                + " " + order.get("paidAmount") + " " + order.get("is_paid") + " " + order.get("payment_method") + " " + order.get("user"));
        JsonObject item = items(order).get(0);
        assertEquals("3.5 4 Pisahkan putih Shirt 4", item.get("quantity") + " " + item.get("total_pcs") + " " + item.get("notes").getAsString() + " "
                + item.getAsJsonArray("pieces").get(0).getAsJsonObject().getAsJsonObject("piece").get("name").getAsString() + " "
                + item.getAsJsonArray("pieces").get(0).getAsJsonObject().get("quantity"));
        // The weighing sent exactly one command to the scale.
        assertEquals(1, Devices.scaleCommands.size());
        MainStaffActivity shortcut = Support.next(add, MainStaffActivity.class);
        // After payment the home opens and starts the print screen for the new order's id.
        assertEquals(".activities.staff.print.PrintOrderActivity " + order.get("id"), started(shortcut));
    }

    @Test
    public void orderNeedsAServiceAndAPendingOrderKeepsItsServicesUnpaid() {
        AddOrderActivity add = addOrder(home());
        tap(add, "Proses");
        // Proses with no service only shows this dialog and stores nothing.
        assertEquals("Item harus dipilih\nOke\n", Support.dialogText());
        addService(add, "Bed Cover");
        tap(add, "Pending");
        confirm();
        // In every new-order test here the new order gets id 32.
        Support.waitFor(() -> last("orders").get("id").getAsInt() == 32);
        JsonObject order = last("orders");
        // Pending stores status 1, unpaid, with its single service as one item.
        assertEquals("1 25000.0 false 1", order.get("status") + " " + order.get("price") + " " + order.get("is_paid") + " " + items(order).size());
    }

    @Test
    public void anOrderLeftUnpaidIsStoredUnpaid() {
        AddOrderActivity add = addOrder(home());
        addService(add, "Bed Cover");
        PaymentSelectionActivity payment = payment(add);
        Support.type(payment, R.id.payEditText, "0");
        tap(payment, "Belum Lunas");
        confirm();
        back(payment, add);
        Support.waitFor(() -> last("orders").get("id").getAsInt() == 32);
        // Belum Lunas with 0 typed still stores status 5, but as unpaid with 0 paid.
        assertEquals("false 0.0 5", last("orders").get("is_paid") + " " + last("orders").get("paidAmount") + " " + last("orders").get("status"));
    }

    @Test
    public void linesCoveredByTheCustomersCouponsArePaidByVoucher() {
        BackendServer.find("stores", 1).addProperty("default_customer", 8);
        // The scale reads 2, and the coupon field gets 2, so the coupons cover the whole weighed
        // amount.
        Devices.weight = 2;
        AddOrderActivity add = addOrder(home());
        addService(add, "Wash Dry Iron");
        assertTrue(text(add).contains("Budi\n081200000008"));
        tap(add, "Timbang");
        shows(add, "2.0");
        Support.type(add, R.id.coupon, "2");
        PaymentSelectionActivity payment = payment(add);
        Spinner method = payment.findViewById(R.id.methodSpinner);
        // With the line fully covered the method is forced to Voucher and the spinner disabled.
        assertEquals("Voucher false", method.getSelectedItem() + " " + method.isEnabled());
        JsonObject order = pay(payment, add);
        // The order costs 0.0 with method 9, the item records 2 coupon units, and the customer's
        // coupon record is left with 3.
        assertEquals("0.0 9 2", order.get("price") + " " + order.get("payment_method") + " " + items(order).get(0).get("qty_coupon"));
        assertEquals(3, BackendServer.find("userCoupons", 2).get("remaining").getAsInt());
    }

    @Test
    public void depositPaymentNeedsTheCustomersOtpFirst() {
        JsonObject store = BackendServer.find("stores", 1);
        store.addProperty("default_customer", 8);
        // With verification on, paying by balance opens an OTP screen for customer 8's number
        // before the confirmation.
        store.addProperty("depositWithVerification", true);
        AddOrderActivity add = addOrder(home());
        addService(add, "Bed Cover");
        PaymentSelectionActivity payment = payment(add);
        select(payment, R.id.methodSpinner, "Balance");
        tap(payment, "Lunas");
        OTPVerificationActivity otp = Support.next(payment, OTPVerificationActivity.class);
        assertTrue(text(otp).contains("081200000008"));
        Support.type(otp, R.id.otpEditText, "123456");
        tap(otp, "Kirim");
        back(otp, payment);
        // The confirmation dialog comes only after the OTP screen has returned.
        confirm();
        back(payment, add);
        // Waits until the newest balance log carries an order code, which it gets once the order
        // has been stored.
        Support.waitFor(() -> !last("balanceLogs").get("order_code").isJsonNull());
        // The deposit is charged the full 25,000 as a type-2 log tied to ORD00032, and the order
        // is stored with method 5.
        assertEquals("25000.0 2 ORD00032 5", last("balanceLogs").get("amount") + " " + last("balanceLogs").get("type") + " "
                + last("balanceLogs").get("order_code").getAsString() + " " + last("orders").get("payment_method"));
    }

    @Test
    public void promoCodeDiscountsAndASplitPaymentPaysTheRest() {
        AddOrderActivity add = addOrder(home());
        addService(add, "Bed Cover");
        PaymentSelectionActivity payment = payment(add);
        Support.type(payment, R.id.promoEditText, "hemat10");
        tap(payment, "Cek");
        // The code takes 2,500 off 25,000, which leaves 22,500.
        shows(payment, "Rp. 22,500");
        JsonObject order = paySplit(payment, add, "10000", "12500");
        // 10,000 cash + 12,500 transfer = 22,500, the whole price; the order gets method 7 and the
        // two lines are kept in "payments".
        assertEquals("22500.0 2500.0 7 22500.0 [{\"payment_method\":1,\"price\":10000},{\"payment_method\":3,\"price\":12500}]",
                order.get("price") + " " + order.get("discount") + " " + order.get("payment_method") + " " + order.get("paidAmount") + " " + order.get("payments"));
    }

    @Test
    public void aSplitShortOfThePriceIsStoredUnpaidWithWhatWasPaid() {
        AddOrderActivity add = addOrder(home());
        addService(add, "Bed Cover");
        PaymentSelectionActivity payment = payment(add);
        JsonObject order = paySplit(payment, add, "10000", "5000");
        // 10,000 + 5,000 = 15,000, short of 25,000, so the order is stored unpaid with the 15,000
        // that was paid.
        assertEquals("false 15000.0", order.get("is_paid") + " " + order.get("paidAmount"));
    }

    @Test
    public void qrPaymentOpensTheNewOrdersQrThroughTheHomeShortcut() {
        AddOrderActivity add = addOrder(home());
        addService(add, "Bed Cover");
        PaymentSelectionActivity payment = payment(add);
        select(payment, R.id.methodSpinner, "QRIS");
        JsonObject order = pay(payment, add);
        // A QRIS order is stored unpaid with method 2, and the home then opens its details and its
        // QR screen.
        assertEquals("false 2", order.get("is_paid") + " " + order.get("payment_method"));
        StaffOrderDetailsActivity details = Support.next(Support.next(add, MainStaffActivity.class), StaffOrderDetailsActivity.class);
        QrPaymentDisplayActivity qr = Support.next(details, QrPaymentDisplayActivity.class);
        assertTrue(text(qr).contains("Rp. 25,000"));
        // The newest payment record points at the new order.
        assertEquals(order.get("id"), last("payments").get("order"));
    }

    // ---- order list and details ----

    @Test
    public void orderListTabsThenAPendingOrderIsProcessedAndPaid() {
        StaffOrderActivity list = orderList();
        shows(list, "ORD00030");
        // The tab counts come from the list as loaded: one order in process and one finished.
        assertTrue(text(list).contains("Proses (1)\nCuci (0)\nKering (0)\nSelesai (1)"));
        tap(list, "Cuci (0)");
        Support.waitFor(() -> !text(list).contains("ORD00030"));
        tap(list, "Semua");
        shows(list, "ORD00030");
        tap(list, "-");
        StaffOrderDetailsActivity details = Support.next(list, StaffOrderDetailsActivity.class);
        shows(details, "Pending");
        tap(details, "Proses");
        confirm();
        PaymentSelectionActivity payment = Support.next(details, PaymentSelectionActivity.class);
        Support.type(payment, R.id.payEditText, "25000");
        tap(payment, "Lunas");
        confirm();
        back(payment, details);
        JsonObject order = BackendServer.find("orders", 31);
        Support.waitFor(() -> order.get("status").getAsInt() == 5);
        assertEquals("true 25000.0 1", order.get("is_paid") + " " + order.get("paidAmount") + " " + order.get("payment_method"));
        // Order 31 went from Pending to status 5, paid in cash, and its print screen opened with
        // id 31.
        assertEquals(".activities.staff.print.PrintOrderActivity 31", started(details));
    }

    @Test
    public void filterKeepsTheUnpaidOrdersOfAServiceTagInTheDateRange() {
        // The order's creation time (in seconds) is set to now, so it falls inside the filter's
        // date range.
        BackendServer.find("orders", 30).addProperty("created", System.currentTimeMillis() / 1000);
        StaffOrderActivity list = orderList();
        shows(list, "Pending");
        tap(list, "Filter");
        FilterOrderActivity filter = Support.next(list, FilterOrderActivity.class);
        select(filter, R.id.paidSpinner, "Belum Lunas");
        tap(filter, "All Service Tag");
        ServiceTagSelectionActivity tags = Support.next(filter, ServiceTagSelectionActivity.class);
        tap(tags, "Kiloan");
        back(tags, filter);
        tap(filter, "Kirim");
        back(filter, list);
        Support.waitFor(() -> !text(list).contains("Pending"));
        // Only the unpaid Kiloan order 30 remains, the counts are recomputed, ORD00018 is gone and
        // the filter icon shows.
        assertTrue(text(list).contains("Proses (1)\nCuci (0)\nKering (0)\nSelesai (0)\nORD00030"));
        assertFalse(text(list).contains("ORD00018"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.filterIndicatorIcon).getVisibility());
    }

    @Test
    public void scanningAnOrdersQrSearchesTheListForIt() {
        StaffOrderActivity list = orderList();
        shows(list, "ORD00030");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        tap(list, "Scan QR");
        QrCodeScannerActivity scanner = Support.next(list, QrCodeScannerActivity.class);
        Support.scan(scanner, "ORD00016");
        back(scanner, list);
        // The scanned code is put into the search field, and the list narrows to that order.
        assertEquals("ORD00016", text(list, R.id.keyEditText));
        Support.waitFor(() -> !text(list).contains("ORD00030"));
        shows(list, "ORD00016");
    }

    @Test
    public void cancellingNeedsAReason() {
        StaffOrderDetailsActivity details = details("ORD00030");
        tap(details, "Batal");
        confirm();
        // Confirming with an empty reason only shows this error and leaves the order as it was.
        assertEquals("Alasan harus diisi\nOke\n", Support.dialogText());
        tap(details, "Batal");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("Salah input");
        confirm();
        shows(details, "Dibatalkan\nSalah input");
        // With a reason, the order is stored with status 13 and the reason, and the details screen
        // shows both.
        assertEquals("13 Salah input", BackendServer.find("orders", 30).get("status") + " " + BackendServer.find("orders", 30).get("cancelationReason").getAsString());
    }

    @Test
    public void unpaidOrderIsPaidByQr() {
        StaffOrderDetailsActivity details = details("ORD00030");
        tap(details, "Belum Lunas");
        PaymentSelectionActivity payment = Support.next(details, PaymentSelectionActivity.class);
        select(payment, R.id.methodSpinner, "QRIS");
        tap(payment, "Lunas");
        confirm();
        back(payment, details);
        QrPaymentDisplayActivity qr = Support.next(details, QrPaymentDisplayActivity.class);
        assertTrue(text(qr).contains("Rp. 14,000"));
        // The QR payment is made for order 30's 14,000.
        assertEquals("30 14000.0", last("payments").get("order") + " " + last("payments").get("amount"));
    }

    @Test
    public void finishedOrderTakesItsDeliveryTypeIsCompletedSharedAndLogged() {
        StaffOrderDetailsActivity details = details("ORD00016");
        tap(details, "Ubah");
        SetDeliveryTypeOrderActivity type = Support.next(details, SetDeliveryTypeOrderActivity.class);
        select(type, R.id.typeSpinner, "Ambil Sendiri");
        Support.type(type, R.id.notes, "Rak 3");
        tap(type, "Kirim");
        back(type, details);
        JsonObject order = BackendServer.find("orders", 16);
        // "Ambil Sendiri" is stored as delivery type 2, with the notes as internal notes.
        assertEquals("2 Rak 3", order.get("delivery_type") + " " + order.get("internal_notes").getAsString());
        tap(details, "Selesai");
        confirm();
        Support.waitFor(() -> order.get("status").getAsInt() == 12);
        // Completing sets status 12 and adds an order log with that status.
        assertEquals("12", last("orderLogs").get("status") + "");
        tap(details, "Share");
        // Share starts a chooser, whose wrapped EXTRA_INTENT is a plain-text send.
        assertTrue(shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT).toString().contains("text/plain"));
        tap(details, "Log");
        assertEquals(".activities.customers.orders.OrderLogActivity 16", started(details));
    }
}
