/*
 * Drives the app from its splash screen through login under Robolectric, against the backend that
 * Support.reset reseeds before every test. Each test reaches the login screen by letting the
 * splash start the next activity. It then types into the username and password fields, clicks the
 * view labelled "Masuk", and checks either the next screen's text or the text of the dialog that
 * appears.
 */
package mobile.saku.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mobile.saku.laundry.activities.SplashScreenActivity;
import mobile.saku.laundry.activities.auth.LoginActivity;
import mobile.saku.laundry.activities.menu.MainStaffActivity;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start and log in. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    @Before
    public void setUp() throws Exception {
        // Reset must run before every test so that Realm, preferences and the backend hold only
        // seed data, and no session or row from an earlier test carries over.
        Support.reset();
    }

    private LoginActivity loginScreen() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Support.next fails the test if the splash starts any activity other than LoginActivity.
        return Support.next(splash, LoginActivity.class);
    }

    @Test
    public void startWithNobodyLoggedInOpensLogin() {
        LoginActivity login = loginScreen();
        assertTrue(Support.allText(login.getWindow().getDecorView()).contains("Masuk"));
    }

    @Test
    public void staffLogsInToTheStoreHome() {
        LoginActivity login = loginScreen();
        Support.type(login, R.id.username, "staff");
        Support.type(login, R.id.password, "staff123");
        Support.click(login, "Masuk");
        MainStaffActivity home = Support.next(login, MainStaffActivity.class);
        // The store's name appears only after the home screen's request returns on another thread,
        // so waitFor keeps idling the looper rather than asserting once.
        Support.waitFor(() -> Support.allText(home.getWindow().getDecorView()).contains("Laundry Central"));
    }

    @Test
    public void emptyUsernameIsRefusedWithTheCodesMessage() {
        LoginActivity login = loginScreen();
        Support.click(login, "Masuk");
        // The expected text is the dialog's message followed by its button label, each ending in a
        // newline, because allText emits one line per TextView.
        assertEquals(login.getString(R.string.login_page_username_required_message) + "\nOke\n", Support.dialogText());
    }

    @Test
    public void aNewerServerVersionBlocksTheAppWithTheUpdateMessage() {
        // Per this test, setting version_code to 2 and a force_update_message on the served app
        // record makes the splash show that message and start nothing.
        BackendServer.app.addProperty("version_code", 2);
        BackendServer.app.addProperty("force_update_message", "Please update");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals("Please update\nOK\n", Support.dialogText());
        // A null next-started activity proves the splash did not go on to login while the update
        // dialog is shown.
        assertEquals(null, org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LoginActivity login = loginScreen();
        Support.type(login, R.id.username, "staff");
        Support.type(login, R.id.password, "nope");
        Support.click(login, "Masuk");
        assertEquals("Wrong username or password\nOke\n", Support.dialogText());
    }
}
