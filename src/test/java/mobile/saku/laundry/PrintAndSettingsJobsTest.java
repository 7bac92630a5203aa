package mobile.saku.laundry;

import static mobile.saku.laundry.CostBypassReportJobsTest.confirm;
import static mobile.saku.laundry.CostBypassReportJobsTest.data;
import static mobile.saku.laundry.CostBypassReportJobsTest.open;
import static mobile.saku.laundry.CostBypassReportJobsTest.shows;
import static mobile.saku.laundry.CostBypassReportJobsTest.tap;
import static mobile.saku.laundry.Support.text;
import static mobile.saku.laundry.CostBypassReportJobsTest.toast;
import static mobile.saku.laundry.CustomerDepositJobsTest.home;
import static mobile.saku.laundry.CustomerDepositJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import backend.BackendServer;
import backend.OrderEndpoints;
import backend.StaffCustomerEndpoints;
import io.realm.Realm;
import mobile.saku.laundry.activities.SplashScreenActivity;
import mobile.saku.laundry.activities.auth.LoginActivity;
import mobile.saku.laundry.activities.customers.QrPaymentDisplayActivity;
import mobile.saku.laundry.activities.menu.MainStaffActivity;
import mobile.saku.laundry.activities.staff.ChangeLanguageActivity;
import mobile.saku.laundry.activities.staff.MerchantRelationActivity;
import mobile.saku.laundry.activities.staff.SettingsActivity;
import mobile.saku.laundry.activities.staff.partner_promos.PartnerPromoActivity;
import mobile.saku.laundry.activities.staff.print.PrintOrderActivity;
import mobile.saku.laundry.activities.staff.print.PrintPromoActivity;
import mobile.saku.laundry.activities.staff.print.PrintTestActivity;
import mobile.saku.laundry.models.Order;
import mobile.saku.laundry.models.RequestLog;
import mobile.saku.laundry.services.FirebaseCloudMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

/** Printing over Bluetooth and sharing the e-receipt, partner promos, settings. */
@RunWith(RobolectricTestRunner.class)
public class PrintAndSettingsJobsTest {

    @Before
    public void setUp() throws Exception {
        Support.reset();
        prefs().set("lastSyncPopup", System.currentTimeMillis());
    }

    // ---- helpers ----

    /** Bluetooth on with no bonded device. */
    static BluetoothAdapter bluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A bonded printer; what reaches its serial socket is collected in the returned stream. */
    static ByteArrayOutputStream printer() throws IOException {
        BluetoothAdapter adapter = bluetooth();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Printer 58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        InputStream sink = socket.getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = sink.read()) >= 0; ) out.write(b);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return out;
    }

    /** Presses the button, picks the printer and waits until the print is over; the bytes as ISO-8859-1. */
    static String print(Activity screen, ByteArrayOutputStream out, String button) {
        Support.click(screen, button);
        Support.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4 && progress.isShowing(); i++)
            try {
                Support.waitFor(() -> !progress.isShowing());
            } catch (AssertionError tooSoon) {
            }
        assertFalse(progress.isShowing());
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static String print(Activity screen, ByteArrayOutputStream out) {
        return print(screen, out, "Print");
    }

    /** The text of the first GS v 0 raster image in the printed bytes, read as a QR code. */
    static String qr(String printed) throws Exception {
        byte[] b = printed.getBytes(StandardCharsets.ISO_8859_1);
        int at = printed.indexOf("\u001dv0\u0000"), w = (b[at + 4] & 255) * 8, h = (b[at + 6] & 255) + (b[at + 7] & 255) * 256;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = (b[at + 8 + y * w / 8 + x / 8] >> (7 - x % 8) & 1) == 1 ? 0xff000000 : 0xffffffff;
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** The payment gateway pays the latest QR payment and the push message tells the app. */
    static void paidByQr() {
        List<JsonObject> payments = BackendServer.all("payments");
        StaffCustomerEndpoints.pay(payments.get(payments.size() - 1).get("id").getAsInt());
        Robolectric.setupService(FirebaseCloudMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("app").setData(Map.of("type", "payment_completed", "data", "{}")).build());
    }

    /** Order 1 (paid in cash, washed) as the order screens saved it, and its receipt screen opened as after payment. */
    static PrintOrderActivity receipt() {
        home();
        Realm.getDefaultInstance().executeTransaction(r -> Order.Companion.fromJSON(r, OrderEndpoints.orderJson(BackendServer.find("orders", 1))));
        Intent paid = new Intent(RuntimeEnvironment.getApplication(), MainStaffActivity.class).putExtra("type", "payment").putExtra("orderID", 1);
        PrintOrderActivity receipt = Support.next(Robolectric.buildActivity(MainStaffActivity.class, paid).setup().get(), PrintOrderActivity.class);
        shows(receipt, "ORD00001\n\nASLI\n");
        return receipt;
    }

    static SettingsActivity settings() {
        MainStaffActivity home = home();
        tap(home, "Pengaturan");
        return open(home, SettingsActivity.class).get();
    }

    // ---- printing ----

    @Test
    public void anOrdersReceiptPrintsOnTheBondedPrinterAndIsSharedOnWhatsapp() throws Exception {
        PrintOrderActivity receipt = receipt();
        String out = print(receipt, printer());
        assertTrue(out.contains("\n\nTanggal "));
        assertTrue(out.contains("Laundry Central\nJl. Merdeka 1, Jakarta\nTelp 0215550100\n"));
        assertTrue(out.contains("Nama  : Customer One\n"));
        assertTrue(out.contains(String.format("%-28s%-6s%-7s\n", "3.0x Wash Dry Iron", "12", "21,000")));
        assertTrue(out.contains("Aktifitas Kerja:\n"));
        assertEquals("http://cloud.receipts.example/e-receipt/INV00001", qr(out));
        shows(receipt, "SALINAN");

        tap(receipt, "Share");
        Intent share = shadowOf(receipt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals("https://api.whatsapp.com/send/?phone=081200000001&text=Your laundry receipt", share.getDataString());
    }

    @Test
    public void aWorkOrderLeavesOutTheStoreAndFooterAndCarriesTheOrderQr() throws Exception {
        BackendServer.find("stores", 1).addProperty("qrCodeTransactionPrintWO", true);
        PrintOrderActivity receipt = receipt();
        String out = print(receipt, printer(), "Print WO");
        assertTrue(out.startsWith("\u001b!\u0003\u001b!\u0008\u001ba\u0000=== QR CODE ORDER ===\n"));
        assertEquals("ORD00001", qr(out));
        assertTrue(out.contains("Nama  : Customer One\n"));
        assertFalse(out.contains("Jl. Merdeka"));
        assertFalse(out.contains("Scan QR"));
        shows(receipt, "ASLI");
    }

    @Test
    public void thePrinterTestAsksToPairAPrinterThenPrintsEverySize() throws Exception {
        SettingsActivity settings = settings();
        tap(settings, "Tes printer");
        PrintTestActivity test = open(settings, PrintTestActivity.class).get();
        bluetooth();
        Support.click(test, "Print");
        assertEquals("Printer kosong\nList paired device printer anda kosong, pairing sekarang?\nBatal\nYa\n", Support.dialogText());
        confirm();
        Intent[] started = new Intent[1];
        Support.waitFor(() -> (started[0] = shadowOf(test).getNextStartedActivity()) != null);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started[0].getAction());
        String out = print(test, printer());
        assertEquals("\u001b!\u0003\u001b!\u0003\u001ba\u0000Tanggal: 000000000\n\u001b!\u0008\u001ba\u0000Tanggal: 111111111\n"
                + "\u001b!\u0020\u001ba\u0000Tanggal: 222222222\n\u001b!\u0010\u001ba\u0000Tanggal: 333333333\n", out);
    }

    // ---- partner promos ----

    @Test
    public void aPhoneCreditSaleIsPaidByQrAndItsReceiptShown() {
        MainStaffActivity home = home();
        tap(home, "Promo Partner");
        PartnerPromoActivity promo = open(home, PartnerPromoActivity.class).get();
        Support.type(promo, R.id.mobileNumberEditText, "081299990000");
        tap(promo, "Pulsa 10.000");
        confirm();
        QrPaymentDisplayActivity qr = open(open(promo, MainStaffActivity.class).get(), QrPaymentDisplayActivity.class).get();
        shows(qr, "Rp. 11,500");
        JsonObject sale = data("promoSales").get(0);
        assertFalse(sale.get("paid").getAsBoolean());
        paidByQr();
        PrintPromoActivity receipt = open(qr, PrintPromoActivity.class).get();
        assertTrue(text(receipt).contains("No. HP : 081299990000\n"));
        assertTrue(text(receipt).contains(String.format("%-34s%-7s\n====", "Pulsa 10.000", "11,500")));
        assertTrue(sale.get("paid").getAsBoolean());
    }

    @Test
    public void aSaleNeedsANumberAndReprintingNeedsAPaidSale() {
        MainStaffActivity home = home();
        tap(home, "Promo Partner");
        PartnerPromoActivity promo = open(home, PartnerPromoActivity.class).get();
        tap(promo, "Paket Data 5 GB");
        assertEquals("Silahkan isi nomor HP terlebih dahulu\nOke\n", Support.dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        tap(promo, "Print");
        toast("Belum ada transaksi");
        JsonObject sale = new JsonObject();
        for (String kv : new String[]{"store=1", "name=Paket Data 5 GB", "price=45000", "mobile_number=081277770000", "paid=true", "code=PRM00007"})
            sale.addProperty(kv.split("=")[0], kv.split("=")[1]);
        BackendServer.insert("promoSales", sale);
        tap(promo, "Print");
        PrintPromoActivity receipt = open(promo, PrintPromoActivity.class).get();
        assertTrue(text(receipt).contains("No. HP : 081277770000\n"));
    }

    // ---- settings ----

    @Test
    public void settingsShowTheCsPasswordOpenMerchantRelationsAndLogOut() {
        SettingsActivity settings = settings();
        shows(settings, "Password CS\ncs123");
        tap(settings, "Merchant relation");
        MerchantRelationActivity relation = open(settings, MerchantRelationActivity.class).get();
        tap(relation, "Tina Trainer");
        assertEquals("https://api.whatsapp.com/send/?phone=081200000099", shadowOf(relation).getNextStartedActivity().getDataString());
        tap(settings, "Logout");
        confirm();
        open(settings, LoginActivity.class);
        assertTrue(BackendServer.sessions.isEmpty());
        assertEquals("", prefs().getString("sessionKey"));
    }

    @Test
    public void storedRequestLogsAreSentOnceAndThenDeleted() {
        JsonObject login = BackendServer.find("stores", 1).getAsJsonObject("login");
        login.addProperty("employeeStoreTrackLogRequest", true);
        SettingsActivity settings = settings();
        tap(settings, "Kirim log");
        confirm();
        toast("Tidak ada log");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            for (int i = 1; i <= 2; i++) {
                RequestLog log = new RequestLog();
                log.setId(i);
                log.setDetail("items/set-start-wash-machine/ " + i);
                r.copyToRealmOrUpdate(log);
            }
        });
        tap(settings, "Kirim log");
        confirm();
        toast("Log berhasil dikirim");
        assertEquals("items/set-start-wash-machine/ 1\nitems/set-start-wash-machine/ 2\n", data("requestLogs").get(0).get("detail").getAsString());
        assertEquals(0, realm.where(RequestLog.class).count());
    }

    /** The phone's contacts: name and number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{1, "Budi", "0812-0000-0008"});
            c.addRow(new Object[]{2, "Rina", "+62 812 3456 7890"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactsAreUploadedAsCustomersLeavingKnownNumbersOut() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        SettingsActivity settings = settings();
        tap(settings, "Sync kontak");
        assertEquals("Yakin akan mengupload 2 kontak ke cloud?\nTidak\nYa\n", Support.dialogText());
        confirm();
        toast("1 kontak berhasil di upload");
        JsonObject rina = BackendServer.first("users", "mobile_number", "081234567890");
        assertEquals("Rina 1 1", rina.get("name").getAsString() + " " + rina.get("type") + " " + rina.get("store_preference"));
    }

    /** Settings, change language, the choice; the app restarts at the splash screen, which opens the home again. */
    static MainStaffActivity chooseLanguage(SettingsActivity settings, String choice) {
        tap(settings, settings.getString(R.string.change_language));
        ChangeLanguageActivity language = open(settings, ChangeLanguageActivity.class).get();
        tap(language, choice);
        MainStaffActivity home = open(open(language, SplashScreenActivity.class).get(), MainStaffActivity.class).get();
        shows(home, "Token : 1200"); // the store's details are in, so no reply reaches the next test
        return home;
    }

    @Test
    public void aChosenLanguageShowsTheScreensInItAfterTheRestart() {
        Locale before = Locale.getDefault();
        try {
            MainStaffActivity home = chooseLanguage(settings(), "English");
            assertEquals("en", prefs().getString("language"));
            shows(home, "Add Order\nOrder List");
            tap(home, "Settings");
            home = chooseLanguage(open(home, SettingsActivity.class).get(), "Bahasa Indonesia");
            assertEquals("in", prefs().getString("language"));
            shows(home, "Tambah Order\nDaftar Order");
        } finally {
            Locale.setDefault(before);
        }
    }
}
