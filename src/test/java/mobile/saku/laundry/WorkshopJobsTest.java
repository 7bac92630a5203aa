/*
 * Exercises transfers of orders between the store and its workshops end to end, with the staff and
 * workshop accounts logging in and driving the screens. Most helpers come from
 * CostBypassReportJobsTest: post calls the backend as a given user, data reads the rows the
 * backend stored, and tap, next, back, shows and again move through screens and reload them. Each
 * test seeds orders and transfers through the API, opens the transfer list from a home screen, and
 * checks both the screen text and the backend rows. Transfer codes follow creation order from
 * TRF-0001, which the tests rely on. The 2000dp-tall screen keeps more rows laid out, because
 * views are found by their shown text.
 */
package mobile.saku.laundry;

import static mobile.saku.laundry.CostBypassReportJobsTest.again;
import static mobile.saku.laundry.CostBypassReportJobsTest.back;
import static mobile.saku.laundry.CostBypassReportJobsTest.confirm;
import static mobile.saku.laundry.CostBypassReportJobsTest.data;
import static mobile.saku.laundry.CostBypassReportJobsTest.login;
import static mobile.saku.laundry.CostBypassReportJobsTest.next;
import static mobile.saku.laundry.CostBypassReportJobsTest.open;
import static mobile.saku.laundry.CostBypassReportJobsTest.pickDate;
import static mobile.saku.laundry.CostBypassReportJobsTest.post;
import static mobile.saku.laundry.CostBypassReportJobsTest.shows;
import static mobile.saku.laundry.CostBypassReportJobsTest.tap;
import static mobile.saku.laundry.Support.text;
import static mobile.saku.laundry.CostBypassReportJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Calendar;

import com.google.gson.JsonObject;

import backend.BackendServer;
import backend.OrderEndpoints;
import mobile.saku.laundry.activities.menu.MainStaffActivity;
import mobile.saku.laundry.activities.menu.MainWorkshopActivity;
import mobile.saku.laundry.activities.staff.OrderSelectionActivity;
import mobile.saku.laundry.activities.staff.WorkshopSelectionActivity;
import mobile.saku.laundry.activities.workshops.CreateWorkshopTransactionActivity;
import mobile.saku.laundry.activities.workshops.FilterWorkshopActivity;
import mobile.saku.laundry.activities.workshops.WorkshopLogActivity;
import mobile.saku.laundry.activities.workshops.WorkshopTransactionDetailsActivity;
import mobile.saku.laundry.activities.workshops.WorkshopTransactionListActivity;
import mobile.saku.laundry.models.WorkshopItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Store <-> workshop transfers, from the store's home and the workshop's home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h2000dp")
public class WorkshopJobsTest {

    @Before
    public void setUp() throws Exception {
        Support.reset();
        // reset clears the preferences, so lastSyncPopup must be set after it or the value would
        // be erased.
        StaffOrderJobsTest.prefs().set("lastSyncPopup", System.currentTimeMillis());
    }

    /** The store takes a Bed Cover (a per-piece service) order for Budi. */
    private static JsonObject order() throws Exception {
        // Posted as staff with one item of service 2 and quantity 1, which the create screen later
        // shows as "1.0x Bed Cover". Only the inner order object, with its id and code, is
        // returned.
        return post("staff", "orders/add/", "{order: {store: 1, user: 8, is_manual_order: true, is_paid: true, payment_method: 1,"
                + " paid_amount: 25000}, items: [{service: 2, quantity: 1}]}").getAsJsonObject("order");
    }

    /** The store sends a new order to the workshop. */
    private static int transfer(int workshop) throws Exception {
        // Each call creates a fresh order and a transfer that holds only that order, sent to the
        // given workshop setting id, and returns the transfer's id.
        return post("staff", "workshops/add/", "{data: {setting: " + workshop + ", notes: ''}, items: [{order: " + order().get("id") + "}]}").get("id").getAsInt();
    }

    private static ActivityController<WorkshopTransactionListActivity> storeList() {
        MainStaffActivity home = login("staff");
        tap(home, "Transfer");
        // open returns a controller rather than the activity, so a test can reload the list with
        // again after changes.
        return open(home, WorkshopTransactionListActivity.class);
    }

    private static ActivityController<WorkshopTransactionListActivity> workshopList() {
        // The workshop account lands on MainWorkshopActivity, so login is told which class to
        // expect.
        MainWorkshopActivity home = login("workshop", MainWorkshopActivity.class);
        tap(home, "Transfer");
        return open(home, WorkshopTransactionListActivity.class);
    }

    private static WorkshopTransactionDetailsActivity details(WorkshopTransactionListActivity list, String code) {
        tap(list, code);
        // Tapping the row that shows the transfer code opens its details; next fails if the list
        // starts any other screen.
        return next(list, WorkshopTransactionDetailsActivity.class);
    }

    @Test
    public void storeSendsOrdersToAWorkshop() throws Exception {
        // The order is created before the list opens, so it is already offered on the order
        // selection screen.
        String code = order().get("code").getAsString();
        ActivityController<WorkshopTransactionListActivity> list = storeList();
        tap(list.get(), "Tambah");
        CreateWorkshopTransactionActivity create = next(list.get(), CreateWorkshopTransactionActivity.class);
        tap(create, "Tambah Order");
        OrderSelectionActivity orders = next(create, OrderSelectionActivity.class);
        tap(orders, code);
        // back returns from the picker to the create screen, which then lists the picked order's
        // item.
        back(orders, create);
        shows(create, "1.0x Bed Cover");
        tap(create, "Pilih workshop");
        WorkshopSelectionActivity workshops = next(create, WorkshopSelectionActivity.class);
        tap(workshops, "Workshop Central");
        back(workshops, create);
        Support.type(create, R.id.notesEditText, "Stains on the cover");
        tap(create, "Simpan");
        confirm();
        toast("Transfer Item berhasil dibuat");
        JsonObject transfer = data("workshopTransfers").get(0);
        // The fields are joined so that one assertion checks setting 1, status 1 and the notes.
        // setting and status print through JsonElement.toString, while the notes use getAsString
        // so they carry no quotes.
        assertEquals("1 1 Stains on the cover", transfer.get("setting") + " " + transfer.get("status") + " " + transfer.get("notes").getAsString());
        // The stored item refers to its order by id, so looking that order up confirms it is the
        // one picked by code.
        assertEquals(code, BackendServer.get("orders", data("workshopItems").get(0).get("order")).get("code").getAsString());
        // again reloads the list so the new transfer appears with its destination.
        shows(again(list), "To: Workshop Central");
        // The code and status are consecutive TextViews, so allText places them on adjacent lines.
        assertTrue(text(list.get()).contains("TRF-0001\nNEW"));
    }

    @Test
    public void workshopPicksUpReceivesAndDeliversThenTheStoreReceives() throws Exception {
        transfer(1);
        ActivityController<WorkshopTransactionListActivity> list = workshopList();
        shows(list.get(), "From: Laundry Central");
        WorkshopTransactionDetailsActivity details = details(list.get(), "TRF-0001");
        tap(details, "PICKUP");
        shows(details, "Pickup by Workshop One");
        tap(details, "RECEIVED");
        // The action button turns gone once the received step is applied, which signals that the
        // reply has arrived.
        Support.waitFor(() -> details.findViewById(R.id.actionButton).getVisibility() == View.GONE);
        assertTrue(text(details).contains("On Progress"));

        // Changes the order's status on the backend directly, outside the app. After the list
        // reloads, the local WorkshopItem 1 is expected to reach status 3 before the details open.
        OrderEndpoints.setStatus(BackendServer.get("orders", data("workshopItems").get(0).get("order")), 9, null, null);
        again(list);
        // The reloaded list stores items from a background reply, so the test waits on the stored
        // item rather than on the screen.
        Support.waitFor(() -> Integer.valueOf(3).equals(WorkshopItem.Companion.get(1).getStatus()));
        WorkshopTransactionDetailsActivity finished = details(list.get(), "TRF-0001");
        shows(finished, "DELIVERY");
        tap(finished, "Kirim");
        shows(finished, "Deliver by Workshop One");
        // Status 4 is the backend value this test expects once the workshop taps Kirim.
        assertEquals(4, data("workshopTransfers").get(0).get("status").getAsInt());

        // Logging in as staff replaces the workshop session; the store then opens the same
        // transfer and completes it with Terima.
        WorkshopTransactionDetailsActivity store = details(storeList().get(), "TRF-0001");
        tap(store, "Terima");
        shows(store, "Selesai - Staff Manager");
        assertEquals("COMPLETED", ((android.widget.TextView) store.findViewById(R.id.statusTextView)).getText().toString());
        tap(store, "Riwayat");
        WorkshopLogActivity logs = next(store, WorkshopLogActivity.class);
        shows(logs, "Completed oleh Staff Manager");
        // The regex removes every log line ending in a comma and an HH:MM time, along with its
        // newline. The remaining lines are trimmed and joined with commas, so the five steps
        // compare in order and do not depend on when the test runs.
        assertEquals("New oleh Staff Manager,Pickup oleh Workshop One,Received oleh Workshop One,Delivery oleh Workshop One,Completed oleh Staff Manager",
                ((android.widget.TextView) logs.findViewById(R.id.logTextView)).getText().toString().replaceAll("[^\\n]*, \\d\\d:\\d\\d\\n", "").trim().replaceAll("\\n+", ","));
    }

    @Test
    public void storeFiltersTransfersByWorkshop() throws Exception {
        transfer(1);
        // Two transfers, to settings 1 and 2, get codes TRF-0001 and TRF-0002; only the second
        // should remain under the workshop filter.
        transfer(2);
        WorkshopTransactionListActivity list = storeList().get();
        // Waiting until TRF-0002 shows ensures both rows have loaded, so the later disappearance
        // of TRF-0001 comes from the filter.
        shows(list, "TRF-0002");
        tap(list, "Filter");
        FilterWorkshopActivity filter = next(list, FilterWorkshopActivity.class);
        filter.findViewById(R.id.toTextView).performClick();
        WorkshopSelectionActivity workshops = next(filter, WorkshopSelectionActivity.class);
        tap(workshops, "Workshop Bekasi");
        back(workshops, filter);
        assertEquals("Workshop Bekasi", ((android.widget.TextView) filter.findViewById(R.id.toTextView)).getText().toString());
        // Ending the range tomorrow keeps today's transfers inside it whatever the time of day.
        // Calendar's month field is passed to pickDate unchanged.
        filter.findViewById(R.id.endDateTextView).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        pickDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        tap(filter, "Terapkan");
        back(filter, list);
        // The list reloads after the filter is applied; waiting for TRF-0001 to vanish avoids
        // asserting on the old rows.
        Support.waitFor(() -> !text(list).contains("TRF-0001"));
        assertTrue(text(list).contains("TRF-0002"));
        // The indicator icon shows that a filter is active.
        assertEquals(View.VISIBLE, list.findViewById(R.id.filterIndicatorIcon).getVisibility());
    }

    @Test
    public void theWorkshopsFilterOffersNoWorkshop() {
        WorkshopTransactionListActivity list = workshopList().get();
        tap(list, "Filter");
        FilterWorkshopActivity filter = next(list, FilterWorkshopActivity.class);
        // For the workshop account, the whole workshop chooser is gone rather than merely empty.
        assertEquals(View.GONE, filter.findViewById(R.id.workshopLayout).getVisibility());
    }

    /** A new transfer can be cancelled; one the workshop picked up meanwhile is refused with the stand-in's message. */
    @Test
    public void storeCancelsOnlyANewTransfer() throws Exception {
        // Both transfers go to the same workshop. The first is cancelled while still new; the
        // second is picked up through the API while its details are open.
        transfer(1);
        transfer(1);
        ActivityController<WorkshopTransactionListActivity> list = storeList();
        WorkshopTransactionDetailsActivity first = details(list.get(), "TRF-0001");
        tap(first, "Batalkan");
        confirm();
        shows(first, "CANCELED");
        // The test expects the backend to store status 6 for the cancelled first transfer.
        assertEquals(6, data("workshopTransfers").get(0).get("status").getAsInt());
        // Once the transfer is cancelled, its details no longer offer Batalkan.
        assertFalse(text(first).contains("Batalkan"));

        WorkshopTransactionDetailsActivity second = details(again(list), "TRF-0002");
        // The pickup is posted after the details screen has loaded, so the screen still offers
        // Batalkan while the backend already refuses it.
        post("workshop", "workshops/pickup/", "{id: 2}");
        tap(second, "Batalkan");
        confirm();
        assertEquals("The transfer is already picked up\nOke\n", Support.dialogText());
        // The refused cancel leaves the second transfer at status 2.
        assertEquals(2, data("workshopTransfers").get(1).get("status").getAsInt());
    }
}
