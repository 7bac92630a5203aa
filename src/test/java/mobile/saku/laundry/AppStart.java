/*
 * Runs the app from its launcher screen and follows each screen it starts, so the run ends
 * wherever the app's routing leads. follow polls for the intent the current screen started and
 * builds that activity from it, so the new screen gets its extras as on a device. show prints the
 * screen's texts and draws the window's decor view into a PNG. NATIVE graphics mode is what makes
 * that drawing produce real pixels.
 */
package mobile.saku.laundry;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import mobile.saku.laundry.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not one of the tests): starts the backend and device stand-ins, then the launcher
 * activity as a phone starts it, and prints the screen it reaches (title and visible texts) and saves it as
 * target/screen.png. With -Dlogin=username:password it then logs in on the login screen the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Support.reset();
        Activity screen = follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        // The value is empty when -Dlogin isn't given, which skips the login step.
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            // The login screen is printed before typing as well, so both screens appear in the
            // output. The PNG file keeps only the last show.
            show(screen);
            Support.type(screen, R.id.username, login.split(":")[0]);
            // The limit of 2 splits at the first colon only, so the password keeps any later
            // colons.
            Support.type(screen, R.id.password, login.split(":", 2)[1]);
            Support.click(screen, "Masuk");
            screen = follow(screen);
        }
        Support.waitFor(() -> true);
        show(screen);
    }

    private static Activity follow(Activity from) throws Exception {
        android.content.Intent[] next = new android.content.Intent[1];
        Support.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Builds the class named in the intent's component, passes the intent itself, and runs
        // setup to take the screen to resumed.
        return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("\n=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle() + " ===\n" + Support.allText(root));
        // Width and height are at least 1, because createBitmap rejects a zero size, which an
        // unlaid view would give.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder has to exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
