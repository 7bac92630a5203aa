/*
 * Checks that the Realm models' fromJSON parsers store server JSON so that the screens' queries
 * find it again, and also checks DateUtils conversions and Preferences defaults. setUp resets the
 * fixtures and opens the default Realm, and every test reads through that one instance. saveOrder
 * and the cost loop build JSON by hand and write it inside executeTransaction. Each record fills
 * every field the parser reads with nulls, empty strings or zeros, and changes only the fields a
 * test cares about.
 */
package mobile.saku.laundry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;

import io.realm.Case;
import io.realm.Realm;
import io.realm.Sort;
import mobile.saku.laundry.core.Preferences;
import mobile.saku.laundry.core.Utils;
import mobile.saku.laundry.models.Cost;
import mobile.saku.laundry.models.DateUtils;
import mobile.saku.laundry.models.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Models parsed from the server's JSON into the object store and found again by the screens' queries; dates; preferences. */
@RunWith(RobolectricTestRunner.class)
public class ModelsAndStoreTest {

    /**
     * Passed to Preferences and Utils.setSendLocation, which read the same stored values.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Realm realm;

    @Before
    public void setUp() throws Exception {
        Support.reset();
        // Opened after the reset, so the queries see only what the test itself saved.
        realm = Realm.getDefaultInstance();
    }

    /**
     * Minimal employee JSON; employee(5) gives id 5, name E5 and code C5.
     */
    private static String employee(int id) {
        return "{\"id\":" + id + ",\"name\":\"E" + id + "\",\"code\":\"C" + id + "\",\"lat\":0,\"long\":0,\"mobile_number\":null,\"last_update_time\":null}";
    }

    private void saveOrder(int id, String code, Order.Status status, long created, Integer pickup, Integer delivery) {
        // Status is sent as the enum's ordinal, the same form getStatus returns and the tests
        // compare against.
        JsonObject json = JsonParser.parseString("{\"id\":" + id + ",\"code\":\"" + code + "\",\"status\":" + status.ordinal()
                + ",\"created\":" + created + ",\"type\":1,\"address\":\"a\",\"notes\":\"\",\"internal_notes\":\"\",\"cancelationReason\":\"\","
                + "\"price\":10000,\"paidAmount\":0,\"discount\":0,\"is_paid\":false,\"createdBy\":null,\"invoiceCode\":null,\"promoCode\":null,"
                + "\"payment_method\":null,\"delivery_type\":null,\"lat\":null,\"long\":null,\"store\":null,\"items\":[],\"user\":null,\"ironedBy\":null,"
                + "\"pickup_employee\":" + (pickup == null ? "null" : employee(pickup))
                + ",\"delivery_employee\":" + (delivery == null ? "null" : employee(delivery)) + "}").getAsJsonObject();
        // fromJSON writes to the realm, so it runs inside a transaction; saving the same id twice
        // replaces the row, as the second test shows.
        realm.executeTransaction(r -> Order.Companion.fromJSON(r, json));
    }

    /**
     * A session key, type 3 and an employeeID make the stored login a courier's, and that
     * employeeID decides which orders count for the location flag.
     */
    private void loginAsCourier(int employeeID) {
        Preferences preferences = new Preferences(context);
        preferences.set("sessionKey", "k");
        preferences.set("type", 3);
        preferences.set("employeeID", employeeID);
    }

    @Test
    public void courierSendsLocationOnlyWhileAnOrderOfHisIsConfirmedOrOnDelivery() {
        loginAsCourier(5);
        saveOrder(1, "A1", Order.Status.CONFIRMED, 100, 6, null);
        saveOrder(2, "A2", Order.Status.ON_DELIVERY, 100, 5, null);
        saveOrder(3, "A3", Order.Status.COMPLETED, 100, null, 5);
        Utils.INSTANCE.setSendLocation(context);
        // None of these counts: order 1 belongs to courier 6, order 3 is completed, and order 2 is
        // on delivery with courier 5 only as its pickup employee, so the flag stays false.
        assertFalse(new Preferences(context).getBoolean("sendLocation"));

        // Saving order 2 again with courier 5 as the delivery employee makes it count, and the
        // flag turns on.
        saveOrder(2, "A2", Order.Status.ON_DELIVERY, 100, 6, 5);
        Utils.INSTANCE.setSendLocation(context);
        assertTrue(new Preferences(context).getBoolean("sendLocation"));
    }

    @Test
    public void anOrderSavedAgainReplacesTheStoredOneAndCanBeDeleted() {
        saveOrder(1, "A1", Order.Status.NEW, 100, null, null);
        saveOrder(1, "A1", Order.Status.CONFIRMED, 100, 5, null);
        // The second save replaced the first: one row, the new status, and pickupEmployee.id 5 can
        // be queried through the link.
        assertEquals(1, realm.where(Order.class).count());
        assertEquals(Order.Status.CONFIRMED.ordinal(), realm.where(Order.class).findFirst().getStatus());
        assertEquals(1, realm.where(Order.class).equalTo("pickupEmployee.id", 5).count());

        realm.executeTransaction(r -> r.where(Order.class).findFirst().deleteFromRealm());
        assertEquals(0, realm.where(Order.class).count());
    }

    @Test
    public void orderListSearchAndDateFilterAsTheScreensQuery() {
        saveOrder(1, "INV-abc", Order.Status.NEW, 1000, null, null);
        saveOrder(2, "INV-xyz", Order.Status.NEW, 5000, null, null);
        saveOrder(3, "inv-ABD", Order.Status.NEW, 9000, null, null);
        // A case-insensitive "ab" matches INV-abc and inv-ABD but not INV-xyz.
        assertEquals(2, realm.where(Order.class).contains("code", "ab", Case.INSENSITIVE).count());
        // created is given as 1000, 5000 and 9000 while the bounds are 2,000,000 to 9,000,000 ms,
        // so the orders only match as stored seconds times 1000; orders 2 and 3 are in range, and
        // the code filter leaves order 2.
        assertEquals(1, realm.where(Order.class).between("created", new Date(2000_000), new Date(9000_000))
                .contains("code", "xyz", Case.INSENSITIVE).count());
        // Sorting by created in descending order puts the 9000 order first.
        assertEquals("inv-ABD", realm.where(Order.class).findAll().sort("created", Sort.DESCENDING).get(0).getCode());
    }

    @Test
    public void costSearchMatchesCodeOrNotes() {
        realm.executeTransaction(r -> {
            // Each row is id, code and notes; the id also picks that cost's day in createdDate.
            for (String[] cost : new String[][]{{"1", "CST-1", "listrik"}, {"2", "CST-2", "gas"}, {"3", "X-3", "bensin"}}) {
                Cost.Companion.fromJSON(r, JsonParser.parseString("{\"id\":" + cost[0] + ",\"code\":\"" + cost[1] + "\",\"status\":1,"
                        + "\"createdDate\":\"2026-01-0" + cost[0] + "T10:00:00\",\"type\":1,\"amount\":5000,\"costTypeDisplay\":\"x\","
                        + "\"dataTypeForManager\":false,\"notes\":\"" + cost[2] + "\",\"costType\":null,\"dataType\":null}").getAsJsonObject());
            }
        });
        // "cst" matches the codes CST-1 and CST-2 only, because no note contains it.
        assertEquals(2, realm.where(Cost.class).contains("code", "cst", Case.INSENSITIVE).or().contains("notes", "cst", Case.INSENSITIVE).count());
        // "GAS" matches only the notes of cost 2; no code contains it.
        assertEquals(1, realm.where(Cost.class).contains("code", "GAS", Case.INSENSITIVE).or().contains("notes", "GAS", Case.INSENSITIVE).count());
        // From the second day at midnight to late on the third day, the range holds the 10:00
        // costs 2 and 3.
        assertEquals(2, realm.where(Cost.class).between("createdDate", DateUtils.INSTANCE.fromDateString("2026-01-02", DateUtils.ISO_FORMAT),
                DateUtils.INSTANCE.fromDateString("2026-01-03 23:00:00", DateUtils.ISO_FORMAT)).count());
    }

    @Test
    public void datesRoundTripThroughTheFormatsSentAndRead() {
        // A fixed instant with whole seconds, so formats without milliseconds still round-trip
        // exactly.
        Date now = new Date(1767225600000L);
        assertEquals(now, DateUtils.INSTANCE.fromDateString(DateUtils.INSTANCE.toISOString(now), DateUtils.ISO_FORMAT));
        assertEquals(now, DateUtils.INSTANCE.fromDateString(DateUtils.INSTANCE.toDateTimeString(now), "yyyy-MM-dd HH:mm:ss"));
        // fromUnixTime takes seconds, so the milliseconds are divided by 1000.
        assertEquals(now, DateUtils.INSTANCE.fromUnixTime(now.getTime() / 1000));
        // Text that does not parse gives null rather than an exception.
        assertNull(DateUtils.INSTANCE.fromDateString("not a date", DateUtils.ISO_FORMAT));
    }

    @Test
    public void preferencesDefaultWhenMissingAndForgetDeletedKeys() {
        Preferences preferences = new Preferences(context);
        // Missing keys read as "", 0 and false; after delete, getString falls back to "" again.
        assertEquals("", preferences.getString("sessionKey"));
        assertEquals(0, preferences.getInt("employeeID"));
        assertFalse(preferences.getBoolean("offlineMode"));
        preferences.set("sessionKey", "abc");
        preferences.delete("sessionKey");
        assertEquals("", preferences.getString("sessionKey"));
    }
}
