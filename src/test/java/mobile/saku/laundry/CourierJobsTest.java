/*
 * Drives the courier's screens end to end under Robolectric against the in-process BackendServer,
 * then checks what the server stored for seed orders 15 to 18. Every test starts with location
 * permissions granted and the GPS provider on, logs in as the courier and waits for payment
 * methods to reach Realm before it navigates. The helpers find list rows by visible text, climb to
 * the row so they can click a button inside it, and pick up the next Intent an activity started.
 * The task field is set by pickupScreen and read by payCash and later taps, so those steps must
 * come after pickupScreen in a test.
 */
package mobile.saku.laundry;

import static mobile.saku.laundry.CostBypassReportJobsTest.again;
import static mobile.saku.laundry.CostBypassReportJobsTest.back;
import static mobile.saku.laundry.CostBypassReportJobsTest.confirm;
import static mobile.saku.laundry.CostBypassReportJobsTest.login;
import static mobile.saku.laundry.CostBypassReportJobsTest.open;
import static mobile.saku.laundry.CostBypassReportJobsTest.shows;
import static mobile.saku.laundry.CostBypassReportJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.CourierEndpoints;
import io.realm.Realm;
import mobile.saku.laundry.activities.courier.CourierOrderDetailsActivity;
import mobile.saku.laundry.activities.courier.CourierPickupConfirmationActivity;
import mobile.saku.laundry.activities.courier.CourierPickupDetailsActivity;
import mobile.saku.laundry.activities.courier.DeliveryListActivity;
import mobile.saku.laundry.activities.courier.PickupListActivity;
import mobile.saku.laundry.activities.customers.QrPaymentDisplayActivity;
import mobile.saku.laundry.activities.menu.MainCourierActivity;
import mobile.saku.laundry.activities.staff.ServiceSelectionActivity;
import mobile.saku.laundry.activities.staff.orders.PaymentSelectionActivity;
import mobile.saku.laundry.activities.staff.print.PrintOrderActivity;
import mobile.saku.laundry.core.Preferences;
import mobile.saku.laundry.core.Utils;
import mobile.saku.laundry.models.PaymentMethod;
import mobile.saku.laundry.services.FirebaseCloudMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pickup list, delivery list, the courier's task screen, the location while on duty (seed orders 15-18). */
@RunWith(RobolectricTestRunner.class)
public class CourierJobsTest {
    /**
     * Task screen for order 17, set by pickupScreen; payCash navigates back to it and tests read
     * the intents it started, so it is null until pickupScreen has run.
     */
    private CourierPickupDetailsActivity task;

    @Before
    public void setUp() throws Exception {
        Support.reset();
        // Both location permissions are granted up front; the GPS-off case comes from disabling
        // the provider, not from withholding permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // GPS is on by default; the GPS-off test switches it off again after this setup.
        gps(true);
    }

    // ---- helpers ----

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void gps(boolean on) {
        // Changes only the GPS provider's enabled flag on the shadow LocationManager.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static Preferences prefs() {
        return new Preferences(RuntimeEnvironment.getApplication());
    }

    private static JsonObject order(int id) {
        // Reads the record held by the backend, so assertions check what the app sent rather than
        // what the screen shows.
        return BackendServer.find("orders", id);
    }

    private static int status(int id) {
        // The server-side status as an int; tests poll it with Support.waitFor instead of reading
        // it once, because the app's request may not have finished yet.
        return order(id).get("status").getAsInt();
    }

    /** The courier's home, once its store (and payment methods) have loaded. */
    private static MainCourierActivity home() {
        MainCourierActivity home = login("courier", MainCourierActivity.class);
        // Returns only once at least one PaymentMethod row is in the default Realm, so the payment
        // screens opened later have methods to choose from, for example spinner position 1 in the
        // QR test.
        Support.waitFor(() -> Realm.getDefaultInstance().where(PaymentMethod.class).count() > 0);
        return home;
    }

    private static PickupListActivity pickups(MainCourierActivity home) {
        tap(home, "Pick Up");
        return Support.next(home, PickupListActivity.class);
    }

    /** The list row showing the text. */
    private static View row(Activity a, String s) {
        // Polls until the text is visible anywhere in the window, since rows fill in after the
        // list data arrives; the view is then looked up again because the lambda cannot hand back
        // its result.
        Support.waitFor(() -> find(a.getWindow().getDecorView(), s) != null);
        View v = find(a.getWindow().getDecorView(), s);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // Climbs from the matching text view to the ancestor whose parent is the RecyclerView,
        // which is the whole row, so find can then locate buttons inside that same row.
        return v;
    }

    /** The visible view whose text contains s. */
    private static View find(View v, String s) {
        // A view that is invisible or gone hides its whole subtree, so a hidden row button counts
        // as absent; this is how tests check that a Konfirmasi button has gone.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matches a substring, so "ORD00015" also matches a longer label that contains it; the
        // first match in depth-first child order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), s);
                if (found != null) return found;
            }
        return null;
    }

    private static Intent started(Activity from) {
        // A one-element array lets the lambda store the intent it polled, because a captured local
        // must be effectively final.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // and a second call to started yields the next launch.
        Support.waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Order 17 (confirmed by this courier): from the pickup list to its task screen and the pickup screen with one service. */
    private CourierPickupConfirmationActivity pickupScreen() {
        PickupListActivity list = pickups(home());
        // Order 17 is already confirmed by this courier, so its row opens the task screen instead
        // of offering Konfirmasi.
        row(list, "ORD00017").performClick();
        task = Support.next(list, CourierPickupDetailsActivity.class);
        tap(task, "Ambil Cucian");
        CourierPickupConfirmationActivity pickup = Support.next(task, CourierPickupConfirmationActivity.class);
        tap(pickup, "Tambah Layanan");
        ServiceSelectionActivity services = Support.next(pickup, ServiceSelectionActivity.class);
        // Typing a filter key first makes the full service name appear as a row that tap can
        // reach.
        Support.type(services, R.id.keyEditText, "Wash Dry");
        tap(services, "Wash Dry Iron");
        back(services, pickup);
        // One unit of the chosen service shows as 7,000 before any quantity is typed; later tests
        // build their totals from this unit price.
        shows(pickup, "Rp. 7,000");
        return pickup;
    }

    private static PaymentSelectionActivity save(CourierPickupConfirmationActivity pickup) {
        tap(pickup, "Simpan");
        // Simpan first asks for confirmation; only after confirm() does the payment selection
        // screen open.
        confirm();
        return Support.next(pickup, PaymentSelectionActivity.class);
    }

    /** Pays the amount in cash, confirmed, and returns to the task screen. */
    private void payCash(PaymentSelectionActivity payment, CourierPickupConfirmationActivity pickup, String amount) {
        Support.type(payment, R.id.payEditText, amount);
        tap(payment, "Lunas");
        confirm();
        // Goes back twice, first to the pickup screen and then to the task screen held in the
        // field, so a test can tap task-screen buttons or read the intents that screen started.
        back(payment, pickup);
        back(pickup, task);
    }

    // ---- pickup list ----

    @Test
    public void pickupListConfirmsANewOrder() {
        PickupListActivity list = pickups(home());
        find(row(list, "ORD00015"), "Konfirmasi").performClick();
        confirm();
        // Order 15 moves from status 2, which the GPS-off test shows it keeps while unconfirmed,
        // to 3 once the server has taken the confirmation.
        Support.waitFor(() -> status(15) == 3);
        // Employee 2 is the logged-in courier; the location test reads the same record as the
        // courier.
        assertEquals(2, order(15).get("pickup_employee").getAsInt());
        // The row stays in the list but its Konfirmasi button becomes hidden, and find treats a
        // hidden view as absent.
        Support.waitFor(() -> find(row(list, "ORD00015"), "Konfirmasi") == null);
        assertEquals("Order berhasil dikonfirmasi", ShadowToast.getTextOfLatestToast());
        // Confirming a job switches on location reporting through the sendLocation preference.
        assertTrue(prefs().getBoolean("sendLocation"));
    }

    @Test
    public void confirmingWithTheGpsOffAsksToTurnItOnFirst() {
        gps(false);
        PickupListActivity list = pickups(home());
        find(row(list, "ORD00015"), "Konfirmasi").performClick();
        confirm();
        // Support.dialogText joins the dialog's texts with newlines, so the message is matched as
        // a prefix and the button label that follows is ignored.
        assertTrue(Support.dialogText().startsWith("GPS anda nonaktif, silahkan mengaktifkan GPS\n"));
        // Nothing reaches the server while GPS is off, so the order keeps its unconfirmed status.
        assertEquals(2, status(15));
    }

    // ---- delivery list ----

    @Test
    public void deliveryListSendsAFinishedOrderOut() {
        MainCourierActivity home = home();
        tap(home, "Delivery");
        DeliveryListActivity list = Support.next(home, DeliveryListActivity.class);
        // Support.allText gathers every text in the row, so the status label can be checked
        // wherever it sits in the row.
        assertTrue(Support.allText(row(list, "ORD00016")).contains("Siap Dikirim"));
        find(row(list, "ORD00016"), "Kirim").performClick();
        confirm();
        // Sending order 16 out moves it to status 10 and records courier 2 as its delivery
        // employee.
        Support.waitFor(() -> status(16) == 10);
        assertEquals(2, order(16).get("delivery_employee").getAsInt());
        Support.waitFor(() -> Support.allText(row(list, "ORD00016")).contains("Dalam Perjalanan Pengiriman"));
        assertTrue(prefs().getBoolean("sendLocation"));
    }

    // ---- task screen ----

    @Test
    public void taskScreenPicksUpWithCashOpensTheReceiptAndReachesTheStore() {
        CourierPickupConfirmationActivity pickup = pickupScreen();
        Support.type(pickup, R.id.quantity, "3");
        Support.type(pickup, R.id.pcs, "12");
        Support.type(pickup, R.id.coupon, "1");
        Support.type(pickup, R.id.notes, "Pisahkan putih");
        // Three units at 7,000 make 21,000, and one coupon of 7,000 (the discount_coupon asserted
        // below) brings it down to 14,000.
        shows(pickup, "Rp. 14,000");
        PaymentSelectionActivity payment = save(pickup);
        // Pays 20,000 in cash against the 14,000 total, so the amount paid is more than the price.
        payCash(payment, pickup, "20000");
        Intent print = started(task);
        assertEquals(PrintOrderActivity.class.getName(), print.getComponent().getClassName());
        // The receipt screen gets the order id and the full cash amount handed over, not the
        // price.
        assertEquals(17, print.getIntExtra("id", 0));
        assertEquals(20000.0, print.getDoubleExtra("pay", 0), 0);
        JsonObject o = order(17);
        // Fields are joined with their JSON forms: status 4, price 14000.0, paid, method 1 (cash
        // in this flow) and 20000.0 received.
        assertEquals("4 14000.0 true 1 20000.0", o.get("status") + " " + o.get("price") + " " + o.get("is_paid") + " " + o.get("payment_method") + " " + o.get("paidAmount"));
        JsonObject item = BackendServer.first("items", "order", 17);
        // JsonElement.toString keeps the quotes of a string, which is why the notes appear in
        // quotes while the numbers do not.
        assertEquals("1 3.0 12 1 7000.0 \"Pisahkan putih\"", item.get("service") + " " + item.get("quantity") + " " + item.get("total_pcs") + " "
                + item.get("qty_coupon") + " " + item.get("discount_coupon") + " " + item.get("notes"));
        // After the drop-off at the store the order moves to status 5 and location reporting
        // stops.
        tap(task, "Sampai di Store");
        confirm();
        Support.waitFor(() -> status(17) == 5);
        Support.waitFor(() -> !prefs().getBoolean("sendLocation"));
    }

    @Test
    public void aPickupPaidInPartRecordsWhatWasPaid() {
        CourierPickupConfirmationActivity pickup = pickupScreen();
        PaymentSelectionActivity payment = save(pickup);
        // No quantity is typed here, so the total stays 7,000 and only 5,000 of it is paid.
        payCash(payment, pickup, "5000");
        // A partial payment still moves the order to status 4 and stores exactly the 5,000 that
        // was paid.
        assertEquals("4 5000.0", order(17).get("status") + " " + order(17).get("paidAmount"));
    }

    @Test
    public void pickupPaidByQrIsSavedOnceTheGatewayReportsThePayment() {
        CourierPickupConfirmationActivity pickup = pickupScreen();
        // Two units at 7,000 with no coupon make the 14,000 the QR screen must show.
        Support.type(pickup, R.id.quantity, "2");
        PaymentSelectionActivity payment = save(pickup);
        ((Spinner) payment.findViewById(R.id.methodSpinner)).setSelection(1);
        // Spinner position 1 must show QRIS; the final assertion records it as payment method 2.
        shows(payment, "QRIS");
        tap(payment, "Lunas");
        confirm();
        back(payment, pickup);
        QrPaymentDisplayActivity qr = Support.next(pickup, QrPaymentDisplayActivity.class);
        shows(qr, "Rp. 14,000");
        List<JsonObject> payments = BackendServer.all("payments");
        // The newest payments record is taken to be the one this QR flow just created.
        JsonObject qrPayment = payments.get(payments.size() - 1);
        assertEquals("17 14000.0", qrPayment.get("order") + " " + qrPayment.get("amount"));
        // The payment is marked paid on the server first, then a payment_completed push message is
        // delivered to the messaging service, as it would arrive from the payment gateway.
        CourierEndpoints.qrPaid(qrPayment.get("id").getAsInt());
        Robolectric.setupService(FirebaseCloudMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .setData(Map.of("type", "payment_completed", "data", "{}", "title", "Pembayaran", "body", "Lunas")).build());
        back(qr, pickup);
        // The app reports the paid order only after the push message, so the toast is polled for.
        Support.waitFor(() -> "Order telah berhasil dibayar".equals(ShadowToast.getTextOfLatestToast()));
        // The pickup is saved a second time after payment; this save then starts the receipt on
        // the task screen.
        tap(pickup, "Simpan");
        confirm();
        back(pickup, task);
        assertEquals(PrintOrderActivity.class.getName(), started(task).getComponent().getClassName());
        JsonObject o = order(17);
        assertEquals("4 14000.0 true 2 14000.0", o.get("status") + " " + o.get("price") + " " + o.get("is_paid") + " " + o.get("payment_method") + " " + o.get("paidAmount"));
    }

    @Test
    public void savingAPickupWithoutServicesIsRefused() {
        CourierPickupConfirmationActivity pickup = pickupScreen();
        // Hapus removes the only service on the order, leaving nothing to save.
        tap(pickup, "Hapus");
        tap(pickup, "Simpan");
        assertEquals("Silahkan pilih dahulu services yang dipilih customer\nOke\n", Support.dialogText());
        // The refusal keeps the order at its confirmed status 3 on the server.
        assertEquals(3, status(17));
    }

    @Test
    public void unconfirmedOrderOpensTheTaskScreenToConfirmIt() {
        // Waits until order 15 shows in the pickup list before the unconfirmed-order shortcut is
        // raised.
        shows(pickups(home()), "ORD00015");
        prefs().set("unconfirmedOrder", 15);
        // Utils.unconfirmedOrder reads the stored order id and starts an activity from the
        // application context; that intent is captured and used to build a fresh courier home.
        Utils.INSTANCE.unconfirmedOrder(RuntimeEnvironment.getApplication());
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainCourierActivity home = Robolectric.buildActivity(MainCourierActivity.class, shortcut).setup().get();
        // The home screen built from the shortcut intent forwards straight to the task screen for
        // order 15.
        CourierPickupDetailsActivity task = Support.next(home, CourierPickupDetailsActivity.class);
        tap(task, "Konfirmasi");
        confirm();
        Support.waitFor(task::isFinishing);
        assertEquals("3 2", status(15) + " " + order(15).get("pickup_employee"));
        // A successful confirmation resets the stored unconfirmed order to 0.
        assertEquals(0, prefs().getInt("unconfirmedOrder"));
        assertTrue(prefs().getBoolean("sendLocation"));
    }

    @Test
    public void deliveredOrderIsPaidOnItsDetailsThenItsReceiverIsRecorded() {
        MainCourierActivity home = home();
        tap(home, "Delivery");
        DeliveryListActivity list = Support.next(home, DeliveryListActivity.class);
        row(list, "ORD00018").performClick();
        CourierPickupDetailsActivity task = Support.next(list, CourierPickupDetailsActivity.class);
        tap(task, "Sudah Diterima");
        // Delivery is refused until the order is fully paid.
        assertEquals("Order harus dibayar lunas terlebih dahulu", ShadowToast.getTextOfLatestToast());
        ActivityController<CourierOrderDetailsActivity> details = open(task, CourierOrderDetailsActivity.class);
        // The order line shows quantity 3.0, the service name and 12 pieces.
        shows(details.get(), "3.0X Wash Dry Iron (12 PCS)");
        tap(details.get(), "Belum dibayar, tap untuk membayar");
        PaymentSelectionActivity payment = Support.next(details.get(), PaymentSelectionActivity.class);
        Support.type(payment, R.id.payEditText, "21000");
        tap(payment, "Lunas");
        confirm();
        Support.waitFor(payment::isFinishing);
        // Paying 21,000 in cash marks order 18 as paid with method 1.
        assertEquals("true 1 21000.0", order(18).get("is_paid") + " " + order(18).get("payment_method") + " " + order(18).get("paidAmount"));
        // The details screen is shown again through its controller, so it now reads the paid state
        // from the updated order.
        shows(again(details), "Lunas");
        tap(task, "Sudah Diterima");
        confirm();
        // Confirming without a receiver name brings up a dialog that asks for one.
        assertEquals("Mohon masukan nama penerima\nOke\n", Support.dialogText());
        tap(task, "Sudah Diterima");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("Budi");
        confirm();
        Support.waitFor(task::isFinishing);
        // Order 18 reaches status 11 and its receiver name is stored; the name is shown quoted
        // because of JsonElement.toString.
        assertEquals("11 \"Budi\"", status(18) + " " + order(18).get("received_by"));
    }

    // ---- location while on duty ----

    @Test
    public void onDutyTheLocationIsSentForTheCustomerAndCounted() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.2088);
        here.setLongitude(106.8456);
        here.setTime(System.currentTimeMillis());
        // A location fix is simulated before login, so it is already there when reporting starts.
        shadowOf(locations()).simulateLocation(here);
        MainCourierActivity home = home();
        PickupListActivity list = pickups(home);
        find(row(list, "ORD00015"), "Konfirmasi").performClick();
        confirm();
        Support.waitFor(() -> prefs().getBoolean("sendLocation"));
        // The report counter starts at 0 when reporting is switched on.
        assertEquals(0, prefs().getInt("sendLocationCount"));
        // Advances the main looper's fake clock by ten seconds, so the scheduled location report
        // runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Support.waitFor(() -> prefs().getInt("sendLocationCount") > 0);
        JsonObject courier = BackendServer.find("employees", 2);
        // The courier's record holds exactly the simulated coordinates.
        assertEquals("-6.2088 106.8456", courier.get("lat") + " " + courier.get("long"));
        // Checks only that the update time is above a fixed lower bound, so it was set when the
        // report was sent.
        assertTrue(courier.get("last_update_time").getAsLong() > 1700000000);
        // Tapping the logo shows a toast with the number of reports sent.
        home.logoOnClick(home.getWindow().getDecorView());
        assertEquals("Aktif melapor lokasi (" + prefs().getInt("sendLocationCount") + ")", ShadowToast.getTextOfLatestToast());
    }
}
