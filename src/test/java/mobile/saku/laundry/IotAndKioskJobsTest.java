/*
 * Exercises the IoT merchant and self-service kiosk paths end to end. Tests log in through the
 * same splash and login screens, then read BackendServer records and the Devices command list to
 * confirm what the app sent. Payments are completed from outside the app by calling
 * IotEndpoints.qrPaid or CourierEndpoints.qrPaid. For the merchant, a payment_completed message is
 * also fed to FirebaseCloudMessagingService. After a screen finishes, back is called with that
 * screen and its caller before the caller's next screen is read. The static helpers clickRow,
 * select and confirm hold no state, and CustomerJobsTest uses clickRow too.
 */
package mobile.saku.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static mobile.saku.laundry.CostBypassReportJobsTest.back;
import static mobile.saku.laundry.Support.find;
import static mobile.saku.laundry.Support.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import backend.BackendServer;
import backend.CourierEndpoints;
import backend.Devices;
import backend.IotEndpoints;
import com.google.firebase.messaging.RemoteMessage;
import mobile.saku.laundry.activities.SplashScreenActivity;
import mobile.saku.laundry.activities.auth.LoginActivity;
import mobile.saku.laundry.activities.customers.QrPaymentDisplayActivity;
import mobile.saku.laundry.activities.menu.MainStaffIotMerchantActivity;
import mobile.saku.laundry.activities.old_self_services.ItemsSelfServiceActivity;
import mobile.saku.laundry.activities.old_self_services.LoginSelfServiceActivity;
import mobile.saku.laundry.activities.old_self_services.MainOldSelfServiceActivity;
import mobile.saku.laundry.activities.old_self_services.RegisterSelfServiceActivity;
import mobile.saku.laundry.activities.old_self_services.StartMachineSuccessActivity;
import mobile.saku.laundry.activities.self_services.MainSelfServiceActivity;
import mobile.saku.laundry.activities.self_services.PrintSelfServiceOrderActivity;
import mobile.saku.laundry.activities.self_services.SettingsSelfServiceActivity;
import mobile.saku.laundry.activities.staff.EmployeeSelectionActivity;
import mobile.saku.laundry.activities.staff.MachineSelectionActivity;
import mobile.saku.laundry.activities.staff.customers.CustomerSelectionActivity;
import mobile.saku.laundry.activities.staff.orders.MachineTransactionActivity;
import mobile.saku.laundry.activities.staff.orders.PaymentMethodSelectionActivity;
import mobile.saku.laundry.activities.staff.orders.PaymentSelectionActivity;
import mobile.saku.laundry.activities.staff.orders.StartMachineV2Activity;
import mobile.saku.laundry.activities.staff.reports.ReportMachineActivity;
import mobile.saku.laundry.activities.staff.reports.ReportMachineTransactionActivity;
import mobile.saku.laundry.activities.staff.reports.ReportMachineTransactionDetailsActivity;
import mobile.saku.laundry.core.Preferences;
import mobile.saku.laundry.services.FirebaseCloudMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** IoT merchant and self-service kiosks. */
@RunWith(RobolectricTestRunner.class)
public class IotAndKioskJobsTest {

    @Before
    public void setUp() throws Exception {
        // Called before every test, because tests here read the last transaction or order and
        // check the machine command list.
        Support.reset();
    }

    /**
     * Logs in with any account and returns the screen of the given class that login leads to.
     * Which home opens depends on the account.
     */
    static <T extends Activity> T login(String user, String password, Class<T> home) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        LoginActivity login = Support.next(splash, LoginActivity.class);
        Support.type(login, R.id.username, user);
        Support.type(login, R.id.password, password);
        Support.click(login, "Masuk");
        return Support.next(login, home);
    }

    /** Clicks the clickable row (or button) around the text. */
    static void clickRow(Activity a, String label) {
        // Searches the activity's whole window.
        clickRow(a.getWindow().getDecorView(), label);
    }

    static void clickRow(View root, String label) {
        // Waits for the label to appear first, because lists fill asynchronously.
        Support.waitFor(() -> find(root, label) != null);
        // The climb up the parents has no stop at the root. An ancestor with a click listener must
        // therefore exist, so tapping a row's text clicks the row itself.
        View v = find(root, label);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static void select(Spinner spinner, String label) {
        // Matches items by their toString, so the label must match exactly. If several items
        // match, the last one wins. If none match, the wait below cannot be met.
        for (int i = 0; i < spinner.getCount(); i++)
            if (label.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        Support.waitFor(() -> label.equals(spinner.getSelectedItem().toString()));
    }

    static void confirm() {
        // Presses the positive button of the latest dialog. That dialog must be an androidx
        // AlertDialog, or the cast fails.
        Support.dialogText();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** From the IoT home: Wash/Dry, the machine, the payment method, confirmed. */
    static void sell(MainStaffIotMerchantActivity home, String button, String machine, String method) {
        // The sale does not start until Preferences holds a non-empty csPassword after login.
        Support.waitFor(() -> !new Preferences(home).getString("csPassword").isEmpty());
        Support.click(home, button);
        MachineSelectionActivity machines = Support.next(home, MachineSelectionActivity.class);
        clickRow(machines, machine);
        // The machine choice is handed back to home before the payment method screen is expected
        // from home.
        back(machines, home);
        PaymentMethodSelectionActivity pay = Support.next(home, PaymentMethodSelectionActivity.class);
        select(pay.findViewById(R.id.methodSpinner), method);
        // Takes the label from R.string.paid, so the test follows the app's own text.
        Support.click(pay, pay.getString(R.string.paid));
        confirm();
        back(pay, home);
    }

    static JsonObject lastTransaction() {
        // Returns the newest machine transaction, the last one in the list.
        return BackendServer.all("machineTransactions").get(BackendServer.all("machineTransactions").size() - 1);
    }

    @Test
    public void iotMerchantSellsAWashByQrFindsItsQrInTheTransactionListAndGetsItPaid() {
        MainStaffIotMerchantActivity home = login("iot", "iot123", MainStaffIotMerchantActivity.class);
        sell(home, "Wash", "Koin Washer 1", "QRIS");
        QrPaymentDisplayActivity qr = Support.next(home, QrPaymentDisplayActivity.class);
        assertTrue(text(qr).contains("Rp. 12,000"));
        JsonObject t = lastTransaction();
        assertEquals(33, t.get("machine").getAsInt());
        assertEquals(1, t.get("status").getAsInt());
        assertEquals(2, t.get("payment_method").getAsInt());

        Support.click(home, "Transaksi");
        MachineTransactionActivity list = Support.next(home, MachineTransactionActivity.class);
        // Tapping "Bayar" on the unpaid row reopens its QR. The same payment id is then found
        // under paymentID in Preferences.
        clickRow(list, "Bayar");
        assertTrue(text(list).contains("Koin Washer 1"));
        back(list, home);
        QrPaymentDisplayActivity again = Support.next(home, QrPaymentDisplayActivity.class);
        assertTrue(text(again).contains("Rp. 12,000"));
        assertEquals(t.get("payment").getAsInt(), new Preferences(again).getInt("paymentID"));

        // Marks the payment paid on the backend first, so that the push delivered next finds it
        // paid.
        IotEndpoints.qrPaid(t.get("payment").getAsInt());
        // Delivers a payment_completed message with empty data straight to the messaging service,
        // which is how the app learns of the payment here.
        Robolectric.setupService(FirebaseCloudMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .setData(java.util.Map.of("type", "payment_completed", "data", "{}")).build());
        back(again, home);
        MachineTransactionActivity paid = Support.next(home, MachineTransactionActivity.class);
        // Once paid, the row offers "Nyalakan Mesin" and the transaction reaches status 2.
        Support.waitFor(() -> text(paid).contains("Nyalakan Mesin"));
        assertEquals(2, t.get("status").getAsInt());
    }

    @Test
    public void cashIsPaidAtOnceSoTheMachineStartsAndTheReportsCountIt() {
        MainStaffIotMerchantActivity home = login("iot", "iot123", MainStaffIotMerchantActivity.class);
        sell(home, "Dry", "Koin Dryer 1", "Cash");
        MachineTransactionActivity list = Support.next(home, MachineTransactionActivity.class);
        // Cash skips the QR: home opens the transaction list, and the transaction is already at
        // status 2.
        assertEquals(2, lastTransaction().get("status").getAsInt());
        clickRow(list, "Nyalakan Mesin");
        StartMachineV2Activity start = Support.next(list, StartMachineV2Activity.class);
        Support.click(start, "Lapor");
        // "Lapor" must move the transaction to status 3 before "Mulai" is tapped.
        Support.waitFor(() -> lastTransaction().get("status").getAsInt() == 3);
        Support.click(start, "Mulai");
        Support.waitFor(start::isFinishing);
        // The machine received a token command with min=40 for station 34, followed by the start
        // command, in that order.
        assertEquals("token min=40&sta_id=34", Devices.machineCommands.get(0));
        assertEquals("start sta_id=34", Devices.machineCommands.get(1));

        Support.click(home, "Laporan Mesin");
        ReportMachineActivity machines = Support.next(home, ReportMachineActivity.class);
        // The machine report shows one cycle after that single start.
        Support.waitFor(() -> "1".contentEquals(((TextView) machines.findViewById(R.id.totalCycleTextView)).getText()));

        Support.click(home, "Laporan Pendapatan");
        ReportMachineTransactionActivity report = Support.next(home, ReportMachineTransactionActivity.class);
        Support.waitFor(() -> text(report).contains("Rp. 15,000"));
        assertEquals("1", ((TextView) report.findViewById(R.id.totalTransactionTextView)).getText().toString());
        RecyclerView days = report.findViewById(R.id.recyclerView);
        // Scrolls to the last day row so it is laid out before clickRow searches the attached
        // views for "1".
        days.scrollToPosition(days.getAdapter().getItemCount() - 1);
        clickRow(days, "1");
        ReportMachineTransactionDetailsActivity details = Support.next(report, ReportMachineTransactionDetailsActivity.class);
        Support.waitFor(() -> text(details).contains("Cash"));
    }

    /** The customer pays the shown QR (the payment gateway's notice) and taps "Sudah Bayar". */
    static void payQr(Activity qr, String amount) {
        Support.waitFor(() -> text(qr).contains(amount));
        // Marks paid the payment whose id the QR screen saved in Preferences, before "Sudah Bayar"
        // asks the app to check.
        CourierEndpoints.qrPaid(new Preferences(qr).getInt("paymentID"));
        Support.click(qr, "Sudah Bayar");
    }

    static JsonObject lastOrder() {
        // Returns the newest order, the last one in the list.
        return BackendServer.all("orders").get(BackendServer.all("orders").size() - 1);
    }

    @Test
    public void kioskSellsAWashPaidByQrPrintsTheReceiptAndStartsTheMachine() {
        MainSelfServiceActivity kiosk = login("kiosk", "kiosk123", MainSelfServiceActivity.class);
        Support.click(kiosk, "Cari");
        CustomerSelectionActivity customers = Support.next(kiosk, CustomerSelectionActivity.class);
        Support.type(customers, R.id.nameEditText, "Budi");
        // Clicks only inside the recycler view, because the typed name "Budi" also appears in the
        // search field.
        clickRow(customers.findViewById(R.id.recyclerView), "Budi");
        back(customers, kiosk);
        // "Saldo" shows once the chosen customer is displayed on the kiosk.
        Support.waitFor(() -> text(kiosk).contains("Saldo"));
        clickRow(kiosk, "Self Service Wash");
        PaymentSelectionActivity pay = Support.next(kiosk, PaymentSelectionActivity.class);
        select(pay.findViewById(R.id.methodSpinner), "QRIS");
        Support.click(pay, pay.getString(R.string.paid));
        confirm();
        back(pay, kiosk);
        Activity qr = Support.next(kiosk, mobile.saku.laundry.activities.self_services.SelfServiceQRPaymentActivity.class);
        // The single self-service wash is priced at Rp. 10,000 here.
        payQr(qr, "Rp. 10,000");
        back(qr, kiosk);

        PrintSelfServiceOrderActivity receipt = Support.next(kiosk, PrintSelfServiceOrderActivity.class);
        assertTrue(text(receipt).contains("Budi (081200000008)"));
        Support.click(receipt, "Bagikan");
        // Sharing starts an activity whose data is a send link carrying the customer's phone
        // number.
        assertTrue(shadowOf(receipt).getNextStartedActivity().getDataString().startsWith("https://api.whatsapp.com/send/?phone=081200000008"));
        Support.click(receipt, "Pilih Mesin");
        back(receipt, kiosk);
        // Choosing a machine on the receipt opens StartMachineV2Activity, which in turn opens
        // machine selection itself.
        StartMachineV2Activity start = Support.next(kiosk, StartMachineV2Activity.class);
        MachineSelectionActivity machines = Support.next(start, MachineSelectionActivity.class);
        clickRow(machines, "Washer 1");
        back(machines, start);
        // The worker is picked by tapping the created-by field, which opens employee selection.
        start.findViewById(R.id.createdByTextView).performClick();
        EmployeeSelectionActivity worker = Support.next(start, EmployeeSelectionActivity.class);
        clickRow(worker, "Kiosk");
        back(worker, start);
        Support.click(start, "Lapor");
        Support.waitFor(() -> start.findViewById(R.id.startButton).getVisibility() == View.VISIBLE);
        Support.click(start, "Mulai");
        back(start, kiosk);
        assertTrue(Devices.machineCommands.contains("start sta_id=1"));
        JsonObject item = BackendServer.where("items", "order", lastOrder().get("id")).get(0);
        // After the start, the order's item counts one wash start and the kiosk clears the
        // selected customer.
        assertEquals(1, item.get("total_start_wash").getAsInt());
        assertEquals("", ((TextView) kiosk.findViewById(R.id.customerNameTextView)).getText().toString());
    }

    @Test
    public void kioskServiceNeedsACustomerFirst() {
        MainSelfServiceActivity kiosk = login("kiosk", "kiosk123", MainSelfServiceActivity.class);
        clickRow(kiosk, "Self Service Wash");
        // Without a chosen customer, the service tap only shows this dialog.
        assertEquals("Silahkan pilih customer dahulu.\nOke\n", Support.dialogText());
    }

    @Test
    public void kioskSettingsLogOutOnlyWithThePassword() {
        MainSelfServiceActivity kiosk = login("kiosk", "kiosk123", MainSelfServiceActivity.class);
        Support.click(kiosk, "Pengaturan");
        SettingsSelfServiceActivity settings = Support.next(kiosk, SettingsSelfServiceActivity.class);
        Support.click(settings, "Keluar");
        Support.dialogText();
        // The first password dialog gets a wrong value typed into its input field.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.input)).setText("wrong");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checks that the latest dialog is showing and reads exactly "Wrong password" with its
        // button, not just that some dialog exists.
        Support.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && Support.allText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).equals("Wrong password\nOke\n"));
        Support.click(settings, "Keluar");
        Support.dialogText();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) again.findViewById(R.id.input)).setText("kiosk123");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.next(settings, LoginActivity.class);
        // Logging out with the right password clears the sessionKey in Preferences.
        assertTrue(new Preferences(settings).getString("sessionKey").isEmpty());
    }

    /** The kiosk device is set up by the store's kiosk login; customers then use the old kiosk's own launcher entry. */
    static LoginSelfServiceActivity oldKiosk() {
        // The MainSelfServiceActivity that the kiosk login reaches is not used afterwards.
        login("kiosk", "kiosk123", MainSelfServiceActivity.class);
        return Robolectric.buildActivity(LoginSelfServiceActivity.class).setup().get();
    }

    @Test
    public void oldKioskCustomerBuysCyclesPaysByQrAndStartsOneOnAMachine() {
        LoginSelfServiceActivity login = oldKiosk();
        Support.type(login, R.id.username, "081200000001");
        Support.type(login, R.id.password, "customer123");
        Support.click(login, "Masuk");
        MainOldSelfServiceActivity main = Support.next(login, MainOldSelfServiceActivity.class);
        // The greeting shows 0 wash/dry cycles before anything is bought.
        Support.waitFor(() -> text(main).contains("Hi Customer One\nAnda memilik 0 (WASH/DRY)"));
        Support.waitFor(() -> find(main.getWindow().getDecorView(), "Self Service Wash") != null);
        // Each service row's parent holds its add icon. Two washes and one dry make 3 cycles,
        // which the QR shows as Rp. 30,000.
        View wash = ((View) find(main.getWindow().getDecorView(), "Self Service Wash").getParent()).findViewById(R.id.addIcon);
        wash.performClick();
        wash.performClick();
        ((View) find(main.getWindow().getDecorView(), "Self Service Dry").getParent()).findViewById(R.id.addIcon).performClick();
        Support.click(main, "Bayar");
        Activity qr = Support.next(main, mobile.saku.laundry.activities.old_self_services.SelfServiceQRPaymentActivity.class);
        // The order already exists for store 1 before it is paid.
        assertEquals(1, lastOrder().get("store").getAsInt());
        payQr(qr, "Rp. 30,000");
        back(qr, main);

        ItemsSelfServiceActivity items = Support.next(main, ItemsSelfServiceActivity.class);
        assertTrue(text(items).contains("Anda memilik 3 (WASH/DRY)"));
        // The two washes bought show as 2 remaining.
        assertEquals("2", text(items, R.id.washRemaining));
        Support.click(items, "Wash");
        StartMachineV2Activity start = Support.next(items, StartMachineV2Activity.class);
        start.findViewById(R.id.machineTextView).performClick();
        MachineSelectionActivity machines = Support.next(start, MachineSelectionActivity.class);
        clickRow(machines, "Washer 1");
        back(machines, start);
        Support.click(start, "Lapor");
        Support.waitFor(() -> start.findViewById(R.id.startButton).getVisibility() == View.VISIBLE);
        Support.click(start, "Mulai");
        back(start, items);
        StartMachineSuccessActivity done = Support.next(items, StartMachineSuccessActivity.class);
        assertTrue(Devices.machineCommands.contains("start sta_id=1"));
        Support.click(done, "Selesai");
        // Finishing returns to the old kiosk login, ready for the next customer.
        Support.next(done, LoginSelfServiceActivity.class);
    }

    @Test
    public void oldKioskRegistersACustomerOfTheKiosksStore() {
        LoginSelfServiceActivity login = oldKiosk();
        Support.click(login, "Daftar");
        RegisterSelfServiceActivity register = Support.next(login, RegisterSelfServiceActivity.class);
        // Submitting the empty form asks for the name first.
        Support.click(register, "Daftar");
        assertEquals("Harap masukan nama Anda.\nOke\n", Support.dialogText());
        Support.type(register, R.id.name, "Sari");
        Support.type(register, R.id.phone, "081299990000");
        Support.type(register, R.id.email, "sari@example.com");
        Support.type(register, R.id.password, "sari123");
        Support.click(register, "Daftar");
        MainOldSelfServiceActivity main = Support.next(register, MainOldSelfServiceActivity.class);
        Support.waitFor(() -> text(main).contains("Hi Sari"));
        // The new user's store_preference must be 1, the store of the kiosk that registered them.
        assertEquals(1, BackendServer.first("users", "mobile_number", "081299990000").get("store_preference").getAsInt());
    }

    @Test
    public void oldKioskForgotPasswordSendsTheLinkToTheEmail() {
        LoginSelfServiceActivity login = oldKiosk();
        Support.click(login, "Lupa password?");
        Support.dialogText();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.input)).setText("customer@example.com");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success is shown only as a toast naming the email, so the test waits on the latest toast
        // text.
        Support.waitFor(() -> "Link untuk merest password telah dikirimkan ke email customer@example.com"
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
