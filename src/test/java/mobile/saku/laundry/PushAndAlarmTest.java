/*
 * Robolectric tests that feed data messages to the real FirebaseCloudMessagingService and fire the
 * courier's scheduled alarm by hand. Each test then checks the notification that was posted,
 * whether the phone vibrated, what the service wrote to Preferences, and which screen the
 * notification's intent opens. Most tests log in through the real splash and login screens first,
 * because a phone with no login posts nothing. The field prefs is rebuilt in every setUp, after
 * Support.reset, so the tests read the keys the service writes ("unconfirmedOrder",
 * "paymentCompleted") from fresh state.
 */
package mobile.saku.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import mobile.saku.laundry.activities.SplashScreenActivity;
import mobile.saku.laundry.activities.auth.LoginActivity;
import mobile.saku.laundry.activities.courier.CourierPickupDetailsActivity;
import mobile.saku.laundry.activities.customers.orders.OrderDetailsActivity;
import mobile.saku.laundry.activities.menu.MainCourierActivity;
import mobile.saku.laundry.activities.menu.MainCustomerActivity;
import mobile.saku.laundry.activities.menu.MainStaffActivity;
import mobile.saku.laundry.core.Preferences;
import mobile.saku.laundry.models.Order;
import mobile.saku.laundry.services.FirebaseCloudMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Push messages (FirebaseCloudMessagingService) and the courier's unconfirmed-order alarm (AlarmReceiver). */
@RunWith(RobolectricTestRunner.class)
public class PushAndAlarmTest {

    /**
     * The Robolectric application; the notification, vibrator and alarm services, and the list of
     * started activities, are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        Support.reset();
        // Built after the reset so it reads the same fresh store the app writes to during the
        // test.
        prefs = new Preferences(app);
        // The phone's player can open the app's alert sound (forced notifications play it).
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.high_alert);
        // The shadow player only knows data sources registered with it; this one gets a 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Walks from a cold start: splash to login, then to the given home. The password is always the
     * username plus "123", so "courier" logs in with "courier123".
     */
    private <T extends Activity> T logIn(String username, Class<T> home) {
        LoginActivity login = Support.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class);
        Support.type(login, R.id.username, username);
        Support.type(login, R.id.password, username + "123");
        Support.click(login, "Masuk");
        return Support.next(login, home);
    }

    /** Delivers a data message as FCM would: title, body, type and data (a JSON text). */
    private static void push(String type, String data) {
        // The four keys the service reads; the body embeds the type, so a push of type "order" is
        // shown as "Pesan order".
        Map<String, String> payload = new HashMap<>();
        payload.put("title", "Saku");
        payload.put("body", "Pesan " + type);
        payload.put("type", type);
        payload.put("data", data);
        // A fresh service instance handles each message, as a separate delivery would.
        Robolectric.setupService(FirebaseCloudMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app").setData(payload).build());
    }

    private List<Notification> notifications() {
        // Every notification posted so far, in posting order; the tests only look at get(0).
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * The intent saved in the notification's PendingIntent, so a test can build the target screen
     * with it and not send it.
     */
    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** The courier's alarm fires as AlarmManager would fire it; returns the screen it opens. */
    private Intent alarmTick() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sends the PendingIntent of the next scheduled alarm straight away, so a courier login
        // must already have scheduled one.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Intent[] started = new Intent[1];
        // The receiver may start its screen later than the send call, so this polls; the one-slot
        // array lets the lambda keep the intent it found.
        Support.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void theDevicesTokenIsSentAtLogin() {
        // The token arrives before anyone is logged in; the assertion below shows it is kept and
        // sent with the courier's login (user 3).
        Robolectric.setupService(FirebaseCloudMessagingService.class).onNewToken("device-token-1");
        logIn("courier", MainCourierActivity.class);
        assertEquals("device-token-1", BackendServer.find("users", 3).get("push_notification_key").getAsString());
    }

    @Test
    public void aNewOrderPushNotifiesTheCourierWithTheOrderToOpen() {
        logIn("courier", MainCourierActivity.class);
        push("order", "{\"id\": 15}");
        Notification n = notifications().get(0);
        assertEquals("Saku", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pesan order", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Saku", n.getChannelId());
        assertTrue(vibrating());
        Intent screen = opens(n);
        assertEquals(MainCourierActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("unconfirmed", screen.getStringExtra("type"));
        assertEquals(15, screen.getIntExtra("orderID", 0));
        // The push stores the order id, yet the order itself is not saved locally, as the next
        // line checks.
        assertEquals(15, prefs.getInt("unconfirmedOrder"));
        assertNull(Order.Companion.get(15));
        // Building the home with the notification's intent stands in for tapping it; the pickup
        // details screen then has to load order 15 itself.
        MainCourierActivity home = Robolectric.buildActivity(MainCourierActivity.class, screen).setup().get();
        CourierPickupDetailsActivity task = Support.next(home, CourierPickupDetailsActivity.class);
        assertTrue(Support.allText(task.getWindow().getDecorView()).contains("ORD00015"));
    }

    @Test
    public void aDeliveryPushOpensTheCustomersOrderNotLoadedYet() {
        logIn("customer", MainCustomerActivity.class);
        push("success_delivery", "{\"id\": 30}");
        assertNull(Order.Companion.get(30));
        MainCustomerActivity home = Robolectric.buildActivity(MainCustomerActivity.class, opens(notifications().get(0))).setup().get();
        OrderDetailsActivity details = Support.next(home, OrderDetailsActivity.class);
        // Order 30 was not stored when the push came, so the details screen fetches it and its
        // code shows up only after the reply.
        Support.waitFor(() -> Support.text(details).contains("ORD00030"));
    }

    @Test
    public void aPaymentPushIsStoredAndQuiet() {
        logIn("staff", MainStaffActivity.class);
        long before = System.currentTimeMillis();
        push("payment_completed", "{\"id\": 2}");
        // The stored value is a time in milliseconds no earlier than just before the push.
        assertTrue(prefs.getLong("paymentCompleted") >= before);
        Notification n = notifications().get(0);
        // A payment push still posts a notification, but unlike an order push it does not vibrate.
        assertFalse(vibrating());
        assertEquals(MainStaffActivity.class.getName(), opens(n).getComponent().getClassName());
    }

    @Test
    public void aLoggedOutPhoneShowsNothing() {
        push("order", "{\"id\": 15}");
        assertTrue(notifications().isEmpty());
        // With no login nothing is posted and no order id is kept; 0 is what an unset key reads as
        // here.
        assertEquals(0, prefs.getInt("unconfirmedOrder"));
    }

    @Test
    public void theAlarmOpensTheOrderWaitingForACourier() throws Exception {
        logIn("courier", MainCourierActivity.class);
        Intent started = alarmTick();
        assertEquals("unconfirmed", started.getStringExtra("type"));
        assertEquals(15, prefs.getInt("unconfirmedOrder"));
        // Unlike a push, the alarm path saves the waiting order locally, so it can be read back by
        // id.
        assertEquals("ORD00015", Order.Companion.get(15).getCode());
        MainCourierActivity home = Robolectric.buildActivity(MainCourierActivity.class, started).setup().get();
        CourierPickupDetailsActivity task = Support.next(home, CourierPickupDetailsActivity.class);
        assertTrue(Support.allText(task.getWindow().getDecorView()).contains("ORD00015"));
        assertEquals(View.VISIBLE, task.findViewById(R.id.confirmButton).getVisibility());
    }

    @Test
    public void aPushedOrderIsReopenedByTheAlarmWithoutAskingTheServer() throws Exception {
        logIn("courier", MainCourierActivity.class);
        push("order", "{\"id\": 15}");
        // The server now reports another status for order 15, yet the alarm still opens order 15
        // from the stored id.
        BackendServer.find("orders", 15).addProperty("status", 3);
        Intent started = alarmTick();
        assertEquals(MainCourierActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(15, started.getIntExtra("orderID", 0));
    }
}
