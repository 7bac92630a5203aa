/*
 * Drives the customer side of the app end to end under Robolectric. Each test logs in through the
 * splash and login screens, moves between screens by tapping visible labels, and then checks both
 * the screen text and the records held by BackendServer. Tests act for a courier or for time
 * passing by changing those records directly while holding the BackendServer.data lock. Helpers
 * give each test a known starting screen: logging in, opening an order by its code, and placing a
 * saved cart as a new order. Polling screens have their timers cancelled once a test no longer
 * needs them.
 */
package mobile.saku.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static mobile.saku.laundry.IotAndKioskJobsTest.clickRow;
import static mobile.saku.laundry.Support.find;
import static mobile.saku.laundry.Support.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import mobile.saku.laundry.activities.SplashScreenActivity;
import mobile.saku.laundry.activities.auth.ChangePasswordActivity;
import mobile.saku.laundry.activities.auth.LoginActivity;
import mobile.saku.laundry.activities.customers.ContactUsActivity;
import mobile.saku.laundry.activities.customers.CouponListActivity;
import mobile.saku.laundry.activities.customers.EditProfileActivity;
import mobile.saku.laundry.activities.customers.MapPickerActivity;
import mobile.saku.laundry.activities.customers.QrCodeDisplayActivity;
import mobile.saku.laundry.activities.customers.UserSettingsActivity;
import mobile.saku.laundry.activities.customers.orders.AddAddressActivity;
import mobile.saku.laundry.activities.customers.orders.ComplaintActivity;
import mobile.saku.laundry.activities.customers.orders.CourierTrackerLocationActivity;
import mobile.saku.laundry.activities.customers.orders.OrderDetailsActivity;
import mobile.saku.laundry.activities.customers.orders.OrderIndexActivity;
import mobile.saku.laundry.activities.customers.orders.OrderLogActivity;
import mobile.saku.laundry.activities.customers.orders.OrderPreviewActivity;
import mobile.saku.laundry.activities.customers.orders.OrderReviewActivity;
import mobile.saku.laundry.activities.customers.orders.PendingOrderActivity;
import mobile.saku.laundry.activities.customers.orders.PopUpCompletedActivity;
import mobile.saku.laundry.activities.customers.orders.RequestConfirmActivity;
import mobile.saku.laundry.activities.customers.orders.UnconfirmOrderActivity;
import mobile.saku.laundry.activities.customers.services.ServiceSelectionActivityCust;
import mobile.saku.laundry.activities.menu.MainCustomerActivity;
import mobile.saku.laundry.activities.staff.orders.FilterOrderActivity;
import mobile.saku.laundry.core.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The customer's home, orders, pickup ordering, courier tracking, coupons and settings. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test. Later tests change shared records and count orders, so each one
        // needs the same starting state.
        Support.reset();
        // Grants fine location before any screen opens, so the map picker and courier tracker
        // already hold the permission when they run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Logs in as the seeded customer. The splash screen must lead to LoginActivity; the
     * credentials are typed, "Masuk" is tapped, and the MainCustomerActivity that login starts is
     * returned. Every test in this class starts here, so changing the login labels or ids breaks
     * all of them.
     */
    private static MainCustomerActivity home() {
        LoginActivity login = Support.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class);
        Support.type(login, R.id.username, "customer");
        Support.type(login, R.id.password, "customer123");
        Support.click(login, "Masuk");
        return Support.next(login, MainCustomerActivity.class);
    }

    /**
     * Calls Support.dialogText first, as the other dialog helpers do. It then taps the clickable
     * view around the label inside the latest dialog's window. Used for the "Ya" confirmations of
     * cancel and logout.
     */
    private static void tapInDialog(String text) {
        Support.dialogText();
        clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** Opens the order list from home and taps the order with this code. */
    private static OrderDetailsActivity openOrder(MainCustomerActivity home, String code) {
        Support.click(home, "Order");
        OrderIndexActivity index = Support.next(home, OrderIndexActivity.class);
        // The list fills asynchronously, so the wait for the code must come before clickRow.
        // clickRow climbs from the matching text to the nearest ancestor with a click listener.
        Support.waitFor(() -> text(index).contains(code));
        clickRow(index.getWindow().getDecorView(), code);
        // For some orders the details screen opens a further screen itself (pending, tracker or
        // completed pop-up), and callers pick it up with Support.next.
        return Support.next(index, OrderDetailsActivity.class);
    }

    /**
     * Looks up an order by id in the backend's "orders" collection. Tests use it after app actions
     * to read the status, rating and review the app wrote.
     */
    private static JsonObject order(int id) {
        return BackendServer.find("orders", id);
    }

    /**
     * Tests take the size of this list before and after placing an order to locate the new one.
     */
    private static List<JsonObject> orders() {
        return BackendServer.all("orders");
    }

    /** The order the app placed: the stand-in adds it last. */
    private static JsonObject placed(int before) {
        // Waits until exactly one order has been added since before was counted, then returns the
        // element at index before. For example, with 3 orders beforehand it waits for size 4 and
        // returns index 3. If two orders were added, the equality would not hold.
        Support.waitFor(() -> orders().size() == before + 1);
        return orders().get(before);
    }

    /** Places a pickup of 2 x service 1 (8 pcs) from the preview, as AddAddress opens it with the cart saved. */
    private static OrderPreviewActivity placeOrder(MainCustomerActivity home) {
        // Builds the same cart that the UI path in orderAPickupUntilACourierConfirmsIt produces:
        // service 1, quantity 2, 8 pcs. It is saved through Preferences before the preview screen
        // is built from the intent.
        JsonObject product = new JsonObject();
        product.addProperty("service", 1);
        product.addProperty("quantity", 2);
        product.addProperty("pcs", 8);
        ArrayList<JsonObject> cart = new ArrayList<>();
        cart.add(product);
        new Preferences(home).saveProducts(cart);
        // The count is taken before the preview is built so that placed(before) can find the new
        // order.
        int before = orders().size();
        // The defaultAddress extra supplies the address that the map and address screens fill in
        // on the full UI path.
        Intent intent = new Intent(home, OrderPreviewActivity.class).putExtra("defaultAddress", "Jl. Kenanga 5");
        OrderPreviewActivity preview = Robolectric.buildActivity(OrderPreviewActivity.class, intent).setup().get();
        Support.click(preview, "Pesan Pickup");
        // Blocks until the order reaches the backend. Callers use the returned preview to reach
        // the RequestConfirmActivity it starts.
        placed(before);
        return preview;
    }

    @Test
    public void homeShowsTheBannerCarousel() {
        MainCustomerActivity home = home();
        // Waits for the banner layout to become visible before counting pages. The pager must then
        // hold one page for each backend banner.
        Support.waitFor(() -> home.findViewById(R.id.bannerLayout).getVisibility() == View.VISIBLE);
        ViewPager pager = home.findViewById(R.id.viewPager);
        assertEquals(BackendServer.all("banners").size(), pager.getAdapter().getCount());
    }

    @Test
    public void orderListSearchDetailsWithProgressAndLog() {
        MainCustomerActivity home = home();
        Support.click(home, "Order");
        OrderIndexActivity index = Support.next(home, OrderIndexActivity.class);
        RecyclerView list = index.findViewById(R.id.recyclerView);
        // Waits until the list holds every order whose user is 1, the id of the logged-in customer
        // in this data.
        Support.waitFor(() -> list.getAdapter().getItemCount() == BackendServer.where("orders", "user", 1).size());
        // The lowercase partial query "d00001" must still match ORD00001. The search is therefore
        // expected to ignore case and match substrings. Waiting for ORD00003 to disappear confirms
        // the filter has run.
        Support.type(index, R.id.searchEditText, "d00001");
        Support.waitFor(() -> !text(index).contains("ORD00003"));
        clickRow(index.getWindow().getDecorView(), "ORD00001");

        OrderDetailsActivity details = Support.next(index, OrderDetailsActivity.class);
        Support.waitFor(() -> text(details, R.id.codeTextView).equals("ORD00001"));
        // Prices show with the "Rp. " prefix and comma thousands separators.
        assertEquals("Rp. 21,000", text(details, R.id.totalPriceTextView));
        assertEquals("Diantar Kurir", text(details, R.id.typeTextView));
        // Each product line in the collected text shows the name, the quantity with one decimal
        // place, and the pieces, each on its own line.
        assertTrue(text(details), text(details).contains("Wash Dry Iron\n3.0x\n12 pcs"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.deliveryLayout).getVisibility());

        Support.click(details, "Riwayat");
        OrderLogActivity log = Support.next(details, OrderLogActivity.class);
        Support.waitFor(() -> text(log, R.id.logTextView).contains("Order dicuci dibuat oleh Staff Manager \nMesin : Washer 1"));
        assertEquals(3, BackendServer.where("orderLogs", "orderId", 1).size());
    }

    @Test
    public void filterKeepsTheChosenStatusWithinTheDatesUpToToday() {
        // Moves every order's created time to one minute ago, in seconds rather than milliseconds,
        // while holding the data lock. The date range that ends today then covers all of them, and
        // only the status choice filters.
        synchronized (BackendServer.data) {
            for (JsonObject o : orders()) o.addProperty("created", System.currentTimeMillis() / 1000 - 60);
        }
        MainCustomerActivity home = home();
        Support.click(home, "Order");
        OrderIndexActivity index = Support.next(home, OrderIndexActivity.class);
        Support.waitFor(() -> text(index).contains("ORD00003"));
        Support.click(index, "Filter");
        // Spinner position 12 picks a status by position. The assertions below expect ORD00001
        // kept and ORD00002 and ORD00003 dropped.
        FilterOrderActivity filter = Support.next(index, FilterOrderActivity.class);
        ((Spinner) filter.findViewById(R.id.statusSpinner)).setSelection(12);
        Support.click(filter, "Kirim");
        // Passes the filter's result code and intent back to the index screen through its shadow,
        // as the platform would when returning to it.
        shadowOf(index).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        Support.waitFor(() -> !text(index).contains("ORD00003"));
        assertTrue(text(index).contains("ORD00001"));
        assertFalse(text(index).contains("ORD00002"));
        // The filter indicator must be visible while a filter is applied.
        assertEquals(View.VISIBLE, index.findViewById(R.id.filterIndicatorIcon).getVisibility());
    }

    @Test
    public void orderAPickupUntilACourierConfirmsIt() {
        MainCustomerActivity home = home();
        Support.click(home, "Pick Up");
        OrderPreviewActivity preview = Support.next(home, OrderPreviewActivity.class);
        Support.click(preview, "Pilih Layanan");
        ServiceSelectionActivityCust services = Support.next(preview, ServiceSelectionActivityCust.class);
        Support.waitFor(() -> text(services).contains("Wash Dry Iron"));
        RecyclerView rows = services.findViewById(R.id.recyclerView);
        // Only the attached children of the recycler view are scanned, so the "Wash Dry Iron" row
        // must be laid out. If no row is found, row stays null and the next click fails.
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (find(rows.getChildAt(i), "Wash Dry Iron") != null) row = rows.getChildAt(i);
        // Two taps on the plus area set the quantity to 2, and pcs is typed as 8. The cart line
        // should then read Rp. 14,000, which is 7,000 for each of the 2, the same unit price as
        // ORD00001's 3.0x for Rp. 21,000.
        row.findViewById(R.id.plus_area).performClick();
        row.findViewById(R.id.plus_area).performClick();
        ((TextView) row.findViewById(R.id.pcs)).setText("8");
        clickRow(services.getWindow().getDecorView(), "Lanjut");

        OrderPreviewActivity cart = Support.next(services, OrderPreviewActivity.class);
        assertEquals("2x Wash Dry Iron (8 pcs) Rp. 14,000\n", text(cart, R.id.productsTextView));
        Support.click(cart, "Pilih Lokasi");
        MapPickerActivity map = Support.next(cart, MapPickerActivity.class);
        // The condition is already true, so this only gives the map picker one pass through
        // Support.waitFor before its button is tapped.
        Support.waitFor(() -> true);
        Support.click(map, "Gunakan lokasi ini");
        AddAddressActivity address = Support.next(map, AddAddressActivity.class);
        Support.type(address, R.id.address, "Jl. Kenanga 5");
        Support.click(address, "Simpan Alamat");
        OrderPreviewActivity ready = Support.next(address, OrderPreviewActivity.class);
        assertEquals("Jl. Kenanga 5", text(ready, R.id.addressTextView));
        int before = orders().size();
        Support.click(ready, "Pesan Pickup");

        JsonObject placed = placed(before);
        assertEquals(2, placed.get("status").getAsInt());
        assertEquals(14000, placed.get("price").getAsInt());
        assertEquals(-6.2412, placed.get("lat").getAsDouble(), 0.001);
        // The item is linked to the new order by its id, and its total_pcs must carry the 8 typed
        // in the service list.
        JsonObject item = BackendServer.first("items", "order", placed.get("id"));
        assertEquals(8, item.get("total_pcs").getAsInt());
        synchronized (BackendServer.data) { // the courier confirms it
            placed.addProperty("status", 3);
            placed.addProperty("pickup_employee", 2);
        }
        // The waiting screen polls the order. Once it sees the courier's change, it opens home
        // with the order's id in the orderID extra, which is checked below.
        RequestConfirmActivity waiting = Support.next(ready, RequestConfirmActivity.class);
        MainCustomerActivity back = Support.next(waiting, MainCustomerActivity.class);
        assertEquals(placed.get("id").getAsInt(), back.getIntent().getIntExtra("orderID", 0));
    }

    @Test
    public void anUnconfirmedOrderIsOfferedAgainOrCanceled() {
        MainCustomerActivity home = home();
        OrderPreviewActivity preview = placeOrder(home);
        // placeOrder leaves the new order last in the list.
        JsonObject placed = orders().get(orders().size() - 1);
        RequestConfirmActivity waiting = Support.next(preview, RequestConfirmActivity.class);
        // Waits for the first poll so the timer is running before the attempt count is forced.
        Support.waitFor(() -> waiting.getTotalAttempt() == 1);
        waiting.setTotalAttempt(12); // the 13th poll, a minute later
        // Calling checkStatus directly runs that poll now. With the count at 12 and the order
        // unchanged, the screen gives up and opens UnconfirmOrderActivity.
        waiting.checkStatus();
        UnconfirmOrderActivity unconfirmed = Support.next(waiting, UnconfirmOrderActivity.class);
        clickRow(unconfirmed.getWindow().getDecorView(), "Coba Lagi");
        Support.waitFor(unconfirmed::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(unconfirmed).getResultCode());
        // Retrying adds a log row for the order with notes "Retry". Reading index 1 assumes the
        // order already had one log row from being placed.
        assertEquals("Retry", BackendServer.where("orderLogs", "orderId", placed.get("id")).get(1).get("notes").getAsString());
        // Handing RESULT_OK back to the waiting screen makes it start polling again from attempt
        // 1.
        shadowOf(waiting).receiveResult(unconfirmed.getIntent(), Activity.RESULT_OK, null);
        Support.waitFor(() -> waiting.getTotalAttempt() == 1); // polling again
        // Stops the restarted timer so it does not keep polling for the rest of the test.
        waiting.getTimer().cancel();

        // The first UnconfirmOrderActivity has finished, so a fresh one is built from the same
        // intent to take the cancel path.
        UnconfirmOrderActivity again = Robolectric.buildActivity(UnconfirmOrderActivity.class, unconfirmed.getIntent()).setup().get();
        clickRow(again.getWindow().getDecorView(), "Batalkan Order");
        tapInDialog("Ya");
        Support.next(again, MainCustomerActivity.class);
        // Canceling stores status 13 on the order.
        assertEquals(13, placed.get("status").getAsInt());
    }

    @Test
    public void aPendingOrderWaitsForItsCourierOrIsCanceled() {
        MainCustomerActivity home = home();
        // The waiting screen's timer is stopped at once. This test drives the status through the
        // details and pending screens instead.
        Support.next(placeOrder(home), RequestConfirmActivity.class).getTimer().cancel();
        JsonObject placed = orders().get(orders().size() - 1);
        OrderDetailsActivity details = openOrder(home, placed.get("code").getAsString());
        // Opening an order in this state leads straight from the details screen to
        // PendingOrderActivity.
        PendingOrderActivity pending = Support.next(details, PendingOrderActivity.class);
        assertEquals("KODE ORDER: " + placed.get("code").getAsString(), text(pending, R.id.codeTextView));
        synchronized (BackendServer.data) {
            placed.addProperty("status", 3);
        }
        pending.checkStatus(); // the next poll
        Support.waitFor(pending::isFinishing);
        // The pending screen closes with RESULT_OK once the order has moved on.
        assertEquals(Activity.RESULT_OK, shadowOf(pending).getResultCode());

        // Sets the status back so a second pending screen, built from the same intent, can take
        // the cancel path.
        synchronized (BackendServer.data) {
            placed.addProperty("status", 2);
        }
        PendingOrderActivity again = Robolectric.buildActivity(PendingOrderActivity.class, pending.getIntent()).setup().get();
        Support.click(again, "Batalkan");
        tapInDialog("Ya");
        Support.waitFor(again::isFinishing);
        assertEquals(13, placed.get("status").getAsInt());
        // Canceling from the pending screen sets status 13 and ends with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void aPendingOrderLeftAndReturnedToStillSeesItsConfirmation() {
        MainCustomerActivity home = home();
        Support.next(placeOrder(home), RequestConfirmActivity.class).getTimer().cancel();
        JsonObject placed = orders().get(orders().size() - 1);
        OrderDetailsActivity details = openOrder(home, placed.get("code").getAsString());
        // A one-element array lets the lambda keep the intent it captures while polling.
        Intent[] started = new Intent[1];
        Support.waitFor(() -> (started[0] = shadowOf(details).getNextStartedActivity()) != null);
        // The pending screen is set up and then paused, and the status changes while it is paused.
        // On resume it must check again and finish, so a confirmation that arrived while the user
        // was away is still seen.
        ActivityController<PendingOrderActivity> pending = Robolectric.buildActivity(PendingOrderActivity.class, started[0]).setup().pause();
        synchronized (BackendServer.data) {
            placed.addProperty("status", 3);
        }
        pending.resume();
        Support.waitFor(pending.get()::isFinishing);
    }

    @Test
    public void noPickupBeyondTheStoresRadius() {
        // Setting store 1's pickup radius to 3 places the map picker's reported location outside
        // the radius.
        synchronized (BackendServer.data) {
            BackendServer.find("stores", 1).addProperty("radius_pickup", 3);
        }
        MainCustomerActivity home = home();
        Support.click(home, "Pick Up");
        OrderPreviewActivity preview = Support.next(home, OrderPreviewActivity.class);
        Support.click(preview, "Pilih Lokasi");
        MapPickerActivity map = Support.next(preview, MapPickerActivity.class);
        Support.waitFor(() -> true);
        Support.click(map, "Gunakan lokasi ini");
        assertEquals("Maaf hanya melayani pickup dengan maksimum radius 3 km dari store", ShadowToast.getTextOfLatestToast());
        // No activity is started, so the address screen is never reached.
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void trackTheCourierAcceptTheDeliveryAndReviewIt() {
        synchronized (BackendServer.data) { // where the courier's phone last sent its location
            BackendServer.find("employees", 2).addProperty("lat", -6.2051);
            BackendServer.find("employees", 2).addProperty("long", 106.8123);
        }
        MainCustomerActivity home = home();
        OrderDetailsActivity confirmed = openOrder(home, "ORD00002");
        CourierTrackerLocationActivity tracker = Support.next(confirmed, CourierTrackerLocationActivity.class);
        // "Kurir (1)" and the coordinates match what was written into employee 2. This shows the
        // tracker reads the courier's stored location.
        Support.waitFor(() -> text(tracker, R.id.kurirTextView).startsWith("Kurir (1)\nData: -6.2051, 106.8123"));
        // Stops the tracker's timer before the test moves on to another order.
        tracker.getTimer().cancel();
        assertEquals("Courier One", text(tracker, R.id.employeeNameTextView));

        OrderDetailsActivity delivered = openOrder(home, "ORD00003");
        // ORD00003 opens the completed pop-up. Accepting it with "Ya, Sesuai" stores status 12 and
        // opens the review screen.
        PopUpCompletedActivity popUp = Support.next(delivered, PopUpCompletedActivity.class);
        Support.click(popUp, "Ya, Sesuai");
        OrderReviewActivity review = Support.next(popUp, OrderReviewActivity.class);
        assertEquals(12, order(3).get("status").getAsInt());
        ((RatingBar) review.findViewById(R.id.rating)).setRating(2);
        // A rating with an empty review is refused with a dialog. The review text must be typed
        // before "Kirim" goes through.
        Support.click(review, "Kirim");
        assertEquals("Please enter review for us\nOke\n", Support.dialogText());
        Support.type(review, R.id.review, "Kurang rapi");
        Support.click(review, "Kirim");
        Support.next(review, MainCustomerActivity.class);
        assertEquals(2, order(3).get("rating").getAsInt());
        assertEquals("Kurang rapi", order(3).get("review").getAsString());
    }

    @Test
    public void aComplaintNeedsItsText() {
        MainCustomerActivity home = home();
        PopUpCompletedActivity popUp = Support.next(openOrder(home, "ORD00003"), PopUpCompletedActivity.class);
        Support.click(popUp, "Komplain");
        ComplaintActivity complaint = Support.next(popUp, ComplaintActivity.class);
        Support.click(complaint, "Kirim Keluhan");
        // An empty complaint raises this dialog, and nothing is stored until text is typed.
        assertEquals("Harap isi keluhan Anda.\nOke\n", Support.dialogText());
        Support.type(complaint, R.id.complaint, "Ada kaos yang hilang");
        Support.click(complaint, "Kirim Keluhan");
        Support.waitFor(complaint::isFinishing);
        // Sending the complaint stores status 14 together with the complaint text.
        assertEquals(14, order(3).get("status").getAsInt());
        assertEquals("Ada kaos yang hilang", order(3).get("complaint").getAsString());
    }

    @Test
    public void couponsShowWhatIsLeft() {
        MainCustomerActivity home = home();
        Support.click(home, "Kupon");
        CouponListActivity coupons = Support.next(home, CouponListActivity.class);
        // The coupon row shows the remaining count out of the total. Here 7 of 10, where 7 is the
        // backend's remaining value for user 1's coupon.
        Support.waitFor(() -> text(coupons).contains("Wash Dry Iron\nTersisa 7 dari total 10"));
        assertEquals(7, BackendServer.first("userCoupons", "user", 1).get("remaining").getAsInt());
    }

    @Test
    public void settingsQrProfileContactPasswordAndLogout() throws Exception {
        MainCustomerActivity home = home();
        home.findViewById(R.id.settingsIcon).performClick();
        UserSettingsActivity settings = Support.next(home, UserSettingsActivity.class);
        // The settings screen lists the user's name, email and phone, each on its own line.
        assertTrue(text(settings).contains("Customer One\ncustomer@example.com\n081200000001\n"));

        settings.findViewById(R.id.qrCode).performClick();
        QrCodeDisplayActivity qr = Support.next(settings, QrCodeDisplayActivity.class);
        // Reads the pixels back from the displayed bitmap and decodes them with ZXing. This checks
        // the encoded content rather than only that an image is shown.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String value = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded value must be "SAKU", three digits, "00001", then three more digits.
        assertTrue(value, value.matches("SAKU\\d{3}00001\\d{3}"));

        Support.click(settings, "Ubah Profil");
        EditProfileActivity edit = Support.next(settings, EditProfileActivity.class);
        Support.type(edit, R.id.name, "Customer Satu");
        Support.click(edit, "Simpan");
        Support.waitFor(edit::isFinishing);
        // Handing the edit screen's result back makes the settings screen show the new name.
        shadowOf(settings).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertEquals("Customer Satu", text(settings, R.id.name));
        assertEquals("Customer Satu", BackendServer.find("users", 1).get("name").getAsString());

        Support.click(settings, "Hubungi Kami");
        ContactUsActivity contact = Support.next(settings, ContactUsActivity.class);
        assertTrue(text(contact).contains("Laundry Central\nJl. Merdeka 1, Jakarta\n0215550100"));

        // Reuses the shared change-password flow, after which the backend must hold the new
        // password.
        ChangePasswordActivity password = AccountJobsTest.changePassword(settings, "customer123", "rahasia456");
        Support.waitFor(password::isFinishing);
        assertEquals("rahasia456", BackendServer.find("users", 1).get("password").getAsString());

        Support.click(settings, "Keluar");
        tapInDialog("Ya");
        Support.next(settings, LoginActivity.class);
        // Logging out must leave the backend with no sessions at all.
        assertTrue(BackendServer.sessions.isEmpty());
    }
}
