/*
 * Exercises the staff screens for costs, machine bypass and reports, and supplies helpers for
 * moving through screens. open waits for an intent naming the wanted class and builds it. again
 * walks a kept controller back to resumed, and back delivers a finished child's result to its
 * parent. tap and shows work by visible text, polling until it appears. post sends JSON straight
 * to the backend over HTTP, logging in first for a session key, to set up data as another phone
 * would. The 2000dp screen height lets more RecyclerView rows be laid out, and only laid-out rows
 * can be found by text.
 */
package mobile.saku.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static mobile.saku.laundry.Support.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import backend.Devices;
import mobile.saku.laundry.activities.auth.LoginActivity;
import mobile.saku.laundry.activities.menu.MainStaffActivity;
import mobile.saku.laundry.activities.menu.MainStaffIotMerchantActivity;
import mobile.saku.laundry.activities.staff.CostTypeSelectionActivity;
import mobile.saku.laundry.activities.staff.MachineSelectionActivity;
import mobile.saku.laundry.activities.staff.SettingsActivity;
import mobile.saku.laundry.activities.staff.bypass.AddByPassActivity;
import mobile.saku.laundry.activities.staff.bypass.ApproveByPassActivity;
import mobile.saku.laundry.activities.staff.bypass.ByPassListActivity;
import mobile.saku.laundry.activities.staff.costs.CostDetailsActivity;
import mobile.saku.laundry.activities.staff.costs.FilterCostActivity;
import mobile.saku.laundry.activities.staff.costs.InputCostActivity;
import mobile.saku.laundry.activities.staff.costs.ListCostActivity;
import mobile.saku.laundry.activities.staff.reports.PaymentOrderReportActivity;
import mobile.saku.laundry.activities.staff.reports.ReportDetailsActivity;
import mobile.saku.laundry.activities.staff.reports.ReportListActivity;
import mobile.saku.laundry.activities.staff.reports.ReportMachineActivity;
import mobile.saku.laundry.activities.staff.reports.ReportMenuActivity;
import mobile.saku.laundry.models.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Costs, machine bypass, reports; the static helpers also serve WorkshopJobsTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h2000dp")
public class CostBypassReportJobsTest {

    @Before
    public void setUp() throws Exception {
        Support.reset();
        StaffOrderJobsTest.prefs().set("lastSyncPopup", System.currentTimeMillis());
    }

    // ---- helpers ----

    static MainStaffActivity login(String user) {
        return login(user, MainStaffActivity.class);
    }

    /** Logs in on the login screen with the seed's password (user + "123") and opens the role's home. */
    static <T extends Activity> T login(String user, Class<T> home) {
        // LoginActivity is built directly, skipping the splash screen's routing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Support.type(login, R.id.username, user);
        // The seeded password is the username plus "123", e.g. cashier becomes cashier123.
        Support.type(login, R.id.password, user + "123");
        Support.click(login, "Masuk");
        return next(login, home);
    }

    /**
     * Polls until the screen's text contains s. On time-out it rethrows with the screen text and
     * the latest dialog's text, so the failure shows what was there instead.
     */
    static void shows(Activity a, String s) {
        try {
            Support.waitFor(() -> text(a).contains(s));
        } catch (AssertionError e) {
            Dialog d = ShadowDialog.getLatestDialog();
            // Dialog text is added only when some dialog has been shown, since getLatestDialog
            // gives null otherwise.
            throw new AssertionError("no " + s + " in:\n" + text(a) + (d == null ? "" : "dialog: " + Support.allText(d.getWindow().getDecorView())));
        }
    }

    /** Waits for the text, then clicks the nearest view around it that listens for clicks (rows, buttons). */
    static void tap(Activity a, String s) {
        shows(a, s);
        find(a.getWindow().getDecorView(), s).performClick();
    }

    /** The first view showing the text, or its nearest enclosing view, that listens for clicks. */
    private static View find(View v, String s) {
        // A GONE or INVISIBLE view hides its whole subtree, so nothing under it matches.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The match is exact, so "Biaya" won't match "Biaya Gas". From a matching view the loop
        // climbs the parents to the first one with a click listener. If none has one, the search
        // continues with later siblings.
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText()))
            for (View c = v; c instanceof View; c = c.getParent() instanceof View ? (View) c.getParent() : null)
                if (c.hasOnClickListeners()) return c;
        // The search is depth-first in child order, so the first match in layout order wins.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), s);
                if (found != null) return found;
            }
        return null;
    }

    /** Starts the screen the activity started (passing over others, e.g. the home's popup), keeping its controller. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // A holder for the last intent the lambda read.
        Intent[] intent = new Intent[1];
        // Each poll consumes one started intent, and intents for other classes are dropped. A
        // popup started before the wanted screen therefore doesn't block it.
        Support.waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null && intent[0].getComponent().getClassName().equals(cls.getName()));
        // The screen is built with the received intent so its extras reach it. The controller is
        // returned for later lifecycle steps such as again.
        return Robolectric.buildActivity(cls, intent[0]).setup();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return open(from, cls).get();
    }

    /** The screen comes back to the front (onRestart, onStart, onResume). */
    static <T extends Activity> T again(ActivityController<T> c) {
        // Pause and stop come first, so the restart follows a real stop as when the user comes
        // back from another screen.
        return c.pause().stop().restart().start().resume().get();
    }

    /** Hands the finished child's result to the parent's onActivityResult. */
    static void back(Activity child, Activity parent) {
        // The child must have called finish before its result is read.
        Support.waitFor(child::isFinishing);
        // Passing the child's own intent lets the shadow match the request code the parent used to
        // start it, along with the result code and data the child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs the main looper so work posted from onActivityResult finishes before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This acts on whichever dialog was shown last, so the date field must have just been clicked.
     * Months are zero-based as in Calendar, so month 4 shows as 05 in dd/MM/yyyy.
     */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Presses the positive button of the latest (confirmation) dialog. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be either AlertDialog class, and each is cast to its own type to
        // reach the positive button.
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void toast(String s) {
        // The toast text is a CharSequence, and String.equals is false for any other CharSequence
        // type. Converting it first makes a matching text compare equal.
        Support.waitFor(() -> s.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    static List<JsonObject> data(String collection) {
        return BackendServer.all(collection);
    }

    /** A request to the backend stand-in as the user (password: user + "123"), as another phone would send it. */
    static JsonObject post(String user, String path, String json) throws Exception {
        // Gson's JsonParser parses leniently, which accepts the unquoted keys and values the
        // callers write.
        JsonObject body = JsonParser.parseString(json).getAsJsonObject();
        // For a user, a nested call logs in first and copies session_key from that reply into the
        // body. With a null user, the body is sent as is.
        if (user != null) body.add("session_key", post(null, "auth/login/", "{username: " + user + ", password: " + user + "123}").get("session_key"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.DEFAULT_PORT + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // On a non-200 reply the error stream is read, so the assertion below can show the
        // backend's reply.
        JsonObject reply = JsonParser.parseReader(new InputStreamReader(c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(path + " " + reply, 200, c.getResponseCode());
        return reply;
    }

    // ---- costs ----

    private ActivityController<ListCostActivity> costs(String user) {
        // Waiting for CST-0001 means the list has loaded. The controller is returned so again can
        // bring the list back later.
        MainStaffActivity home = login(user);
        tap(home, "Biaya");
        ActivityController<ListCostActivity> list = open(home, ListCostActivity.class);
        shows(list.get(), "CST-0001");
        return list;
    }

    @Test
    public void managerAddsViewsAndCancelsACost() {
        ActivityController<ListCostActivity> list = costs("staff");
        // The add button is labelled "+".
        tap(list.get(), "+");
        InputCostActivity input = next(list.get(), InputCostActivity.class);
        // The type field is clicked directly because it is the listening view itself.
        input.findViewById(R.id.dataTypeTextView).performClick();
        CostTypeSelectionActivity types = next(input, CostTypeSelectionActivity.class);
        tap(types, "Biaya Gas");
        // Hands the picked type back to the input screen.
        back(types, input);
        Support.type(input, R.id.amountEditText, "150000");
        input.findViewById(R.id.createdDateTextView).performClick();
        // Month 4 is zero-based, and the details later show it as 05.
        pickDate(2024, 4, 10);
        Support.type(input, R.id.notesEditText, "Gas May");
        tap(input, "Simpan");
        toast("Biaya berhasil ditambahkan");
        // Index 5 is the sixth cost: the five seeded ones plus this one, coded CST-0006.
        JsonObject cost = data("costs").get(5);
        // get keeps the JSON number form of amount and data_type, hence 150000.0 and 2.
        assertEquals("CST-0006 150000.0 2 Gas May", cost.get("code").getAsString() + " " + cost.get("amount") + " " + cost.get("data_type") + " " + cost.get("notes").getAsString());

        // The list is brought back to the front, where the new cost now shows and is opened.
        tap(again(list), "CST-0006");
        CostDetailsActivity details = next(list.get(), CostDetailsActivity.class);
        // 150000 is displayed as Rp. 150,000, and (?s) lets .* cross line breaks.
        assertTrue(text(details).matches("(?s).*Pengeluaran Biaya Gas\n.*10/05/2024\n.*Rp. 150,000\n.*"));
        tap(details, "Batal");
        // Polls until the backend record's status reads 2, then until the status label shows
        // Batal.
        Support.waitFor(() -> cost.get("status").getAsInt() == 2);
        Support.waitFor(() -> "Batal".contentEquals(((TextView) details.findViewById(R.id.statusTextView)).getText()));
    }

    /** The picker offers the chosen type's categories; leaving it without a pick filters by type and dates only. */
    @Test
    public void costsFilterByTypeAndDates() {
        ListCostActivity list = costs("staff").get();
        tap(list, "Filter");
        FilterCostActivity filter = next(list, FilterCostActivity.class);
        ((Spinner) filter.findViewById(R.id.typeSpinner)).setSelection(1);
        // With type spinner item 1 chosen, the category picker lists that type's categories, e.g.
        // Gaji Karyawan, and not Kas Penjualan.
        filter.findViewById(R.id.dataTypeTextView).performClick();
        CostTypeSelectionActivity types = next(filter, CostTypeSelectionActivity.class);
        shows(types, "Gaji Karyawan");
        assertFalse(text(types).contains("Kas Penjualan"));
        // Finishing the picker with no result and no back call leaves the filter without a
        // category.
        types.finish();
        filter.findViewById(R.id.startDateTextView).performClick();
        pickDate(2024, 2, 1);
        filter.findViewById(R.id.endDateTextView).performClick();
        // Month 2 is zero-based, and the range runs from its 1st to its 31st.
        pickDate(2024, 2, 31);
        tap(filter, "Filter");
        // The filter screen finishes with its criteria as a result, and back hands that result to
        // the list.
        back(filter, list);
        // CST-0005 leaving the list marks the reload. CST-0004 is out too, while CST-0003,
        // CST-0002 and CST-0001 remain in that order.
        Support.waitFor(() -> !text(list).contains("CST-0005"));
        assertTrue(text(list).matches("(?s).*CST-0003.*CST-0002.*CST-0001.*") && !text(list).contains("CST-0004"));
        // The indicator icon is visible while a filter is applied.
        assertEquals(View.VISIBLE, list.findViewById(R.id.filterIndicatorIcon).getVisibility());
    }

    @Test
    public void staffSearchNeverShowsManagerOnlyCosts() {
        ListCostActivity list = costs("cashier").get();
        // The cashier's list never includes CST-0003, even before any search.
        assertFalse(text(list).contains("CST-0003"));
        // Searching "March" narrows the list to CST-0001 alone.
        Support.type(list, R.id.keyEditText, "March");
        Support.waitFor(() -> !text(list).contains("CST-0005"));
        assertEquals(1, list.getCosts().size());
        assertEquals("CST-0001", list.getCosts().get(0).getCode());
    }

    @Test
    public void costWithoutAmountIsRefused() {
        ListCostActivity list = costs("staff").get();
        tap(list, "+");
        InputCostActivity input = next(list, InputCostActivity.class);
        tap(input, "Simpan");
        assertEquals("Jumlah harus diisi\nOke\n", Support.dialogText());
        // The dialog stops the save, and the backend still holds its five seeded costs.
        assertEquals(5, data("costs").size());
    }

    // ---- machine bypass ----

    private ActivityController<ByPassListActivity> bypassList(String user) {
        // Goes home, then Pengaturan, then Bypass IoT. The controller is returned so again can
        // refresh the list.
        MainStaffActivity home = login(user);
        tap(home, "Pengaturan");
        SettingsActivity settings = next(home, SettingsActivity.class);
        tap(settings, "Bypass IoT");
        return open(settings, ByPassListActivity.class);
    }

    /** The non-manager asks for a bypass of one machine (or all, id 0 from "Pilih Semua"). */
    private void request(ByPassListActivity list, String machine) {
        // The floating button opens the request form.
        list.findViewById(R.id.fabButton).performClick();
        AddByPassActivity add = next(list, AddByPassActivity.class);
        add.findViewById(R.id.machineTextView).performClick();
        MachineSelectionActivity machines = next(add, MachineSelectionActivity.class);
        tap(machines, machine);
        // Hands the chosen machine back to the form before saving.
        back(machines, add);
        tap(add, "Simpan");
        // Returns only once the success toast has shown.
        toast("Bypass Iot berhasil dibuat");
    }

    /** The manager approves one request (row button) or all, until 23:59 today. */
    private void approve(ByPassListActivity list, String button) {
        tap(list, button);
        ApproveByPassActivity approve = next(list, ApproveByPassActivity.class);
        // The expiry is set with the time picker. 23:59 is what the lists later show as "hingga
        // 23:59".
        approve.findViewById(R.id.expiredTimeTextView).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(23, 59);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(approve, "Approve");
        toast("Bypass Iot berhasil diapprove");
    }

    @Test
    public void staffRequestsManagerApprovesStaffStartsTheMachine() {
        ActivityController<ByPassListActivity> list = bypassList("cashier");
        request(list.get(), "Washer 1");
        // Brought back to the front, the cashier's list shows the request, and its log has status
        // 1.
        shows(again(list), "Request");
        assertEquals(1, data("bypassLogs").get(0).get("status").getAsInt());

        ByPassListActivity managerList = bypassList("staff").get();
        // The manager's list has a row button labelled Approve.
        approve(managerList, "Approve");
        JsonObject log = data("bypassLogs").get(0);
        // After approval the log's status is 2.
        assertEquals(2, log.get("status").getAsInt());

        ByPassListActivity staffList = bypassList("cashier").get();
        // The cashier's list now shows the machine with its expiry.
        shows(staffList, "Washer 1, hingga 23:59");
        tap(staffList, "Connect Machine");
        toast("Berhasil menyalakan mesin");
        // Two commands reached the machine: first a token line with a minute count and sta_id=1,
        // then start for the same sta_id.
        assertEquals("start sta_id=1", Devices.machineCommands.get(1));
        assertTrue(Devices.machineCommands.get(0).matches("token min=\\d+&sta_id=1"));
    }

    @Test
    public void managerApprovesAllAndStartsAMachine() {
        request(bypassList("cashier").get(), "Pilih Semua");
        // "Pilih Semua" produces four bypass logs from a single request.
        assertEquals(4, data("bypassLogs").size());
        approve(bypassList("staff").get(), "Approve Semua");
        // Approve Semua sets every log to status 2.
        for (JsonObject log : data("bypassLogs")) assertEquals(2, log.get("status").getAsInt());
        ByPassListActivity list = bypassList("staff").get();
        shows(list, "Dryer 2 (plug), hingga 23:59");
        // Walks the laid-out rows and clicks the manager's connect button in the row starting with
        // "Dryer 2 (plug),".
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Support.allText(rows.getChildAt(i)).startsWith("Dryer 2 (plug),")) rows.getChildAt(i).findViewById(R.id.connect_machine_manager).performClick();
        // the plug is given three seconds between its commands, counted from each reply
        Support.waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return Devices.plugCommands.size() == 4; });
        // The success toast follows the plug's last reply.
        toast("Berhasil menyalakan mesin");
        // The second plug command sets a pulse time and powers on, in one backlog line.
        assertEquals("backlog pulsetime1 40000;power on", Devices.plugCommands.get(1));
        // The third enables Timer1 at the approved 23:59 with output 1, and the regex skips the
        // fields in between.
        assertTrue(Devices.plugCommands.get(2).matches("Timer1 \\{\"Enable\":1,\"Time\":\"23:59\",.*\"Output\":1,\"Action\":0}"));
        // The last command switches the timers on.
        assertEquals("timers on", Devices.plugCommands.get(3));
    }

    /** A pending request can be cancelled; one whose time has run out can be requested again. */
    @Test
    public void staffCancelsARequestAndRetriesARunOne() {
        ActivityController<ByPassListActivity> list = bypassList("cashier");
        request(list.get(), "Washer 1");
        request(list.get(), "Dryer 1");
        // The first request is forced to status 2 with an expiry a minute in the past, in Unix
        // seconds, so the list offers a retry.
        JsonObject run = data("bypassLogs").get(0);
        run.addProperty("status", 2);
        run.addProperty("expired_time", System.currentTimeMillis() / 1000 - 60);
        // Brought back to the front so the list shows the changed records.
        ByPassListActivity screen = again(list);
        shows(screen, "Running");
        // StaffOrderJobsTest.row finds the Dryer 1 row, and its cancel icon asks for confirmation.
        StaffOrderJobsTest.row(screen, "Dryer 1").findViewById(R.id.cancelIcon).performClick();
        confirm();
        toast("Berhasil dibatalkan");
        // Cancelling removes that log from the backend, leaving only the expired one.
        assertEquals(1, data("bypassLogs").size());
        tap(screen, "Retry request");
        confirm();
        toast("Berhasil di retry request");
        // Retry puts the expired request back to status 1, and the list shows it as a request
        // again.
        assertEquals(1, run.get("status").getAsInt());
        shows(screen, "Request");
    }

    @Test
    public void bypassWithoutMachineIsRefused() {
        ByPassListActivity list = bypassList("cashier").get();
        list.findViewById(R.id.fabButton).performClick();
        AddByPassActivity add = next(list, AddByPassActivity.class);
        tap(add, "Simpan");
        assertEquals("Silahkan pilih dahulu mesin\nOke\n", Support.dialogText());
        // The dialog stops the save, and no bypass log is created.
        assertTrue(data("bypassLogs").isEmpty());
    }

    // ---- reports ----

    private static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    /** Today the store took a paid Bed Cover (cash, 25,000) and an unpaid 3 kg Wash Dry Iron (21,000). */
    private static JsonObject orders() throws Exception {
        // Both orders go to store 1 for user 8 as manual orders. Only the second order's reply is
        // returned, so callers can use its items.
        post("staff", "orders/add/", "{order: {store: 1, user: 8, is_manual_order: true, is_paid: true, payment_method: 1, paid_amount: 25000},"
                + " items: [{service: 2, quantity: 1}]}");
        return post("staff", "orders/add/", "{order: {store: 1, user: 8, is_manual_order: true, is_paid: false}, items: [{service: 1, quantity: 3}]}");
    }

    private ReportMenuActivity reports(String user) {
        MainStaffActivity home = login(user);
        tap(home, "Laporan");
        return next(home, ReportMenuActivity.class);
    }

    @Test
    public void dailyReportAndADaysDetails() throws Exception {
        orders();
        ReportMenuActivity menu = reports("staff");
        tap(menu, "Transaksi");
        ReportListActivity list = next(menu, ReportListActivity.class);
        // Today's row shows 2 orders totalling 46,000, which is the paid 25,000 plus the unpaid
        // 21,000.
        shows(list, TODAY + "\n2\nRp. 46,000");
        assertEquals("2 Rp. 46,000", text(list, R.id.totalTransactionTextView) + " " + text(list, R.id.totalAmountTextView));
        tap(list, DateUtils.INSTANCE.getSimpleDate(new Date(System.currentTimeMillis() - 86400000L)));
        tap(list, TODAY);
        ReportDetailsActivity details = next(list, ReportDetailsActivity.class);
        shows(details, "Bed Cover\n1.0x\nRp. 25,000\nWash Dry Iron\n3.0x\nRp. 21,000");
        assertTrue(text(details).contains("Cash\n1.0x\nRp. 25,000\nBelum Lunas\n1.0x\nRp. 21,000"));
        ((Spinner) details.findViewById(R.id.paidSpinner)).setSelection(1);
        // With paid spinner item 1, the unpaid 21,000 line drops out, leaving 1.0 item worth
        // 25,000.
        tap(details, "Filter");
        Support.waitFor(() -> !text(details).contains("Wash Dry Iron"));
        assertEquals("1.0 Rp. 25,000", text(details, R.id.totalTransactionTextView) + " " + text(details, R.id.totalAmountTextView));
    }

    @Test
    public void paymentOrderReportOfADay() throws Exception {
        orders();
        ReportMenuActivity menu = reports("staff");
        tap(menu, "Pembayaran Order");
        PaymentOrderReportActivity report = next(menu, PaymentOrderReportActivity.class);
        report.findViewById(R.id.startDateTextView).performClick();
        Calendar today = Calendar.getInstance();
        // The start date is set to today. Calendar months are zero-based like the picker's, so
        // they pass through unchanged.
        pickDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        tap(report, "Filter");
        RecyclerView days = report.findViewById(R.id.recyclerView);
        // Exactly one day row appears once the filtered result has loaded.
        Support.waitFor(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 1);
        // Income counts only the paid 25,000, while the unpaid 21,000 shows as credit.
        shows(report, TODAY + "\nTotal pemasukan\nRp. 25,000\nTotal kredit\nRp. 21,000\nTotal redeem deposit\nRp. 0\nCash\nRp. 25,000\n");
    }

    @Test
    public void machineUsageOfTheStoreAndOfTheIotSales() throws Exception {
        // Takes the only item of the second order, from the reply orders returns.
        JsonObject item = orders().getAsJsonObject("order").getAsJsonArray("items").get(0).getAsJsonObject();
        // Starts that item on wash machine 1, which gives Washer 1 one cycle in the store report.
        post("staff", "items/set-start-wash-machine/", "{item: " + item.get("id") + ", wash_machine: 1, washed_by: 1}");
        // The iot account sells a dry cycle on machine 34. That cycle shows up in the iot
        // account's machine report, not the store's.
        post("iot", "machines/add-dry-transaction/", "{dry_machine: 34, payment_method: 1}");
        ReportMenuActivity menu = reports("staff");
        tap(menu, "Mesin");
        ReportMachineActivity store = next(menu, ReportMachineActivity.class);
        // Each store machine is listed with its type and cycle count, and only Washer 1 has a
        // cycle.
        shows(store, "Dryer 1\nKering\n0\nDryer 2 (plug)\nKering\n0\nWasher 1\nCuci\n1\n");
        assertEquals("1", text(store, R.id.totalCycleTextView));

        MainStaffIotMerchantActivity iot = login("iot", MainStaffIotMerchantActivity.class);
        tap(iot, "Laporan Mesin");
        ReportMachineActivity sales = next(iot, ReportMachineActivity.class);
        shows(sales, "Koin Dryer 1\nKering\n1\n");
        assertEquals("1", text(sales, R.id.totalCycleTextView));
    }

    @Test
    public void withoutOmzetPermissionNoAmountsShow() throws Exception {
        // Replaces employee 29's permissions with the single report_without_omzet entry before the
        // cashier logs in.
        BackendServer.get("employees", 29).add("permissions", JsonParser.parseString("[report_without_omzet]"));
        orders();
        ReportMenuActivity menu = reports("cashier");
        // The payment order report button is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.paymentOrderButton).getVisibility());
        tap(menu, "Transaksi");
        ReportListActivity list = next(menu, ReportListActivity.class);
        Support.waitFor(() -> text(list, R.id.totalTransactionTextView).equals("2"));
        // The count still shows 2, but the 46,000 total never appears.
        assertFalse(text(list).contains("46,000"));
    }
}
