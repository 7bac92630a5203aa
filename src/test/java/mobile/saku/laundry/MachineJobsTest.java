/*
 * Drives the staff machine screens end to end under Robolectric against the in-process
 * BackendServer and the Devices stub, then checks both the controller commands and the rows the
 * server stored. Every test starts from Support.reset() plus the password and popup time set in
 * setUp, and works on order ORD00030 and item 30. The helpers worker, machine and list follow one
 * pattern: open a child screen with Support.next, tap a row, and return to the parent with back,
 * so a test can chain them on one parent activity. Assertions then read Devices.machineCommands
 * (token then start, or cancel) and the last orderLogs and machineRuns entries.
 */
package mobile.saku.laundry;

import static mobile.saku.laundry.CostBypassReportJobsTest.back;
import static mobile.saku.laundry.CostBypassReportJobsTest.confirm;
import static mobile.saku.laundry.CostBypassReportJobsTest.shows;
import static mobile.saku.laundry.CostBypassReportJobsTest.tap;
import static mobile.saku.laundry.Support.text;
import static mobile.saku.laundry.StaffOrderJobsTest.details;
import static mobile.saku.laundry.StaffOrderJobsTest.home;
import static mobile.saku.laundry.StaffOrderJobsTest.last;
import static mobile.saku.laundry.StaffOrderJobsTest.prefs;
import static mobile.saku.laundry.StaffOrderJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;

import backend.BackendServer;
import backend.Devices;
import mobile.saku.laundry.activities.menu.MainStaffActivity;
import mobile.saku.laundry.activities.staff.EmployeeSelectionActivity;
import mobile.saku.laundry.activities.staff.MachineSelectionActivity;
import mobile.saku.laundry.activities.staff.orders.CheckPasswordActivity;
import mobile.saku.laundry.activities.staff.orders.MachineListActivity;
import mobile.saku.laundry.activities.staff.orders.SetEmployeeActivity;
import mobile.saku.laundry.activities.staff.orders.SetFinishOrderActivity;
import mobile.saku.laundry.activities.staff.orders.SetIronOrderActivity;
import mobile.saku.laundry.activities.staff.orders.StaffOrderActivity;
import mobile.saku.laundry.activities.staff.orders.StaffOrderDetailsActivity;
import mobile.saku.laundry.activities.staff.orders.StartMachineV2Activity;
import mobile.saku.laundry.activities.staff.orders.StopMachineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Machines: item and extra starts on the machine controller, stop, self-clean, iron, finish, the machine list. */
@RunWith(RobolectricTestRunner.class)
public class MachineJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs first so the values set on the next lines land in the freshly reset server and
        // preferences instead of being wiped.
        Support.reset();
        // Records the sync popup as just shown; OfflineJobsTest, which skips this, has to wait for
        // a popup activity after login, and such an extra activity could be the one Support.next
        // finds instead of the expected screen.
        prefs().set("lastSyncPopup", System.currentTimeMillis());
        // Store 1's password_code is the one CheckPasswordActivity accepts in these tests: 246810
        // passes, while 111111 is refused in the extra-wash test.
        BackendServer.find("stores", 1).addProperty("password_code", "246810");
    }

    /**
     * Picks "Staff Manager" in the employee picker opened from createdByTextView; the start, iron,
     * finish and set-employee screens all take a worker before their submit, and tests find this
     * name again in orderLogs.createdBy.
     */
    static void worker(Activity a) {
        a.findViewById(R.id.createdByTextView).performClick();
        EmployeeSelectionActivity employees = Support.next(a, EmployeeSelectionActivity.class);
        tap(employees, "Staff Manager");
        back(employees, a);
    }

    /**
     * The chosen machine name decides the sta_id in the controller commands: Washer 1 gives
     * sta_id=1 in the assertions below.
     */
    static void machine(Activity a, String name) {
        a.findViewById(R.id.machineTextView).performClick();
        MachineSelectionActivity machines = Support.next(a, MachineSelectionActivity.class);
        tap(machines, name);
        back(machines, a);
    }

    /** The store password the manager generated, typed in the check started from the screen. */
    static CheckPasswordActivity password(Activity from, String password) {
        // Returns the check screen without going back, so a caller expecting a refusal can retype
        // on it; callers expecting success call back themselves.
        CheckPasswordActivity check = Support.next(from, CheckPasswordActivity.class);
        Support.type(check, R.id.passwordEditText, password);
        tap(check, "Kirim");
        return check;
    }

    /**
     * Opens the order list from the staff home; the returned list stays alive, so a test can later
     * tap "Mesin" on it.
     */
    static StaffOrderActivity list() {
        MainStaffActivity home = home();
        tap(home, "Daftar Order");
        return Support.next(home, StaffOrderActivity.class);
    }

    @Test
    public void washOfAnItemStartsTheChosenMachineWhichThenCountsDown() {
        StaffOrderActivity list = list();
        tap(list, "ORD00030");
        StaffOrderDetailsActivity details = Support.next(list, StaffOrderDetailsActivity.class);
        row(details, "Wash Dry Iron").findViewById(R.id.wash_button).performClick();
        StartMachineV2Activity start = Support.next(details, StartMachineV2Activity.class);
        machine(start, "Washer 1");
        worker(start);
        // Lapor then Mulai, with no duration typed: the commands show a token request for min=30
        // on sta_id=1, followed by start.
        tap(start, "Lapor");
        tap(start, "Mulai");
        back(start, details);
        assertEquals("[token min=30&sta_id=1, start sta_id=1]", Devices.machineCommands.toString());
        // The row's wash counter updates asynchronously after the screen returns, so the test
        // polls until it reads 1 before reading the server rows.
        Support.waitFor(() -> "1".contentEquals(((TextView) row(details, "Wash Dry Iron").findViewById(R.id.wash_total)).getText()));
        JsonObject log = last("orderLogs");
        // Expected: total_start_wash 1, order status 6, and a log by Staff Manager on Washer 1,
        // joined with spaces into one string.
        assertEquals("1 6 Staff Manager Washer 1", BackendServer.find("items", 30).get("total_start_wash") + " " + BackendServer.find("orders", 30).get("status")
                + " " + log.get("createdBy").getAsString() + " " + log.get("machineName").getAsString());
        tap(list, "Mesin");
        MachineListActivity machines = Support.next(list, MachineListActivity.class);
        // The regex accepts 30:00 or anything from 20:00 to 29:59, so the check holds whether or
        // not the countdown has already ticked; Dryer 1 was never started and stays at 00:00.
        assertTrue(Support.allText(row(machines, "Washer 1")).matches("Washer 1\n(30:00|2\\d:\\d\\d)\n"));
        assertTrue(text(machines).contains("Dryer 1\n00:00"));
    }

    @Test
    public void extraWashNeedsTheStorePasswordAndRunsTheExtraDuration() {
        // Seeds one earlier wash on item 30 before the details open; this is the state in which
        // Extra Cuci is requested.
        BackendServer.find("items", 30).addProperty("total_start_wash", 1);
        StaffOrderDetailsActivity details = details("ORD00030");
        tap(details, "Extra Cuci");
        CheckPasswordActivity check = password(details, "111111");
        // The wrong password only shows this dialog, and the check screen stays open for the
        // retype below.
        assertEquals("Password salah\nOke\n", Support.dialogText());
        Support.type(check, R.id.passwordEditText, "246810");
        tap(check, "Kirim");
        back(check, details);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("Noda membandel");
        // Confirms the reason dialog filled in above; the reason reaches the log notes with the
        // "Extra cuci: " prefix.
        confirm();
        StartMachineV2Activity start = Support.next(details, StartMachineV2Activity.class);
        machine(start, "Washer 1");
        worker(start);
        tap(start, "Lapor");
        // Only waits for Mulai to appear. By then the log and the machine run are already stored,
        // which is what the assertion reads.
        shows(start, "Mulai");
        // The extra run is stored as 10 minutes, unlike the 30 minutes of the plain wash.
        assertEquals("Extra cuci: Noda membandel 10", last("orderLogs").get("notes").getAsString() + " " + last("machineRuns").get("minutes"));
    }

    @Test
    public void stopMachineEndsTheRunAndCancelsOnTheController() {
        JsonObject washer = BackendServer.find("machines", 1);
        // running_until is in unix seconds, hence the division by 1000; 600 seconds ahead gives
        // Stop a live run to end.
        washer.addProperty("running_until", System.currentTimeMillis() / 1000 + 600);
        StaffOrderDetailsActivity details = details("ORD00030");
        tap(details, "Stop");
        StopMachineActivity stop = Support.next(details, StopMachineActivity.class);
        machine(stop, "Washer 1");
        tap(stop, "Stop");
        // The cancel command carries the same min=30 and sta_id=1 as a start on Washer 1.
        Support.waitFor(() -> Devices.machineCommands.contains("cancel min=30&sta_id=1"));
        // A running_until no later than now shows the server closed the run, not only the
        // controller.
        assertTrue(washer.get("running_until").getAsLong() <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void selfCleanRunsForTheTypedMinutes() {
        // Enables self-clean for employees through the stored login object, which shows a
        // selfCleanButton on each machine row.
        BackendServer.find("stores", 1).getAsJsonObject("login").addProperty("employeeStoreSelfCleanIsActive", true);
        StaffOrderActivity list = list();
        tap(list, "Mesin");
        MachineListActivity machines = Support.next(list, MachineListActivity.class);
        row(machines, "Dryer 1").findViewById(R.id.selfCleanButton).performClick();
        back(password(machines, "246810"), machines);
        StartMachineV2Activity start = Support.next(machines, StartMachineV2Activity.class);
        // No machine is picked on this screen, because the clicked Dryer 1 row already chose it.
        worker(start);
        // KIRIM opens a dialog whose input holds the minutes; the 15 typed next becomes min=15 on
        // sta_id=2.
        tap(start, "KIRIM");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("15");
        confirm();
        tap(start, "Mulai");
        // The token and start commands arrive asynchronously, so the test waits for both before
        // comparing the whole list.
        Support.waitFor(() -> Devices.machineCommands.size() == 2);
        assertEquals("[token min=15&sta_id=2, start sta_id=2]", Devices.machineCommands.toString());
        // Expected machine id 2, kind self_clean and 15 minutes in the last machine run.
        assertEquals("2 self_clean 15", last("machineRuns").get("machine") + " " + last("machineRuns").get("kind").getAsString() + " " + last("machineRuns").get("minutes"));
    }

    @Test
    public void ironingAfterWashAndDryThenTheOrderIsFinished() {
        JsonObject item = BackendServer.find("items", 30), order = BackendServer.find("orders", 30);
        // Seeds the item as washed and dried twice, with the order at status 7, before the iron
        // button is used.
        item.addProperty("total_start_wash", 2);
        item.addProperty("total_start_dry", 2);
        order.addProperty("status", 7);
        StaffOrderDetailsActivity details = details("ORD00030");
        row(details, "Wash Dry Iron").findViewById(R.id.iron_button).performClick();
        SetIronOrderActivity iron = Support.next(details, SetIronOrderActivity.class);
        worker(iron);
        tap(iron, "Kirim");
        back(iron, details);
        // Ironing sets total_start_iron to 1, moves the order to status 8 and stores ironedBy as
        // 1, the id saved for the picked Staff Manager.
        assertEquals("1 8 1", item.get("total_start_iron") + " " + order.get("status") + " " + order.get("ironedBy"));
        // The finished icon on the details screen opens the finish step, which moves the status to
        // 9.
        details.findViewById(R.id.finishedIcon).performClick();
        SetFinishOrderActivity finish = Support.next(details, SetFinishOrderActivity.class);
        worker(finish);
        tap(finish, "Kirim");
        back(finish, details);
        assertEquals(9, order.get("status").getAsInt());
    }

    @Test
    public void workshopEmployeeRecordsTheWasherWithoutAMachine() {
        StaffOrderActivity list = list();
        // Set after the list opens but before the details, so the details screen reads it and the
        // wash button opens SetEmployeeActivity instead of the machine start.
        prefs().set("isWorkshop", true);
        tap(list, "ORD00030");
        StaffOrderDetailsActivity details = Support.next(list, StaffOrderDetailsActivity.class);
        row(details, "Wash Dry Iron").findViewById(R.id.wash_button).performClick();
        SetEmployeeActivity employee = Support.next(details, SetEmployeeActivity.class);
        worker(employee);
        tap(employee, "Kirim");
        back(employee, details);
        assertEquals("1 Staff Manager", BackendServer.find("items", 30).get("total_start_wash") + " " + last("orderLogs").get("createdBy").getAsString());
        // Only the worker and the wash count are recorded; no command reaches the controller.
        assertTrue(Devices.machineCommands.isEmpty());
    }
}
