/*
 * Drives offline mode from the login screen through the OTP, the offline login or default mode, to
 * the offline menu. The menu sends machine and plug commands straight to the Devices stub at the
 * typed address, and the tests check those commands. afterStaffLogout first logs in online so the
 * store's employees are stored, which the offline login with the same credentials needs.
 * loginScreen starts cold for the default-mode and wrong-OTP tests. The helpers chain: otpScreen
 * waits for the code, enterOtp types it into the first pin field, and controllerAt selects tipe 1
 * and types the IP.
 */
package mobile.saku.laundry;

import static mobile.saku.laundry.IotAndKioskJobsTest.clickRow;
import static mobile.saku.laundry.IotAndKioskJobsTest.confirm;
import static mobile.saku.laundry.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;

import backend.Devices;
import mobile.saku.laundry.activities.SplashScreenActivity;
import mobile.saku.laundry.activities.auth.LoginActivity;
import mobile.saku.laundry.activities.menu.MainStaffActivity;
import mobile.saku.laundry.activities.offlines.OfflineIntroductionActivity;
import mobile.saku.laundry.activities.offlines.OfflineLoginActivity;
import mobile.saku.laundry.activities.offlines.OfflineMachineSelectionActivity;
import mobile.saku.laundry.activities.offlines.OfflineMenuActivity;
import mobile.saku.laundry.activities.offlines.OfflineOTPInputActivity;
import mobile.saku.laundry.activities.staff.SettingsActivity;
import mobile.saku.laundry.core.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Offline mode. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

    @Before
    public void setUp() throws Exception {
        Support.reset();
    }

    @After
    public void tearDown() {
        // Restores 86,400,000 ms (24 hours), the validity that gives the 23:59 countdown in the
        // first test, so the 60-second value of the default-mode test cannot leak into later
        // tests.
        Devices.offlineValidMillis = 86400000L;
    }

    static LoginActivity loginScreen() {
        // Starting at the splash lets the app route to the login screen by itself.
        return Support.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class);
    }

    /** The staff works online (the store's employees are stored), then logs out. */
    static LoginActivity afterStaffLogout() {
        MainStaffActivity home = IotAndKioskJobsTest.login("staff", "staff123", MainStaffActivity.class);
        Support.waitFor(() -> shadowOf(home).getNextStartedActivity() != null); // the day's popup
        Support.click(home, "Pengaturan");
        SettingsActivity settings = Support.next(home, SettingsActivity.class);
        Support.click(settings, "Logout");
        // Confirms the logout dialog; only then does the app open the login screen.
        confirm();
        return Support.next(settings, LoginActivity.class);
    }

    static OfflineOTPInputActivity otpScreen(LoginActivity login) {
        Support.click(login, "Mode Offline");
        OfflineIntroductionActivity intro = Support.next(login, OfflineIntroductionActivity.class);
        Support.click(intro, "Lanjut");
        OfflineOTPInputActivity otp = Support.next(intro, OfflineOTPInputActivity.class);
        // Waits until the screen holds its code before a caller types one in.
        Support.waitFor(() -> otp.getCode() != null);
        return otp;
    }

    static OfflineLoginActivity enterOtp(OfflineOTPInputActivity otp, String code) {
        ((EditText) ((ViewGroup) otp.findViewById(R.id.pinview)).getChildAt(0)).setText(code);
        // Submit is what opens OfflineLoginActivity; a refused code shows a dialog instead, as the
        // last test checks.
        Support.click(otp, "Submit");
        return Support.next(otp, OfflineLoginActivity.class);
    }

    /** Tipe 1 (machine controller) at the IP typed in the menu. */
    static void controllerAt(OfflineMenuActivity menu, String ip) {
        ((Spinner) menu.findViewById(R.id.typeSpinner)).setSelection(0);
        // Selection 0 is stored as integration 1; waiting until it is stored keeps the IP below
        // from being typed under the previous type.
        Support.waitFor(() -> new Preferences(menu).getInt("offlineModeIntegration") == 1);
        Support.type(menu, R.id.ipConfigEditText, ip);
    }

    @Test
    public void staffStartsAndStopsAMachineOfflineAfterTheOtp() {
        LoginActivity login = afterStaffLogout();
        OfflineLoginActivity offline = enterOtp(otpScreen(login), "123456");
        // The OTP submit fetches /offline_auth.json from the device stub before the offline login
        // opens.
        assertEquals("/offline_auth.json", Devices.offlineAuthRequests.get(0));
        Support.type(offline, R.id.username, "staff");
        Support.type(offline, R.id.password, "staff123");
        Support.click(offline, "Masuk");
        OfflineMenuActivity menu = Support.next(offline, OfflineMenuActivity.class);
        // A countdown from 23:59 matches the 24-hour validity; offlineMode is stored as on by now.
        Support.waitFor(() -> text(menu).contains("23:59:"));
        assertTrue(new Preferences(menu).getBoolean("offlineMode"));
        // Points the menu at the machine stub's port on localhost, so the commands below reach
        // Devices.machineCommands.
        controllerAt(menu, "127.0.0.1:" + Devices.MACHINE_PORT);

        Support.click(menu, "Wash");
        OfflineMachineSelectionActivity wash = Support.next(menu, OfflineMachineSelectionActivity.class);
        clickRow(wash, "Washer 1");
        Support.waitFor(() -> Devices.machineCommands.contains("start sta_id=1"));
        // The first command is the token with 30 minutes; start follows it, as in the online flow.
        assertEquals("token min=30&sta_id=1", Devices.machineCommands.get(0));

        Support.click(menu, "Stop Mesin");
        OfflineMachineSelectionActivity stop = Support.next(menu, OfflineMachineSelectionActivity.class);
        clickRow(stop, "Washer 1");
        Support.waitFor(() -> Devices.machineCommands.contains("cancel min=30&sta_id=1"));
    }

    @Test
    public void thePlugOfTipe2IsSwitchedOnForTheDurationAndOff() {
        OfflineLoginActivity offline = enterOtp(otpScreen(afterStaffLogout()), "123456");
        Support.type(offline, R.id.username, "staff");
        Support.type(offline, R.id.password, "staff123");
        Support.click(offline, "Masuk");
        OfflineMenuActivity menu = Support.next(offline, OfflineMenuActivity.class);
        // No controllerAt here: the test waits until integration 2 is stored and then drives the
        // plug without typing an address.
        Support.waitFor(() -> new Preferences(menu).getInt("offlineModeIntegration") == 2);
        Support.click(menu, "Wash");
        clickRow(Support.next(menu, OfflineMachineSelectionActivity.class), "Washer 2 (plug)");
        // The plug gets a single backlog command that sets pulsetime1 and turns power on; stop
        // sends power off.
        Support.waitFor(() -> Devices.plugCommands.contains("backlog pulsetime1 1900;power on"));
        Support.click(menu, "Stop Mesin");
        clickRow(Support.next(menu, OfflineMachineSelectionActivity.class), "Washer 2 (plug)");
        Support.waitFor(() -> Devices.plugCommands.contains("power off"));
    }

    @Test
    public void defaultMachinesRunThroughTheIpSettingUntilTheOfflineTimeEnds() {
        // Shortens offline validity to one minute so the expiry can be reached by idling the
        // looper below.
        Devices.offlineValidMillis = 60000;
        OfflineLoginActivity offline = enterOtp(otpScreen(loginScreen()), "123456");
        Support.click(offline, "Default Mode");
        // Confirms default mode, which enters the menu without offline credentials.
        confirm();
        OfflineMenuActivity menu = Support.next(offline, OfflineMenuActivity.class);
        // Default mode comes with its own set of 10 machines instead of the store's.
        assertTrue(text(menu).contains("10 machines"));
        controllerAt(menu, "127.0.0.1:" + Devices.MACHINE_PORT);
        Support.click(menu, "Wash");
        clickRow(Support.next(menu, OfflineMachineSelectionActivity.class), "Machine Wash 1");
        Support.waitFor(() -> Devices.machineCommands.contains("start sta_id=1"));
        // Default machines run for 60 minutes, unlike the 30 of Washer 1.
        assertEquals("token min=60&sta_id=1", Devices.machineCommands.get(0));
        Support.click(menu, "Stop Mesin");
        clickRow(Support.next(menu, OfflineMachineSelectionActivity.class), "Machine Wash 1");
        Support.waitFor(() -> Devices.machineCommands.contains("cancel min=60&sta_id=1"));

        // Idling the main looper 61 seconds passes the one-minute validity; the menu then opens
        // the splash and switches offlineMode off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Support.next(menu, SplashScreenActivity.class);
        assertFalse(new Preferences(menu).getBoolean("offlineMode"));
    }

    @Test
    public void aWrongOtpIsRefused() {
        OfflineOTPInputActivity otp = otpScreen(loginScreen());
        ((EditText) ((ViewGroup) otp.findViewById(R.id.pinview)).getChildAt(0)).setText("000000");
        Support.click(otp, "Submit");
        // A wrong code only shows this dialog; no offline login screen opens.
        assertEquals("Invalid OTP code\nOke\n", Support.dialogText());
    }
}
