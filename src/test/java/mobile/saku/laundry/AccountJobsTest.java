/*
 * Drives the account flows end to end under Robolectric, one screen at a time, starting each test
 * with Support.reset(). A Preferences on the test application reads what the app stored
 * (sessionKey, type, id, fcmToken). BackendServer's collections and sessions map show what the
 * backend recorded. The helpers chain screens: loginScreen builds the splash activity and waits
 * for LoginActivity, and logIn types credentials and presses "Masuk". Support.next then hands over
 * the screen the previous one started, as the expected class. Buttons and dialog entries are found
 * by their visible Indonesian labels, so these tests depend on those strings.
 */
package mobile.saku.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import backend.BackendServer;
import mobile.saku.laundry.activities.SplashScreenActivity;
import mobile.saku.laundry.activities.auth.ChangePasswordActivity;
import mobile.saku.laundry.activities.auth.CheckAccountActivity;
import mobile.saku.laundry.activities.auth.CompleteProfileActivity;
import mobile.saku.laundry.activities.auth.LoginActivity;
import mobile.saku.laundry.activities.auth.RegistrationActivity;
import mobile.saku.laundry.activities.auth.ResetPasswordActivity;
import mobile.saku.laundry.activities.auth.StoreSelectionForAuthActivity;
import mobile.saku.laundry.activities.menu.MainCourierActivity;
import mobile.saku.laundry.activities.menu.MainCustomerActivity;
import mobile.saku.laundry.activities.menu.MainStaffActivity;
import mobile.saku.laundry.activities.staff.PopupActivity;
import mobile.saku.laundry.activities.menu.MainStaffIotMerchantActivity;
import mobile.saku.laundry.activities.menu.MainWorkshopActivity;
import mobile.saku.laundry.activities.offlines.OfflineMenuActivity;
import mobile.saku.laundry.activities.self_services.MainSelfServiceActivity;
import mobile.saku.laundry.core.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start routes, each role's login, Google/Facebook, sign-up, reset and change password, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * This is read after each flow to check what the app kept or cleared.
     */
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        Support.reset();
        // It uses the same application context the activities get under Robolectric, which is how
        // the tests see values the app wrote.
        prefs = new Preferences(RuntimeEnvironment.getApplication());
    }

    private LoginActivity loginScreen() {
        // With no session stored, the splash screen's own routing ends at LoginActivity, and this
        // waits for that screen.
        return Support.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class);
    }

    /**
     * home is the activity class the login is expected to open for this account.
     */
    private <T extends Activity> T logIn(String username, String password, Class<T> home) {
        LoginActivity login = loginScreen();
        Support.type(login, R.id.username, username);
        Support.type(login, R.id.password, password);
        // "Masuk" is the login button's label. Clicks here are found by text, not by id.
        Support.click(login, "Masuk");
        return Support.next(login, home);
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case. For
     * that reason, only exact matches are clicked, so "Ya" won't hit a longer label that contains
     * it.
     */
    private static void clickInDialog(String text) {
        Support.dialogText();
        ArrayList<View> views = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // With the text flag only TextViews add themselves to the list, so the cast holds.
        for (View v : views) if (text.contentEquals(((TextView) v).getText())) v.performClick();
    }

    /** The activity the screen starts next, by class (without starting it). */
    private static String nextScreen(Activity from) {
        // A one-element array lets the lambda pass the intent out, because Java lambdas can
        // capture only effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns. The loop therefore polls until one
        // appears and keeps that very intent.
        Support.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    private static JsonObject user(String field, String value) {
        return BackendServer.first("users", field, value);
    }

    // ---- start ----

    @Test
    public void restartWithAStoredSessionOpensTheRolesHome() {
        // The first login stores the session. A splash screen built afterwards must go straight to
        // the customer home, with no login screen in between.
        logIn("customer", "customer123", MainCustomerActivity.class);
        Support.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), MainCustomerActivity.class);
    }

    @Test
    public void offlineModeWinsOverTheSession() {
        // A staff login lands on MainStaffActivity, which then starts PopupActivity. Both are
        // consumed before offline mode is switched on.
        Support.next(logIn("staff", "staff123", MainStaffActivity.class), PopupActivity.class); // the store's message
        prefs.set("offlineMode", true);
        // Only the class name is compared. With offlineMode true, the splash starts
        // OfflineMenuActivity although a staff session is stored.
        assertEquals(OfflineMenuActivity.class.getName(), nextScreen(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()));
    }

    @Test
    public void selfServiceModeOverridesTheUserType() {
        logIn("kiosk", "kiosk123", MainSelfServiceActivity.class);
        // The stored type after the kiosk login is 2. Restarting the splash follows that stored
        // value back to the self-service home.
        assertEquals(2, prefs.getInt("type"));
        Support.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), MainSelfServiceActivity.class);
    }

    @Test
    public void aFailedSyncStillOpensTheLogin() {
        // The base URL points at local port 1, so the start-up requests fail. The splash must
        // still end at the login screen.
        prefs.set("TEST_BASE_URL", "http://127.0.0.1:1/");
        loginScreen();
    }

    // ---- log in ----

    @Test
    public void eachRoleLogsInToItsHome() throws Exception {
        // Each username is paired with the home class it should reach. The seeded password is the
        // username plus "123", e.g. courier and courier123.
        Object[][] roles = {{"customer", MainCustomerActivity.class}, {"courier", MainCourierActivity.class},
                {"workshop", MainWorkshopActivity.class}, {"iot", MainStaffIotMerchantActivity.class},
                {"kiosk", MainSelfServiceActivity.class}};
        for (Object[] role : roles) {
            // Every role starts from a fresh reset, as at the start of a test, so one role's login
            // doesn't carry into the next.
            Support.reset();
            // asSubclass narrows the raw Class to meet logIn's Activity bound. A class that isn't
            // an Activity would throw ClassCastException here.
            logIn((String) role[0], role[0] + "123", ((Class<?>) role[1]).asSubclass(Activity.class));
            JsonObject u = user("username", (String) role[0]);
            // The stored session key must map, in the backend's sessions, to this user's id. The
            // unboxing cast throws if the key isn't there.
            assertEquals(u.get("id").getAsInt(), (int) BackendServer.sessions.get(prefs.getString("sessionKey")));
            assertEquals(u.get("type").getAsInt(), prefs.getInt("type"));
        }
    }

    @Test
    public void anEmployeeWithoutPermissionsIsNotLetIn() {
        // JsonObject.add replaces an existing member, so the courier's permissions become an empty
        // array before the login.
        BackendServer.first("employees", "username", "courier").add("permissions", new JsonArray());
        LoginActivity login = loginScreen();
        Support.type(login, R.id.username, "courier");
        Support.type(login, R.id.password, "courier123");
        Support.click(login, "Masuk");
        // The refusal appears only as a toast, so this polls until the latest toast equals the
        // app's string.
        Support.waitFor(() -> login.getString(R.string.login_page_not_permissions_message).equals(ShadowToast.getTextOfLatestToast()));
        // No session key is kept and no screen is started.
        assertEquals("", prefs.getString("sessionKey"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---- Google / Facebook ----

    @Test
    public void googleSignInOfAKnownUserLogsIn() {
        LoginActivity login = loginScreen();
        Support.click(login, "Masuk dengan Google");
        // The click starts the sign-in intent. The test answers that intent directly with an id
        // token in the result extras, as the sign-in screen would.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-customer-uid"));
        Support.next(login, MainCustomerActivity.class);
        // The stored id must be 1, and the latest dialog must no longer be showing once the home
        // has opened.
        assertEquals(1, prefs.getInt("id"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void facebookSignInOfAnUnknownUserAsksForThePhone() {
        LoginActivity login = loginScreen();
        Support.click(login, "Masuk dengan Facebook");
        Intent signIn = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "facebook-new-uid"));
        Support.next(login, CheckAccountActivity.class);
        // An unknown Facebook account leads to the phone check, and no session is stored yet.
        assertEquals("", prefs.getString("sessionKey"));
    }

    @Test
    public void cancelledGoogleSignInShowsTheFailure() {
        LoginActivity login = loginScreen();
        Support.click(login, "Masuk dengan Google");
        // A cancelled result carries an empty intent.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        // The failure shows in a dialog: the message, then the Oke button, each on its own line.
        assertEquals(login.getString(R.string.login_page_login_google_failed_message) + "\nOke\n", Support.dialogText());
    }

    // ---- sign up ----

    private CheckAccountActivity checkAccount(String phone) {
        // Goes from login through Daftar to CheckAccountActivity, types the phone number and
        // presses that screen's own Daftar. The check screen is returned so callers can follow
        // where it leads.
        LoginActivity login = loginScreen();
        Support.click(login, "Daftar");
        CheckAccountActivity check = Support.next(login, CheckAccountActivity.class);
        Support.type(check, R.id.mobile_number, phone);
        Support.click(check, "Daftar");
        return check;
    }

    @Test
    public void aCustomerMadeAtTheStoreCompletesTheProfile() {
        // A number the store has already recorded opens profile completion, prefilled with the
        // stored name, number, address and store.
        CompleteProfileActivity profile = Support.next(checkAccount("081200000008"), CompleteProfileActivity.class);
        String shown = Support.allText(profile.getWindow().getDecorView());
        // If the contains check fails, the message argument shows the whole screen text.
        assertTrue(shown, shown.contains("Budi\n081200000008\n\nJl. Melati 8\nLaundry Central\n"));
        Support.type(profile, R.id.email, "budi@example.com");
        Support.type(profile, R.id.password, "budi123");
        Support.click(profile, "Daftar");
        Support.next(profile, MainCustomerActivity.class);
        // The typed email and password land on backend user 8, and the app stores 8 as its own id.
        JsonObject budi = BackendServer.find("users", 8);
        assertEquals("budi123", budi.get("password").getAsString());
        assertEquals("budi@example.com", budi.get("email").getAsString());
        assertEquals(8, prefs.getInt("id"));
    }

    @Test
    public void anUnknownNumberPicksAStoreAndRegisters() {
        // An unknown number leads to store selection, and clicking list row 0 picks a store.
        StoreSelectionForAuthActivity stores = Support.next(checkAccount("081299990000"), StoreSelectionForAuthActivity.class);
        ListView list = stores.findViewById(R.id.listView);
        shadowOf(list).performItemClick(0);
        RegistrationActivity form = Support.next(stores, RegistrationActivity.class);
        Support.type(form, R.id.name, "Sari Baru");
        Support.type(form, R.id.email, "sari@example.com");
        Support.type(form, R.id.address, "Jl. Kenanga 3");
        Support.type(form, R.id.password, "sari123");
        // The form shows the checked number and the picked store alongside the typed fields.
        assertTrue(Support.allText(form.getWindow().getDecorView()).contains("081299990000\nsari@example.com\nJl. Kenanga 3\nLaundry Central\n"));
        Support.click(form, "Daftar");
        Support.next(form, MainCustomerActivity.class);
        JsonObject sari = user("mobile_number", "081299990000");
        assertEquals("Sari Baru", sari.get("name").getAsString());
        // Row 0 of the store list is store 1, which becomes the new user's store_preference.
        assertEquals(1, sari.get("store_preference").getAsInt());
        assertEquals(sari.get("id").getAsInt(), prefs.getInt("id"));
    }

    @Test
    public void aTooShortNumberIsRefused() {
        CheckAccountActivity check = checkAccount("08");
        assertEquals("Mohon masukan no HP\nOke\n", Support.dialogText());
        // Two digits fail the check. A dialog asks for the number and no screen is started.
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    // ---- reset password ----

    @Test
    public void resetPasswordShowsTheMaskedEmail() {
        LoginActivity login = loginScreen();
        Support.click(login, "Lupa password?");
        ResetPasswordActivity reset = Support.next(login, ResetPasswordActivity.class);
        // The email is set before the request is sent, so the reply is built from this address.
        BackendServer.find("users", 1).addProperty("email", "an@lim.co");
        Support.type(reset, R.id.key, "customer");
        Support.click(reset, "Reset Password");
        // On success the reset screen finishes, and the toast is checked once it has.
        Support.waitFor(reset::isFinishing);
        // The toast carries the masked address exactly as the expected string gives it.
        assertEquals(reset.getString(R.string.reset_password_success_message, "an****@li*****co"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordOfAnUnknownAccountSaysSo() {
        // The screen is built directly rather than through the login screen, since only its own
        // request is tested.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        Support.type(reset, R.id.key, "nobody");
        Support.click(reset, "Reset Password");
        assertEquals("Account not found\nOke\n", Support.dialogText());
        // An unknown key shows the backend's message in a dialog, and the screen stays open.
        assertFalse(reset.isFinishing());
    }

    // ---- change password ----

    /** Opens Ubah Password from the screen and sends the old and the new password, typed twice. */
    static ChangePasswordActivity changePassword(Activity from, String oldPassword, String newPassword) {
        // Works from any screen that has an Ubah Password entry. The new password is typed into
        // both the new and confirm fields, so only the old one can be wrong. The caller waits for
        // the outcome.
        Support.click(from, "Ubah Password");
        ChangePasswordActivity change = Support.next(from, ChangePasswordActivity.class);
        Support.type(change, R.id.oldPassword, oldPassword);
        Support.type(change, R.id.newPassword, newPassword);
        Support.type(change, R.id.confirmNewPassword, newPassword);
        Support.click(change, "Simpan");
        return change;
    }

    @Test
    public void workshopChangesThePassword() {
        ChangePasswordActivity change = changePassword(logIn("workshop", "workshop123", MainWorkshopActivity.class), "workshop123", "bengkel456");
        // Success closes the screen, and the toast is read after that.
        Support.waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.change_password_success_message), ShadowToast.getTextOfLatestToast());
        // The change reaches the backend, which now holds the new password for the workshop user.
        assertEquals("bengkel456", user("username", "workshop").get("password").getAsString());
    }

    @Test
    public void aWrongOldPasswordIsRefused() {
        changePassword(logIn("workshop", "workshop123", MainWorkshopActivity.class), "salah", "bengkel456");
        assertEquals("Old password is wrong\nOke\n", Support.dialogText());
        // A wrong old password is refused in a dialog, and the backend keeps the seeded password.
        assertEquals("workshop123", user("username", "workshop").get("password").getAsString());
    }

    // ---- log out ----

    @Test
    public void courierLogsOutToTheLoginWithTheSessionGone() {
        MainCourierActivity home = logIn("courier", "courier123", MainCourierActivity.class);
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // Logging in as courier schedules an alarm, which logout must cancel.
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
        // A push token is set just before logout to check that it survives while the session is
        // cleared.
        prefs.set("fcmToken", "token-1");
        // The key is kept to check that the backend drops this session too.
        String key = prefs.getString("sessionKey");
        Support.click(home, "Keluar");
        // Logout asks for confirmation, and "Ya" confirms it.
        clickInDialog("Ya");
        Support.next(home, LoginActivity.class);
        assertEquals("", prefs.getString("sessionKey"));
        // After logout the stored type reads 0.
        assertEquals(0, prefs.getInt("type"));
        assertEquals("token-1", prefs.getString("fcmToken"));
        assertFalse(BackendServer.sessions.containsKey(key));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
