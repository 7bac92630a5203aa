/*
 * Shared helpers that let the tests act like a user on Robolectric screens whose data arrives over
 * HTTP on background threads. reset clears all state between tests. waitFor is the core loop,
 * idling the main looper until a condition holds, and next and dialogText build on it to wait for
 * a started activity or a message dialog. allText and find walk the visible view tree depth-first,
 * and click and text use them to locate views by their shown text. scan feeds one synthetic camera
 * frame to the QR scanner.
 */
package mobile.saku.laundry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import io.realm.Realm;
import mobile.saku.laundry.activities.staff.customers.QrCodeScannerActivity;
import mobile.saku.laundry.core.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests: a fresh backend stand-in, an empty store and session, and the main looper driven until a result shows. */
public final class Support {

    private Support() {}

    /** Fresh seeded backend, empty Realm and preferences; replies to an earlier test's requests are dropped. */
    public static void reset() throws Exception {
        // Replies to the earlier test's requests reach its closed screens here, not the next test's.
        Thread.sleep(250);
        // Idling can throw when a late reply touches a screen from the previous test that is
        // already destroyed. The exception is swallowed and idling is retried up to 20 times,
        // stopping at the first idle that completes.
        for (int i = 0; i < 20; i++)
            try { shadowOf(Looper.getMainLooper()).idle(); break; } catch (RuntimeException closedScreen) { }
        // Start requests left pending by the earlier test are dropped so they are not mistaken for
        // this test's navigation.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        BackendServer.start();
        Realm realm = Realm.getDefaultInstance();
        // A transaction left open by a failed earlier test would make executeTransaction throw, so
        // it is cancelled first.
        if (realm.isInTransaction()) realm.cancelTransaction();
        realm.executeTransaction(Realm::deleteAll);
        new Preferences(RuntimeEnvironment.getApplication()).getPreferences().edit().clear().commit();
    }

    /** Runs the main looper until the condition holds (the app's HTTP replies arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // 1500 rounds of idling plus a 10 ms sleep give the limit of about 15 s. The condition is
        // checked after each idle, so tasks posted by a reply have run before it is tested.
        for (int i = 0; i < 1500; i++) { // up to 15 s: CI machines may be slow
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits for the activity to start another one and starts it as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] intent = new Intent[1];
        // The one-element array lets the lambda keep the intent it saw. getNextStartedActivity
        // consumes the intent, so polling stops once one appears and that same intent is reused
        // below.
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!intent[0].getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        // Building the expected class with the very intent the app sent passes its extras on to
        // the new screen.
        return Robolectric.buildActivity(expected, intent[0]).setup().get();
    }

    /** The text of the latest dialog, once one with text shows (not a loading dialog). */
    public static String dialogText() {
        // Requiring non-empty text skips a showing dialog that has no text, such as a loading
        // dialog, until a later dialog with a message becomes the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !allText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return allText(dialog.getWindow().getDecorView());
    }

    /** Every text the screen shows, one per line. */
    public static String text(Activity activity) {
        return allText(activity.getWindow().getDecorView());
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if no view has the id.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first visible view under the root that shows the text, or null. */
    public static View find(View root, String text) {
        java.util.List<View> found = new java.util.ArrayList<>();
        find(root, text, found);
        // Matches are collected depth-first in child order, so the first one is the first in the
        // view tree, not necessarily the highest on screen.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every text shown under the view, one per line. */
    public static String allText(View view) {
        StringBuilder out = new StringBuilder();
        // A hidden or gone view contributes nothing, and neither does anything under it.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each TextView adds one line, so a message dialog with one button yields
        // "message\nbutton\n".
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(allText(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** Clicks the visible view that shows this text, a button before any other. */
    public static void click(Activity activity, String text) {
        java.util.List<View> found = new java.util.ArrayList<>();
        find(activity.getWindow().getDecorView(), text, found);
        if (found.isEmpty()) throw new AssertionError("no view shows " + text);
        // When several views show the same text, the first Button among them is clicked; otherwise
        // the first match in tree order is clicked.
        for (View view : found) if (view instanceof android.widget.Button) { view.performClick(); return; }
        found.get(0).performClick();
    }

    private static void find(View view, String text, java.util.List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        // contentEquals requires the shown text to match exactly, so a view whose text only
        // contains the string is not found.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, found);
    }

    /** Shows the code to the scanner's camera: one NV21 preview frame whose luminance has the QR code drawn in it. */
    public static void scan(QrCodeScannerActivity scanner, String value) {
        android.hardware.Camera.Size size = scanner.getCamera().getParameters().getPreviewSize();
        BitMatrix code;
        try {
            // The code is a square whose side is the preview height, so it fits inside a frame
            // wider than it is tall. Columns beyond the code's width are painted white below.
            code = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size.height, size.height);
        } catch (WriterException e) {
            throw new RuntimeException(e);
        }
        // An NV21 frame holds a full-size luminance plane followed by a half-size interleaved
        // chroma plane, hence width*height*3/2 bytes; for example, 640x480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling every byte with 128 gives neutral chroma, so only the luminance written below
        // carries the picture.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
        // The frame goes straight to the preview callback set on the scanner's camera, as a single
        // camera frame.
        shadowOf(scanner.getCamera()).invokePreviewCallback(frame);
    }

    /**
     * Sets the text directly without key events; the field's text watchers still run, as they do
     * for any setText.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
