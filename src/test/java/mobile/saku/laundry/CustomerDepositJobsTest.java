/*
 * Drives the staff screens for customers and deposits under Robolectric against the in-process
 * BackendServer, then checks screen text, dialogs, toasts and the server's records. Each test
 * starts from Support.reset with lastSyncPopup set to the current time. It then logs in as staff
 * and waits for the "Token :" text before navigating. The search and budi helpers chain together
 * to reach seeded customer 8 by typing a partial name. balance works out a customer's deposit from
 * the server's balance logs instead of reading it from the screen, so the ledger can be checked on
 * its own.
 */
package mobile.saku.laundry;

import static mobile.saku.laundry.CostBypassReportJobsTest.back;
import static mobile.saku.laundry.CostBypassReportJobsTest.confirm;
import static mobile.saku.laundry.CostBypassReportJobsTest.data;
import static mobile.saku.laundry.CostBypassReportJobsTest.login;
import static mobile.saku.laundry.CostBypassReportJobsTest.open;
import static mobile.saku.laundry.CostBypassReportJobsTest.shows;
import static mobile.saku.laundry.CostBypassReportJobsTest.tap;
import static mobile.saku.laundry.Support.text;
import static mobile.saku.laundry.CostBypassReportJobsTest.toast;
import static mobile.saku.laundry.PrintAndSettingsJobsTest.paidByQr;
import static mobile.saku.laundry.PrintAndSettingsJobsTest.print;
import static mobile.saku.laundry.PrintAndSettingsJobsTest.printer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;

import backend.BackendServer;
import mobile.saku.laundry.activities.customers.QrPaymentDisplayActivity;
import mobile.saku.laundry.activities.menu.MainStaffActivity;
import mobile.saku.laundry.activities.staff.customers.AddCustomerActivity;
import mobile.saku.laundry.activities.staff.customers.BalancePaymentSelectionActivity;
import mobile.saku.laundry.activities.staff.customers.CustomerBalanceLogsActivity;
import mobile.saku.laundry.activities.staff.customers.CustomerCachbackLogsActivity;
import mobile.saku.laundry.activities.staff.customers.CustomerCouponLogsActivity;
import mobile.saku.laundry.activities.staff.customers.CustomerDetailActivity;
import mobile.saku.laundry.activities.staff.customers.CustomerSelectionActivity;
import mobile.saku.laundry.activities.staff.customers.EditCustomerActivity;
import mobile.saku.laundry.activities.staff.customers.QrCodeScannerActivity;
import mobile.saku.laundry.activities.staff.customers.SearchCustomerActivity;
import mobile.saku.laundry.activities.staff.customers.UserCouponsActivity;
import mobile.saku.laundry.activities.staff.orders.AddOrderActivity;
import mobile.saku.laundry.activities.staff.print.PrintDepositActivity;
import mobile.saku.laundry.core.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Customers (search, pick, add, edit, view, default customer) and deposits, cashback and coupon logs. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDepositJobsTest {

    @Before
    public void setUp() throws Exception {
        Support.reset();
        // Stores the current millisecond time under lastSyncPopup before any screen opens.
        prefs().set("lastSyncPopup", System.currentTimeMillis());
    }

    static Preferences prefs() {
        return new Preferences(RuntimeEnvironment.getApplication());
    }

    /** Staff home once the store details (payment methods, default customer) have arrived. */
    static MainStaffActivity home() {
        MainStaffActivity home = login("staff");
        shows(home, "Token :");
        return home;
    }

    static SearchCustomerActivity search(MainStaffActivity home, String key) {
        tap(home, "Deposit");
        // open returns the activity's controller; get hands back the search screen so text can be
        // typed into it.
        SearchCustomerActivity search = open(home, SearchCustomerActivity.class).get();
        // A partial key is enough: "bud" matches seeded customer 8, while "xyz" in other tests
        // matches nobody.
        Support.type(search, R.id.nameEditText, key);
        return search;
    }

    static CustomerDetailActivity budi() {
        SearchCustomerActivity search = search(home(), "bud");
        tap(search, "Budi");
        return open(search, CustomerDetailActivity.class).get();
    }

    static double balance(int user) {
        double sum = 0;
        // Only logs belonging to this user are summed, and cancelled logs are skipped altogether.
        for (com.google.gson.JsonObject l : BackendServer.where("balanceLogs", "user", user))
            if (!l.get("has_canceled").getAsBoolean()) sum += (l.get("type").getAsInt() == 1 ? 1 : -1) * l.get("amount").getAsDouble();
        return sum;
    }

    // ---- customers ----

    @Test
    public void staffFindsACustomerSeesBalancesEditsAndMakesThemTheDefault() {
        SearchCustomerActivity search = search(home(), "bud");
        // A search row shows name, phone, address and deposit balance, joined here with newlines.
        shows(search, "Budi\n081200000008\nJl. Melati 8\nRp. 85,000");
        tap(search, "Budi");
        CustomerDetailActivity detail = open(search, CustomerDetailActivity.class).get();
        // The detail screen shows deposit 85,000, cashback 5,000 and 2 coupons for customer 8.
        shows(detail, "Deposit\n85,000\nCashback\n5,000\nKupon\n2");
        tap(detail, "Ubah");
        EditCustomerActivity edit = open(detail, EditCustomerActivity.class).get();
        Support.type(edit, R.id.addressEditText, "Jl. Melati 10");
        tap(edit, "Kirim");
        toast("Data pelanggan berhasil diubah");
        // The edit is checked on the server's copy of user 8, not only on the screen.
        assertEquals("Jl. Melati 10", BackendServer.find("users", 8).get("address").getAsString());

        tap(detail, "Jadikan default");
        confirm();
        toast("Berhasil membuat default customer");
        // Making the customer the default updates store 1 on the server, stores the id in
        // preferences and hides the button.
        assertEquals(8, BackendServer.find("stores", 1).get("default_customer").getAsInt());
        assertEquals(8, prefs().getInt("defaultCustomerId"));
        assertFalse(text(detail).contains("Jadikan default"));
    }

    @Test
    public void aNumberKnownAtAnotherStoreMovesThatCustomerHere() {
        SearchCustomerActivity search = search(home(), "xyz");
        tap(search, "+");
        AddCustomerActivity add = open(search, AddCustomerActivity.class).get();
        Support.type(add, R.id.nameEditText, "Sari Baru");
        Support.type(add, R.id.addressEditText, "Jl. Kenanga 9");
        // This number belongs to seeded user 24, so the server answers with a dialog about another
        // merchant instead of creating a new user.
        Support.type(add, R.id.mobileNumberEditText, "081200000024");
        tap(add, "Kirim");
        Support.waitFor(() -> Support.dialogText().contains("merchant lain"));
        confirm();
        back(add, search);
        CustomerDetailActivity detail = open(search, CustomerDetailActivity.class).get();
        // The detail screen shows the name the server already held, not the full name that was
        // typed, along with the new address.
        shows(detail, "Sari\nJl. Kenanga 9\n081200000024");
        // Confirming moves user 24 to store 1.
        assertEquals(1, BackendServer.find("users", 24).get("store_preference").getAsInt());
    }

    @Test
    public void aShortNameIsRefusedAndANumberAlreadyHereGetsTheServersMessage() {
        SearchCustomerActivity search = search(home(), "xyz");
        tap(search, "+");
        AddCustomerActivity add = open(search, AddCustomerActivity.class).get();
        Support.type(add, R.id.nameEditText, "Al");
        tap(add, "Kirim");
        // A two-letter name is refused before anything is sent; the dialog text ends with its
        // button label.
        assertEquals("Nama pelanggan harus diisi\nOke\n", Support.dialogText());
        // The dialog is dismissed so the next dialogText call reads the server's message and not
        // this one.
        ShadowDialog.getLatestDialog().dismiss();
        Support.type(add, R.id.nameEditText, "Budi Dua");
        Support.type(add, R.id.addressEditText, "Jl. Melati 8");
        Support.type(add, R.id.mobileNumberEditText, "081200000008");
        int users = data("users").size();
        tap(add, "Kirim");
        assertEquals("Nomor telepon sudah terdaftar\nOke\n", Support.dialogText());
        // The duplicate number leaves the users table the same size, so no record was added.
        assertEquals(users, data("users").size());
    }

    @Test
    @Config(qualifiers = "+h800dp") // the summary's coupon list sits below its buttons
    public void anOrdersCustomerIsTheDefaultOrOneFoundByScanningTheirQrWithTheirBalances() {
        MainStaffActivity home = home();
        tap(home, "Tambah Order");
        AddOrderActivity order = open(home, AddOrderActivity.class).get();
        // A new order starts with the walk-in customer until another one is chosen.
        shows(order, "Walk-in Customer");
        order.findViewById(R.id.searchIcon).performClick();
        CustomerSelectionActivity selection = open(order, CustomerSelectionActivity.class).get();
        // Camera permission is granted before the scanner opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(selection, "Scan");
        QrCodeScannerActivity scanner = open(selection, QrCodeScannerActivity.class).get();
        // The scanner is fed a composed code string, and the selection screen then lists the
        // customer who is tapped next.
        Support.scan(scanner, "SAKU123" + "00008" + "456");
        back(scanner, selection);
        tap(selection, "Budi");
        back(selection, order);
        shows(order, "Budi\n081200000008");
        tap(order, "Budi");
        UserCouponsActivity summary = open(order, UserCouponsActivity.class).get();
        // The summary lists address, phone, deposit and cashback, followed by the coupon list that
        // the taller screen keeps in view.
        shows(summary, "Budi\nJl. Melati 8\n(081200000008)\nDeposit : 85,000\nCashback : 5,000");
        shows(summary, "3x Voucher Wash 10 kg\n5x Wash Dry Iron");
    }

    // ---- deposits ----

    @Test
    public void aCashTopUpIsCreditedAndItsReceiptPrinted() throws Exception {
        CustomerDetailActivity detail = budi();
        tap(detail, "Deposit");
        CustomerBalanceLogsActivity logs = open(detail, CustomerBalanceLogsActivity.class).get();
        shows(logs, "85,000");
        assertTrue(text(logs).contains("DEP00001 - "));
        tap(logs, "Tambah");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("50000");
        confirm();
        BalancePaymentSelectionActivity payment = open(logs, BalancePaymentSelectionActivity.class).get();
        Support.type(payment, R.id.payEditText, "60000");
        // Paying 60,000 for a 50,000 top-up shows 10,000 in change.
        shows(payment, "Rp. 10,000");
        tap(payment, "Lunas");
        confirm();
        PrintDepositActivity receipt = open(payment, PrintDepositActivity.class).get();
        // 85,000 plus 50,000 gives 135,000 once the cash top-up is credited.
        assertEquals(135000, balance(8), 0);
        ByteArrayOutputStream printed = printer();
        // The receipt is printed into the captured stream and read back as text, so its layout can
        // be checked line by line.
        String out = print(receipt, printed);
        assertTrue(out.contains("Transaksi : DEP00004\n\nMetode   : Cash\n"));
        assertTrue(out.contains("Nama Pelanggan: Budi\n"));
        assertTrue(out.contains("Total Deposit\nRp. 50,000\n"));
    }

    @Test
    public void aQrTopUpIsCreditedOnlyOncePaid() {
        CustomerDetailActivity detail = budi();
        tap(detail, "Deposit");
        CustomerBalanceLogsActivity logs = open(detail, CustomerBalanceLogsActivity.class).get();
        tap(logs, "Tambah");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("20000");
        confirm();
        BalancePaymentSelectionActivity payment = open(logs, BalancePaymentSelectionActivity.class).get();
        // The system property is set only around this one selection and cleared right after, so
        // other spinners and tests are not affected by it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((Spinner) payment.findViewById(R.id.methodSpinner)).setSelection(1);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        tap(payment, "Lunas");
        confirm();
        // Choosing QR sends the flow back to the staff home, which then opens the QR display.
        MainStaffActivity home = open(payment, MainStaffActivity.class).get();
        QrPaymentDisplayActivity qr = open(home, QrPaymentDisplayActivity.class).get();
        shows(qr, "Rp. 20,000");
        // Before payment the balance is still the seeded 85,000.
        assertEquals(85000, balance(8), 0);
        // Completes the QR payment, after which the receipt opens from the QR screen.
        paidByQr();
        PrintDepositActivity receipt = open(qr, PrintDepositActivity.class).get();
        assertTrue(text(receipt).contains("Metode   : QRIS\n"));
        // 85,000 plus 20,000 gives 105,000, credited only after the payment arrived.
        assertEquals(105000, balance(8), 0);
    }

    @Test
    public void aUsedCreditCannotBeCanceledButTheWholeDepositCanBeRefunded() {
        CustomerDetailActivity detail = budi();
        tap(detail, "Deposit");
        CustomerBalanceLogsActivity logs = open(detail, CustomerBalanceLogsActivity.class).get();
        tap(logs, "Batal");
        confirm();
        // The seeded deposit has already been used, so cancelling that single entry is refused.
        assertEquals("Deposit sudah terpakai, tidak bisa dibatalkan\nOke\n", Support.dialogText());
        // The dialog is dismissed so the refund's own confirmation can be reached.
        ShadowDialog.getLatestDialog().dismiss();
        tap(logs, "Refund");
        confirm();
        toast("Deposit berhasil dibatalkan");
        // The refund brings the balance shown on screen to 0, and the recomputed balance agrees
        // with it.
        shows(logs, "Saldo\n0\n");
        assertEquals(0, balance(8), 0);
        // The refund is listed as a debit of the full 85,000.
        assertTrue(text(logs).contains("- Rp. 85,000"));
    }

    @Test
    public void cashbackAndCouponLogsListTheCustomersLedgers() {
        CustomerDetailActivity detail = budi();
        // Waits for the detail screen to finish loading before the ledger buttons are tapped.
        shows(detail, "Kupon");
        tap(detail, "Cashback");
        CustomerCachbackLogsActivity cashback = open(detail, CustomerCachbackLogsActivity.class).get();
        // The cashback log shows a 5,000 balance and its first entry number.
        shows(cashback, "Saldo\n5,000\nCB00001 - ");
        assertTrue(text(cashback).contains("+ Rp. 5,000"));
        tap(detail, "Kupon");
        CustomerCouponLogsActivity coupons = open(detail, CustomerCouponLogsActivity.class).get();
        // The coupon log shows a count of 2 and then the same vouchers listed on the order
        // summary.
        shows(coupons, "Jumlah\n2\n3x Voucher Wash 10 kg\n5x Wash Dry Iron");
    }
}
