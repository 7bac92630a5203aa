/*
 * Maps the Item model onto one row of a Realm database table: a managed instance reads and writes
 * each field straight through a Row, addressed by the column keys held in ItemColumnInfo. The
 * static methods move Item data in and out of the database, from a JSONObject, from a JsonReader
 * stream, from unmanaged Item objects (copyOrUpdate, copy, update), or by writing native cells in
 * bulk (insert, insertOrUpdate). createDetachedCopy goes the other way and builds plain objects
 * from managed ones. Linked Service and ItemPieces objects are handed to their own proxy classes
 * through methods of the same name. An identity cache map is passed down every such call, so each
 * source object is written once and circular links resolve to the row already made. A proxy must
 * be constructed while BaseRealm.objectContext holds the realm, row and column info, because
 * realm$injectObjectContext copies them from there.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Property;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.saku.laundry.models.Item;
import mobile.saku.laundry.models.ItemPieces;
import mobile.saku.laundry.models.Service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mobile_saku_laundry_models_ItemRealmProxy extends Item
    implements RealmObjectProxy, mobile_saku_laundry_models_ItemRealmProxyInterface {

    /**
     * Holds one column key per persisted Item property, looked up by property name in the live
     * schema. The getters, setters and static writers address cells through these keys rather than
     * by column position.
     */
    static final class ItemColumnInfo extends ColumnInfo {
        long idColKey;
        long serviceColKey;
        long quantityColKey;
        long qtyCouponColKey;
        long decimalQuantityColKey;
        long totalPcsColKey;
        long totalStartWashColKey;
        long totalStartDryColKey;
        long totalStartIronColKey;
        long priceColKey;
        long notesColKey;
        long piecesColKey;

        ItemColumnInfo(OsSchemaInfo schemaInfo) {
            // The 12 passed to the superclass matches the twelve addColumnDetails calls below.
            // Adding a persisted field means changing this count, adding a key field, adding a
            // lookup here and adding a line to copy.
            super(12);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("Item");
            // Each key comes from the schema's "Item" object info. A property missing from that
            // info fails here, before any proxy can use the key.
            this.idColKey = this.addColumnDetails("id", "id", objectSchemaInfo);
            this.serviceColKey = this.addColumnDetails("service", "service", objectSchemaInfo);
            this.quantityColKey = this.addColumnDetails("quantity", "quantity", objectSchemaInfo);
            this.qtyCouponColKey = this.addColumnDetails("qtyCoupon", "qtyCoupon", objectSchemaInfo);
            this.decimalQuantityColKey = this.addColumnDetails("decimalQuantity", "decimalQuantity", objectSchemaInfo);
            this.totalPcsColKey = this.addColumnDetails("totalPcs", "totalPcs", objectSchemaInfo);
            this.totalStartWashColKey = this.addColumnDetails("totalStartWash", "totalStartWash", objectSchemaInfo);
            this.totalStartDryColKey = this.addColumnDetails("totalStartDry", "totalStartDry", objectSchemaInfo);
            this.totalStartIronColKey = this.addColumnDetails("totalStartIron", "totalStartIron", objectSchemaInfo);
            this.priceColKey = this.addColumnDetails("price", "price", objectSchemaInfo);
            this.notesColKey = this.addColumnDetails("notes", "notes", objectSchemaInfo);
            this.piecesColKey = this.addColumnDetails("pieces", "pieces", objectSchemaInfo);
        }

        /**
         * Builds a copy of another ItemColumnInfo with the given mutability. The superclass sets
         * up the shared part, and copy(src, this) then fills in the twelve Item keys.
         */
        ItemColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            // Called through the ColumnInfo base type, so callers get a full ItemColumnInfo
            // without knowing the subclass.
            return new ItemColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            // The casts assume both arguments are ItemColumnInfo. Passing another ColumnInfo
            // subclass throws ClassCastException.
            final ItemColumnInfo src = (ItemColumnInfo) rawSrc;
            final ItemColumnInfo dst = (ItemColumnInfo) rawDst;
            // Every key field must be copied here. A field left out would keep its default of zero
            // in the copy and point accessors at the wrong column.
            dst.idColKey = src.idColKey;
            dst.serviceColKey = src.serviceColKey;
            dst.quantityColKey = src.quantityColKey;
            dst.qtyCouponColKey = src.qtyCouponColKey;
            dst.decimalQuantityColKey = src.decimalQuantityColKey;
            dst.totalPcsColKey = src.totalPcsColKey;
            dst.totalStartWashColKey = src.totalStartWashColKey;
            dst.totalStartDryColKey = src.totalStartDryColKey;
            dst.totalStartIronColKey = src.totalStartIronColKey;
            dst.priceColKey = src.priceColKey;
            dst.notesColKey = src.notesColKey;
            dst.piecesColKey = src.piecesColKey;
        }
    }

    private static final String NO_ALIAS = "";
    /**
     * Built once when the class loads and shared by every caller of getExpectedObjectSchemaInfo.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Set by realm$injectObjectContext from the thread's object context. It stays null on a proxy
     * that was never injected, and every accessor would then fail.
     */
    private ItemColumnInfo columnInfo;
    /**
     * Carries the realm, the row, the under-construction flag, whether field defaults are
     * accepted, and which fields are excluded from defaults. Every accessor below goes through it.
     */
    private ProxyState<Item> proxyState;
    /**
     * Lazily built wrapper around the native pieces list. realmGet$pieces fills it on first use
     * and returns the same instance after that.
     */
    private RealmList<ItemPieces> piecesRealmList;

    mobile_saku_laundry_models_ItemRealmProxy() {
        // proxyState must already be set when this body runs; realm$injectObjectContext is what
        // sets it. Marking construction finished switches the setters from their default-value
        // path to their normal write path.
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        // The context is a thread-local value, so it must be filled on the same thread that
        // constructs the proxy.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (ItemColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<Item>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @Override
    public int realmGet$id() {
        // checkIfValid runs before each read so that a closed realm or a realm used from the wrong
        // thread is reported instead of reading a stale row.
        proxyState.getRealm$realm().checkIfValid();
        // The integer column is stored as a long and narrowed to int. Values written through the
        // int setters round-trip unchanged.
        return (int) proxyState.getRow$realm().getLong(columnInfo.idColKey);
    }

    @Override
    public void realmSet$id(int value) {
        // While the proxy is being built, field initialisers call this setter. It ignores them
        // because the row's key value is fixed when the row is created.
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            return;
        }
        // After construction, any call throws, even one that passes the current id. Changing an
        // Item's key means creating a new object.
        proxyState.getRealm$realm().checkIfValid();
        // Primary key field { id } cannot be changed after object was created.
        throw new RealmException("Primary key field 'id' cannot be changed after object was created.");
    }

    @Override
    public Service realmGet$service() {
        proxyState.getRealm$realm().checkIfValid();
        // A null link returns null instead of building a proxy for a missing object.
        if (proxyState.getRow$realm().isNullLink(columnInfo.serviceColKey)) {
            return null;
        }
        // Builds a managed Service over the linked object's key. The false flag and the empty
        // exclude list mean no defaults are applied while that proxy is constructed.
        return proxyState.getRealm$realm().get(Service.class, proxyState.getRow$realm().getLink(columnInfo.serviceColKey), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$service(Service value) {
        // The cast to Realm assumes the proxy belongs to a Realm instance, since
        // copyToRealmOrUpdate below needs one.
        Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            // During construction, a default from the Item field initialiser is stored only when
            // the context accepted defaults. A field named in the exclude list is also skipped,
            // which lets JSON import set service itself.
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            if (proxyState.getExcludeFields$realm().contains("service")) {
                return;
            }
            // An unmanaged default Service is first stored (or updated by its key) through
            // copyToRealmOrUpdate. This is needed because a link can only point at an existing
            // row.
            if (value != null && !RealmObject.isManaged(value)) {
                value = realm.copyToRealmOrUpdate(value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.serviceColKey);
            } else {
                proxyState.checkValidObject(value);
                // Writes the link through the table with the final flag set to true, marking it as
                // a default value, which is the same form the other construction-time writes use.
                row.getTable().setLink(columnInfo.serviceColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
        } else {
            // Unlike the construction path, no copy is made here. The value goes straight to
            // checkValidObject and must already be an object that check accepts.
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                // Passing null clears the link; it does not delete the linked Service row.
                proxyState.getRow$realm().nullifyLink(columnInfo.serviceColKey);
            } else {
                proxyState.checkValidObject(value);
                proxyState.getRow$realm().setLink(columnInfo.serviceColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    @Override
    public double realmGet$quantity() {
        proxyState.getRealm$realm().checkIfValid();
        return (double) proxyState.getRow$realm().getDouble(columnInfo.quantityColKey);
    }

    @Override
    public void realmSet$quantity(double value) {
        // Same two-path pattern as the other scalar setters. During construction the initialiser's
        // value is written with the default flag, and only if the context accepts defaults.
        // Otherwise the realm is validated and the cell is set directly.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            final Row row = proxyState.getRow$realm();
            row.getTable().setDouble(columnInfo.quantityColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setDouble(columnInfo.quantityColKey, value);
        }
    }

    @Override
    public int realmGet$qtyCoupon() {
        proxyState.getRealm$realm().checkIfValid();
        // Stored as a long and narrowed back to int, matching the int setter.
        return (int) proxyState.getRow$realm().getLong(columnInfo.qtyCouponColKey);
    }

    @Override
    public void realmSet$qtyCoupon(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            final Row row = proxyState.getRow$realm();
            // The int is widened to long for the integer column, so every int value fits.
            row.getTable().setLong(columnInfo.qtyCouponColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.qtyCouponColKey, value);
        }
    }

    @Override
    public double realmGet$decimalQuantity() {
        proxyState.getRealm$realm().checkIfValid();
        // Read as a double with no conversion. NaN and infinities are stored as given.
        return (double) proxyState.getRow$realm().getDouble(columnInfo.decimalQuantityColKey);
    }

    @Override
    public void realmSet$decimalQuantity(double value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            final Row row = proxyState.getRow$realm();
            // When defaults are not accepted, for example when newProxyInstance wraps an existing
            // row, the initialiser's value is dropped and the stored value stays.
            row.getTable().setDouble(columnInfo.decimalQuantityColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setDouble(columnInfo.decimalQuantityColKey, value);
        }
    }

    @Override
    public int realmGet$totalPcs() {
        proxyState.getRealm$realm().checkIfValid();
        // Narrowed from the stored long, as with the other int fields.
        return (int) proxyState.getRow$realm().getLong(columnInfo.totalPcsColKey);
    }

    @Override
    public void realmSet$totalPcs(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            final Row row = proxyState.getRow$realm();
            // Only reached while the proxy is under construction; the default flag marks the value
            // as coming from the field initialiser.
            row.getTable().setLong(columnInfo.totalPcsColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.totalPcsColKey, value);
        }
    }

    @Override
    public int realmGet$totalStartWash() {
        proxyState.getRealm$realm().checkIfValid();
        // Narrowed from the stored long; values written through realmSet$totalStartWash fit in an
        // int.
        return (int) proxyState.getRow$realm().getLong(columnInfo.totalStartWashColKey);
    }

    @Override
    public void realmSet$totalStartWash(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            final Row row = proxyState.getRow$realm();
            // Construction-time write, skipped entirely when the context rejects defaults.
            row.getTable().setLong(columnInfo.totalStartWashColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.totalStartWashColKey, value);
        }
    }

    @Override
    public int realmGet$totalStartDry() {
        proxyState.getRealm$realm().checkIfValid();
        // Narrowed from the stored long, like the other counters.
        return (int) proxyState.getRow$realm().getLong(columnInfo.totalStartDryColKey);
    }

    @Override
    public void realmSet$totalStartDry(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            final Row row = proxyState.getRow$realm();
            // Construction-time write of the initialiser value, marked as a default.
            row.getTable().setLong(columnInfo.totalStartDryColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.totalStartDryColKey, value);
        }
    }

    @Override
    public int realmGet$totalStartIron() {
        proxyState.getRealm$realm().checkIfValid();
        // Narrowed from the stored long, like the other counters.
        return (int) proxyState.getRow$realm().getLong(columnInfo.totalStartIronColKey);
    }

    @Override
    public void realmSet$totalStartIron(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            final Row row = proxyState.getRow$realm();
            // Construction-time write of the initialiser value, marked as a default.
            row.getTable().setLong(columnInfo.totalStartIronColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.totalStartIronColKey, value);
        }
    }

    @Override
    public double realmGet$price() {
        proxyState.getRealm$realm().checkIfValid();
        // Read as a double with no rounding, so any decimal rounding is left to callers.
        return (double) proxyState.getRow$realm().getDouble(columnInfo.priceColKey);
    }

    @Override
    public void realmSet$price(double value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            final Row row = proxyState.getRow$realm();
            // Construction-time write of the initialiser value, marked as a default.
            row.getTable().setDouble(columnInfo.priceColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setDouble(columnInfo.priceColKey, value);
        }
    }

    @Override
    public String realmGet$notes() {
        proxyState.getRealm$realm().checkIfValid();
        // The schema marks notes as required, so a valid row yields a non-null string here.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.notesColKey);
    }

    @Override
    public void realmSet$notes(String value) {
        if (proxyState.isUnderConstruction()) {
            // The acceptDefault check comes before the null check. So when defaults are rejected,
            // a null initialiser value is silently ignored, but when they are accepted it throws.
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'notes' to null.");
            }
            row.getTable().setString(columnInfo.notesColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            // After construction, null always throws IllegalArgumentException, even when the realm
            // itself is valid.
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'notes' to null.");
            }
            proxyState.getRow$realm().setString(columnInfo.notesColKey, value);
        }
    }

    @Override
    public RealmList<ItemPieces> realmGet$pieces() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (piecesRealmList != null) {
            return piecesRealmList;
        } else {
            // The first call fetches the row's native model list and wraps it. Every later call on
            // this proxy returns that same RealmList instance.
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.piecesColKey);
            piecesRealmList = new RealmList<ItemPieces>(ItemPieces.class, osList, proxyState.getRealm$realm());
            return piecesRealmList;
        }
    }

    @Override
    public void realmSet$pieces(RealmList<ItemPieces> value) {
        // During construction, defaults are skipped when not accepted or when pieces is excluded.
        // Either way the method returns before touching the stored list.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) return;
            if (proxyState.getExcludeFields$realm().contains("pieces")) {
                return;
            }
            // An unmanaged default list is rebuilt into a new list. Null entries and already
            // managed entries are kept as they are, and each unmanaged entry is stored through
            // copyToRealmOrUpdate so it has a row to link to.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<ItemPieces> original = value;
                value = new RealmList<ItemPieces>();
                for (ItemPieces item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealmOrUpdate(item));
                    }
                }
            }
        }

        // Both paths, construction and normal, fall through to here and replace the stored list
        // with the contents of value.
        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.piecesColKey);
        // For lists of equal lengths, each element is set directly.
        if (value != null && value.size() == osList.size()) {
            // Replace each element in place.
            int objects = value.size();
            // Example: the row holds 3 pieces and value has 3. Each slot is overwritten with
            // setRow, so no list entry is removed and re-added.
            for (int i = 0; i < objects; i++) {
                ItemPieces linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            // Sizes differ, or value is null: the stored list is emptied first. With value null
            // the method returns here, leaving an empty list rather than a null one.
            osList.removeAll();
            if (value == null) {
                return;
            }
            // Add all elements to the end of the list.
            int objects = value.size();
            // Example: the row holds 3 pieces and value has 2. After removeAll, the two object
            // keys are appended in order, leaving a list of length 2.
            for (int i = 0; i < objects; i++) {
                ItemPieces linkedObject = value.get(i);
                // checkValidObject runs on each element before its row key is read. The key lookup
                // itself needs the element to be a proxy.
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Describes the table the model expects: class "Item" with 12 persisted properties. Each
        // line below adds one property with its type and flags.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder(NO_ALIAS, "Item", false, 12, 0);
        // id is an INTEGER primary key, required and not separately indexed. Lookups by id in this
        // file use findFirstLong or nativeFindFirstInt on this column.
        builder.addPersistedProperty(NO_ALIAS, "id", RealmFieldType.INTEGER, Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED);
        // service is a single link to a Service object, so it may be null even though the scalar
        // fields are required.
        builder.addPersistedLinkProperty(NO_ALIAS, "service", RealmFieldType.OBJECT, "Service");
        builder.addPersistedProperty(NO_ALIAS, "quantity", RealmFieldType.DOUBLE, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED);
        builder.addPersistedProperty(NO_ALIAS, "qtyCoupon", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED);
        builder.addPersistedProperty(NO_ALIAS, "decimalQuantity", RealmFieldType.DOUBLE, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED);
        builder.addPersistedProperty(NO_ALIAS, "totalPcs", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED);
        builder.addPersistedProperty(NO_ALIAS, "totalStartWash", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED);
        builder.addPersistedProperty(NO_ALIAS, "totalStartDry", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED);
        builder.addPersistedProperty(NO_ALIAS, "totalStartIron", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED);
        builder.addPersistedProperty(NO_ALIAS, "price", RealmFieldType.DOUBLE, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED);
        builder.addPersistedProperty(NO_ALIAS, "notes", RealmFieldType.STRING, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED);
        // pieces is a list of links to ItemPieces objects.
        builder.addPersistedLinkProperty(NO_ALIAS, "pieces", RealmFieldType.LIST, "ItemPieces");
        return builder.build();
    }

    /**
     * Returns the instance built once at class load; callers share it.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Builds fresh column keys from the given live schema each time it is called.
     */
    public static ItemColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ItemColumnInfo(schemaInfo);
    }

    /**
     * The same "Item" name used for the schema entry and for ClassNameHelper.
     */
    public static String getSimpleClassName() {
        return "Item";
    }

    public static final class ClassNameHelper {
        /**
         * The table's internal class name, matching the name passed to the schema builder.
         */
        public static final String INTERNAL_CLASS_NAME = "Item";
    }

    @SuppressWarnings("cast")
    public static Item createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
            boolean update) throws JSONException {
        // Lists the link fields the JSON will set itself, so object construction does not first
        // store their defaults.
        final List<String> excludeFields = new ArrayList<String>(2);
        Item obj = null;
        if (update) {
            Table table = realm.getTable(Item.class);
            ItemColumnInfo columnInfo = (ItemColumnInfo) realm.getSchema().getColumnInfo(Item.class);
            long pkColumnKey = columnInfo.idColKey;
            long colKey = Table.NO_MATCH;
            // A null id skips the lookup, so a JSON null id never matches an existing row.
            if (!json.isNull("id")) {
                // Example: update true and {"id":7,...}. If a row with id 7 exists, colKey is that
                // row's key and the JSON is applied to it; otherwise the code falls through to
                // create a new object.
                colKey = table.findFirstLong(pkColumnKey, json.getLong("id"));
            }
            if (colKey != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // The wrapped existing row gets acceptDefault false, so the Item initialisers
                    // cannot overwrite its stored values. The finally block clears the
                    // thread-local context even if construction throws.
                    objectContext.set(realm, table.getUncheckedRow(colKey), realm.getSchema().getColumnInfo(Item.class), false, Collections.<String> emptyList());
                    obj = new io.realm.mobile_saku_laundry_models_ItemRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        if (obj == null) {
            // Only reached when no existing row was used: when update is false, or when no row
            // matched the id.
            if (json.has("service")) {
                excludeFields.add("service");
            }
            if (json.has("pieces")) {
                excludeFields.add("pieces");
            }
            // The "id" key is required. A missing key throws, while an explicit null passes a null
            // key to createObjectInternal.
            if (json.has("id")) {
                if (json.isNull("id")) {
                    // excludeFields keeps the service and pieces initialisers from being applied
                    // when the JSON supplies those keys.
                    obj = (io.realm.mobile_saku_laundry_models_ItemRealmProxy) realm.createObjectInternal(Item.class, null, true, excludeFields);
                } else {
                    // getInt converts the JSON value to an int key for the new row. Its defaults
                    // for the other fields are accepted (the true flag).
                    obj = (io.realm.mobile_saku_laundry_models_ItemRealmProxy) realm.createObjectInternal(Item.class, json.getInt("id"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
            }
        }
        final mobile_saku_laundry_models_ItemRealmProxyInterface objProxy = (mobile_saku_laundry_models_ItemRealmProxyInterface) obj;
        if (json.has("service")) {
            // A JSON null for service clears the link. A nested object is created or updated
            // through the Service proxy first, then linked.
            if (json.isNull("service")) {
                objProxy.realmSet$service(null);
            } else {
                Service serviceObj = mobile_saku_laundry_models_ServiceRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("service"), update);
                objProxy.realmSet$service(serviceObj);
            }
        }
        // Each required numeric field follows the same rule: when the key is present, null throws
        // IllegalArgumentException and any other value is converted and set.
        if (json.has("quantity")) {
            if (json.isNull("quantity")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'quantity' to null.");
            } else {
                objProxy.realmSet$quantity((double) json.getDouble("quantity"));
            }
        }
        if (json.has("qtyCoupon")) {
            if (json.isNull("qtyCoupon")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'qtyCoupon' to null.");
            } else {
                objProxy.realmSet$qtyCoupon((int) json.getInt("qtyCoupon"));
            }
        }
        if (json.has("decimalQuantity")) {
            if (json.isNull("decimalQuantity")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'decimalQuantity' to null.");
            } else {
                objProxy.realmSet$decimalQuantity((double) json.getDouble("decimalQuantity"));
            }
        }
        if (json.has("totalPcs")) {
            if (json.isNull("totalPcs")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'totalPcs' to null.");
            } else {
                objProxy.realmSet$totalPcs((int) json.getInt("totalPcs"));
            }
        }
        if (json.has("totalStartWash")) {
            if (json.isNull("totalStartWash")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'totalStartWash' to null.");
            } else {
                objProxy.realmSet$totalStartWash((int) json.getInt("totalStartWash"));
            }
        }
        if (json.has("totalStartDry")) {
            if (json.isNull("totalStartDry")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'totalStartDry' to null.");
            } else {
                objProxy.realmSet$totalStartDry((int) json.getInt("totalStartDry"));
            }
        }
        if (json.has("totalStartIron")) {
            if (json.isNull("totalStartIron")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'totalStartIron' to null.");
            } else {
                objProxy.realmSet$totalStartIron((int) json.getInt("totalStartIron"));
            }
        }
        if (json.has("price")) {
            if (json.isNull("price")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'price' to null.");
            } else {
                objProxy.realmSet$price((double) json.getDouble("price"));
            }
        }
        if (json.has("notes")) {
            // A JSON null for notes reaches realmSet$notes(null), which throws
            // IllegalArgumentException because notes is required.
            if (json.isNull("notes")) {
                objProxy.realmSet$notes(null);
            } else {
                objProxy.realmSet$notes((java.lang.String) json.getString("notes"));
            }
        }
        if (json.has("pieces")) {
            // A JSON null for pieces empties the stored list through realmSet$pieces(null).
            if (json.isNull("pieces")) {
                objProxy.realmSet$pieces(null);
            } else {
                // An array replaces the list: the list is cleared first. Example: [{…},{…}] yields
                // exactly two entries, each created or updated by the ItemPieces proxy, even if
                // the row held five before.
                objProxy.realmGet$pieces().clear();
                JSONArray array = json.getJSONArray("pieces");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    ItemPieces pieceObj = mobile_saku_laundry_models_ItemPiecesRealmProxy.createOrUpdateUsingJsonObject(realm, item, update);
                    objProxy.realmGet$pieces().add(pieceObj);
                }
            }
        }
        // The result is managed either way: a proxy over an existing row or a newly created
        // object.
        return obj;
    }

    @SuppressWarnings("cast")
    public static Item createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        Item obj = new Item();
        final mobile_saku_laundry_models_ItemRealmProxyInterface objProxy = (mobile_saku_laundry_models_ItemRealmProxyInterface) obj;
        reader.beginObject();
        // Tracks whether "id" appeared. The check only happens after the whole object is read,
        // because keys can arrive in any order.
        boolean jsonHasPrimaryKey = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                if (reader.peek() == JsonToken.NULL) {
                    // skipValue consumes the null token before the exception is thrown.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'id' to null.");
                } else {
                    // The setter is called on the plain Item, not on a managed proxy, so the id is
                    // simply assigned.
                    objProxy.realmSet$id((int) reader.nextInt());
                }
                jsonHasPrimaryKey = true;
            } else if (name.equals("service")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$service(null);
                } else {
                    // A nested service object is read from the same reader by the Service proxy,
                    // so the reader moves past the nested object's end.
                    Service serviceObj = mobile_saku_laundry_models_ServiceRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$service(serviceObj);
                }
            } else if (name.equals("quantity")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'quantity' to null.");
                } else {
                    objProxy.realmSet$quantity((double) reader.nextDouble());
                }
            } else if (name.equals("qtyCoupon")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'qtyCoupon' to null.");
                } else {
                    objProxy.realmSet$qtyCoupon((int) reader.nextInt());
                }
            } else if (name.equals("decimalQuantity")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'decimalQuantity' to null.");
                } else {
                    objProxy.realmSet$decimalQuantity((double) reader.nextDouble());
                }
            } else if (name.equals("totalPcs")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'totalPcs' to null.");
                } else {
                    objProxy.realmSet$totalPcs((int) reader.nextInt());
                }
            } else if (name.equals("totalStartWash")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'totalStartWash' to null.");
                } else {
                    objProxy.realmSet$totalStartWash((int) reader.nextInt());
                }
            } else if (name.equals("totalStartDry")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'totalStartDry' to null.");
                } else {
                    objProxy.realmSet$totalStartDry((int) reader.nextInt());
                }
            } else if (name.equals("totalStartIron")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'totalStartIron' to null.");
                } else {
                    objProxy.realmSet$totalStartIron((int) reader.nextInt());
                }
            } else if (name.equals("price")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'price' to null.");
                } else {
                    objProxy.realmSet$price((double) reader.nextDouble());
                }
            } else if (name.equals("notes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$notes(null);
                } else {
                    objProxy.realmSet$notes((java.lang.String) reader.nextString());
                }
            } else if (name.equals("pieces")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$pieces(null);
                } else {
                    // A fresh list replaces any initialiser value. Each array element is then read
                    // by the ItemPieces proxy from the same reader and appended in order.
                    objProxy.realmSet$pieces(new RealmList<ItemPieces>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        ItemPieces item = mobile_saku_laundry_models_ItemPiecesRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$pieces().add(item);
                    }
                    reader.endArray();
                }
            } else {
                // Unknown keys are skipped along with their whole value, including nested objects
                // or arrays, so extra JSON fields do not break the import.
                reader.skipValue();
            }
        }
        reader.endObject();
        // An object without "id" is fully read before this throws, so the reader has already moved
        // past it.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
        }
        // Upserts by id: an existing row with the same id is updated, otherwise a new one is
        // created.
        return realm.copyToRealmOrUpdate(obj);
    }

    /**
     * Wraps an existing row in a new proxy. The thread-local context is filled just before
     * construction and cleared right after.
     */
    static mobile_saku_laundry_models_ItemRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The false flag makes the setters ignore field initialisers, so wrapping a row never
        // writes to it.
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(Item.class), false, Collections.<String>emptyList());
        io.realm.mobile_saku_laundry_models_ItemRealmProxy obj = new io.realm.mobile_saku_laundry_models_ItemRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed Item for object: it updates the row with the same id when update is true
     * and that row exists, and copies into a new row otherwise. cache maps each source object to
     * its managed result across one whole copy, including nested links.
     */
    public static Item copyOrUpdate(Realm realm, ItemColumnInfo columnInfo, Item object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Frozen objects skip this check and are always copied.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final BaseRealm otherRealm = ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm();
            if (otherRealm != null) {
                // A live managed object from a realm on another thread is rejected before anything
                // is written.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // An object already managed by a realm at the same path is returned as it is, with
                // no copy.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // A source already handled earlier in this copy returns the same managed object, which
        // also ends cycles through links.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (Item) cachedRealmObject;
        }

        Item realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Item.class);
            long pkColumnKey = columnInfo.idColKey;
            // Looks up the target row by the source's id. Example: update true and id 7 not found,
            // so canUpdate becomes false and copy() creates the row, still passing update true for
            // linked objects.
            long colKey = table.findFirstLong(pkColumnKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id());
            if (colKey == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    // Wraps the found row without defaults and caches it before update() runs, so
                    // links that lead back to this Item reuse it.
                    objectContext.set(realm, table.getUncheckedRow(colKey), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new io.realm.mobile_saku_laundry_models_ItemRealmProxy();
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // Existing row found: update overwrites it. Otherwise copy creates a new row.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new managed row from an unmanaged Item. The update flag is not used for this row;
     * it is only passed on to the linked Service and ItemPieces copies.
     */
    public static Item copy(Realm realm, ItemColumnInfo columnInfo, Item newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (Item) cachedRealmObject;
        }

        final mobile_saku_laundry_models_ItemRealmProxyInterface unmanagedSource = (mobile_saku_laundry_models_ItemRealmProxyInterface) newObject;

        Table table = realm.getTable(Item.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // All scalar columns, including the id key, are gathered in the builder first, so the row
        // is created in one step with its values already set.
        builder.addInteger(columnInfo.idColKey, unmanagedSource.realmGet$id());
        builder.addDouble(columnInfo.quantityColKey, unmanagedSource.realmGet$quantity());
        builder.addInteger(columnInfo.qtyCouponColKey, unmanagedSource.realmGet$qtyCoupon());
        builder.addDouble(columnInfo.decimalQuantityColKey, unmanagedSource.realmGet$decimalQuantity());
        builder.addInteger(columnInfo.totalPcsColKey, unmanagedSource.realmGet$totalPcs());
        builder.addInteger(columnInfo.totalStartWashColKey, unmanagedSource.realmGet$totalStartWash());
        builder.addInteger(columnInfo.totalStartDryColKey, unmanagedSource.realmGet$totalStartDry());
        builder.addInteger(columnInfo.totalStartIronColKey, unmanagedSource.realmGet$totalStartIron());
        builder.addDouble(columnInfo.priceColKey, unmanagedSource.realmGet$price());
        builder.addString(columnInfo.notesColKey, unmanagedSource.realmGet$notes());

        // Create the underlying object and cache it before setting any object/objectlist references
        // This will allow us to break any circular dependencies by using the object cache.
        Row row = builder.createNewObject();
        // Wraps the new row without applying defaults, so the values just written are kept.
        io.realm.mobile_saku_laundry_models_ItemRealmProxy managedCopy = newProxyInstance(realm, row);
        cache.put(newObject, managedCopy);

        Service serviceObj = unmanagedSource.realmGet$service();
        if (serviceObj == null) {
            managedCopy.realmSet$service(null);
        } else {
            // A Service already copied in this operation is linked directly. Any other Service is
            // copied or updated through its own proxy.
            Service cachedServiceobj = (Service) cache.get(serviceObj);
            if (cachedServiceobj != null) {
                managedCopy.realmSet$service(cachedServiceobj);
            } else {
                managedCopy.realmSet$service(mobile_saku_laundry_models_ServiceRealmProxy.copyOrUpdate(realm, (mobile_saku_laundry_models_ServiceRealmProxy.ServiceColumnInfo) realm.getSchema().getColumnInfo(Service.class), serviceObj, update, cache, flags));
            }
        }

        RealmList<ItemPieces> piecesList = unmanagedSource.realmGet$pieces();
        if (piecesList != null) {
            RealmList<ItemPieces> managedPiecesList = managedCopy.realmGet$pieces();
            // The new row's list is cleared before appending. Each entry reuses a cached managed
            // copy when one exists, so an ItemPieces that appears twice maps to a single row.
            managedPiecesList.clear();
            for (int i = 0; i < piecesList.size(); i++) {
                ItemPieces piecesItem = piecesList.get(i);
                ItemPieces cachepieces = (ItemPieces) cache.get(piecesItem);
                if (cachepieces != null) {
                    managedPiecesList.add(cachepieces);
                } else {
                    managedPiecesList.add(mobile_saku_laundry_models_ItemPiecesRealmProxy.copyOrUpdate(realm, (mobile_saku_laundry_models_ItemPiecesRealmProxy.ItemPiecesColumnInfo) realm.getSchema().getColumnInfo(ItemPieces.class), piecesItem, update, cache, flags));
                }
            }
        }

        return managedCopy;
    }

    /**
     * Writes one Item straight into native table cells with no managed proxy and returns the row's
     * object key. The name colKey below holds that row key, not a column key. An id that already
     * exists throws.
     */
    public static long insert(Realm realm, Item object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final BaseRealm otherRealm = ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm();
            // An object already managed by a realm at the same path is not written again; its
            // existing row key is returned.
            if (otherRealm != null && otherRealm.getPath().equals(realm.getPath())) {
                return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(Item.class);
        long tableNativePtr = table.getNativePtr();
        ItemColumnInfo columnInfo = (ItemColumnInfo) realm.getSchema().getColumnInfo(Item.class);
        long pkColumnKey = columnInfo.idColKey;
        long colKey = Table.NO_MATCH;
        // The int id is boxed into an Integer here.
        Integer primaryKeyValue = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id();
        if (primaryKeyValue != null) {
            colKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id());
        }
        if (colKey == Table.NO_MATCH) {
            colKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id());
        } else {
            // Finding a row with the same id throws through throwDuplicatePrimaryKeyException;
            // insert never overwrites.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // The row key is cached before links are written, so a link that leads back to this Item
        // finds the key instead of inserting it again.
        cache.put(object, colKey);

        Service serviceObj = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$service();
        // A null service leaves the new row's link unset, because there is nothing to clear on a
        // fresh row.
        if (serviceObj != null) {
            Long cacheserviceobj = cache.get(serviceObj);
            if (cacheserviceobj == null) {
                cacheserviceobj = mobile_saku_laundry_models_ServiceRealmProxy.insert(realm, serviceObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.serviceColKey, colKey, cacheserviceobj, false);
        }
        Table.nativeSetDouble(tableNativePtr, columnInfo.quantityColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$quantity(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.qtyCouponColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$qtyCoupon(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.decimalQuantityColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$decimalQuantity(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.totalPcsColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalPcs(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.totalStartWashColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartWash(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.totalStartDryColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartDry(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.totalStartIronColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartIron(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.priceColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$price(), false);
        String realmGet$notes = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$notes();
        // A null notes value leaves the cell unset instead of writing null.
        if (realmGet$notes != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.notesColKey, colKey, realmGet$notes, false);
        }

        RealmList<ItemPieces> piecesList = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$pieces();
        if (piecesList != null) {
            // Entries are only appended, which fits a row that was just created with an empty
            // list. Linked pieces are inserted first when they are not already in the cache.
            OsList piecesOsList = new OsList(table.getUncheckedRow(colKey), columnInfo.piecesColKey);
            for (ItemPieces piecesItem : piecesList) {
                Long cachepieces = cache.get(piecesItem);
                if (cachepieces == null) {
                    cachepieces = mobile_saku_laundry_models_ItemPiecesRealmProxy.insert(realm, piecesItem, cache);
                }
                piecesOsList.addRow(cachepieces);
            }
        }

        return colKey;
    }

    /**
     * Bulk version of insert for an iterator of Items. The same rules apply to each object, and a
     * shared cache links objects across the batch.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Item.class);
        long tableNativePtr = table.getNativePtr();
        ItemColumnInfo columnInfo = (ItemColumnInfo) realm.getSchema().getColumnInfo(Item.class);
        long pkColumnKey = columnInfo.idColKey;
        Item object = null;
        while (objects.hasNext()) {
            object = (Item) objects.next();
            // An object already in the cache, for example one reached earlier through a link, is
            // skipped so it is not inserted twice.
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                final BaseRealm otherRealm = ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm();
                // A managed object from the same realm path only records its existing row key in
                // the cache.
                if (otherRealm != null && otherRealm.getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            long colKey = Table.NO_MATCH;
            Integer primaryKeyValue = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id();
            if (primaryKeyValue != null) {
                colKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id());
            }
            if (colKey == Table.NO_MATCH) {
                colKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id());
            } else {
                // A duplicate id throws in the middle of the batch; Items written before it stay
                // in the table.
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
            }
            cache.put(object, colKey);

            Service serviceObj = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$service();
            if (serviceObj != null) {
                Long cacheserviceobj = cache.get(serviceObj);
                if (cacheserviceobj == null) {
                    cacheserviceobj = mobile_saku_laundry_models_ServiceRealmProxy.insert(realm, serviceObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.serviceColKey, colKey, cacheserviceobj, false);
            }
            Table.nativeSetDouble(tableNativePtr, columnInfo.quantityColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$quantity(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.qtyCouponColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$qtyCoupon(), false);
            Table.nativeSetDouble(tableNativePtr, columnInfo.decimalQuantityColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$decimalQuantity(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.totalPcsColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalPcs(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.totalStartWashColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartWash(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.totalStartDryColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartDry(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.totalStartIronColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartIron(), false);
            Table.nativeSetDouble(tableNativePtr, columnInfo.priceColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$price(), false);
            String realmGet$notes = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$notes();
            if (realmGet$notes != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.notesColKey, colKey, realmGet$notes, false);
            }

            // The pieces list is appended entry by entry to the new row's list, inserting unknown
            // pieces first.
            RealmList<ItemPieces> piecesList = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$pieces();
            if (piecesList != null) {
                OsList piecesOsList = new OsList(table.getUncheckedRow(colKey), columnInfo.piecesColKey);
                for (ItemPieces piecesItem : piecesList) {
                    Long cachepieces = cache.get(piecesItem);
                    if (cachepieces == null) {
                        cachepieces = mobile_saku_laundry_models_ItemPiecesRealmProxy.insert(realm, piecesItem, cache);
                    }
                    piecesOsList.addRow(cachepieces);
                }
            }

        }
    }

    /**
     * Like insert, but an existing row with the same id is reused instead of rejected. Every
     * column is then overwritten, including the link, notes and the pieces list, and the row key
     * is returned.
     */
    public static long insertOrUpdate(Realm realm, Item object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final BaseRealm otherRealm = ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm();
            if (otherRealm != null && otherRealm.getPath().equals(realm.getPath())) {
                return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(Item.class);
        long tableNativePtr = table.getNativePtr();
        ItemColumnInfo columnInfo = (ItemColumnInfo) realm.getSchema().getColumnInfo(Item.class);
        long pkColumnKey = columnInfo.idColKey;
        long colKey = Table.NO_MATCH;
        Integer primaryKeyValue = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id();
        if (primaryKeyValue != null) {
            colKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id());
        }
        // A new row is only created when no row has this id.
        if (colKey == Table.NO_MATCH) {
            colKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id());
        }
        cache.put(object, colKey);

        Service serviceObj = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$service();
        if (serviceObj != null) {
            Long cacheserviceobj = cache.get(serviceObj);
            if (cacheserviceobj == null) {
                cacheserviceobj = mobile_saku_laundry_models_ServiceRealmProxy.insertOrUpdate(realm, serviceObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.serviceColKey, colKey, cacheserviceobj, false);
        } else {
            // A null service clears any link an existing row already had.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.serviceColKey, colKey);
        }
        Table.nativeSetDouble(tableNativePtr, columnInfo.quantityColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$quantity(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.qtyCouponColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$qtyCoupon(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.decimalQuantityColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$decimalQuantity(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.totalPcsColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalPcs(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.totalStartWashColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartWash(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.totalStartDryColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartDry(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.totalStartIronColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartIron(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.priceColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$price(), false);
        String realmGet$notes = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$notes();
        if (realmGet$notes != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.notesColKey, colKey, realmGet$notes, false);
        } else {
            // Null notes are written as an explicit null, so an old value on a reused row is
            // cleared.
            Table.nativeSetNull(tableNativePtr, columnInfo.notesColKey, colKey, false);
        }

        OsList piecesOsList = new OsList(table.getUncheckedRow(colKey), columnInfo.piecesColKey);
        RealmList<ItemPieces> piecesList = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$pieces();
        // The pieces are replaced in place when the sizes match. Example: 2 stored and 2 given
        // means two setRow calls; 2 stored and 3 given means removeAll and then three appends.
        if (piecesList != null && piecesList.size() == piecesOsList.size()) {
            int objectsCount = piecesList.size();
            for (int i = 0; i < objectsCount; i++) {
                ItemPieces piecesItem = piecesList.get(i);
                Long cachepieces = cache.get(piecesItem);
                if (cachepieces == null) {
                    cachepieces = mobile_saku_laundry_models_ItemPiecesRealmProxy.insertOrUpdate(realm, piecesItem, cache);
                }
                piecesOsList.setRow(i, cachepieces);
            }
        } else {
            // A null list leaves the reused row with an empty pieces list.
            piecesOsList.removeAll();
            if (piecesList != null) {
                for (ItemPieces piecesItem : piecesList) {
                    Long cachepieces = cache.get(piecesItem);
                    if (cachepieces == null) {
                        cachepieces = mobile_saku_laundry_models_ItemPiecesRealmProxy.insertOrUpdate(realm, piecesItem, cache);
                    }
                    piecesOsList.addRow(cachepieces);
                }
            }
        }

        return colKey;
    }

    /**
     * Bulk version of insertOrUpdate. Each Item is created or overwritten by id, with the same
     * link, null and list rules as the single-object method.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Item.class);
        long tableNativePtr = table.getNativePtr();
        ItemColumnInfo columnInfo = (ItemColumnInfo) realm.getSchema().getColumnInfo(Item.class);
        long pkColumnKey = columnInfo.idColKey;
        Item object = null;
        while (objects.hasNext()) {
            object = (Item) objects.next();
            // Objects already handled in this batch, or reached through links, are skipped.
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                final BaseRealm otherRealm = ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm();
                if (otherRealm != null && otherRealm.getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            long colKey = Table.NO_MATCH;
            Integer primaryKeyValue = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id();
            if (primaryKeyValue != null) {
                colKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id());
            }
            if (colKey == Table.NO_MATCH) {
                // A row is created only when the id is new; an existing row is overwritten below.
                colKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$id());
            }
            cache.put(object, colKey);

            Service serviceObj = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$service();
            if (serviceObj != null) {
                Long cacheserviceobj = cache.get(serviceObj);
                if (cacheserviceobj == null) {
                    cacheserviceobj = mobile_saku_laundry_models_ServiceRealmProxy.insertOrUpdate(realm, serviceObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.serviceColKey, colKey, cacheserviceobj, false);
            } else {
                // Clears the link on an existing row when the source has no service.
                Table.nativeNullifyLink(tableNativePtr, columnInfo.serviceColKey, colKey);
            }
            Table.nativeSetDouble(tableNativePtr, columnInfo.quantityColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$quantity(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.qtyCouponColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$qtyCoupon(), false);
            Table.nativeSetDouble(tableNativePtr, columnInfo.decimalQuantityColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$decimalQuantity(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.totalPcsColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalPcs(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.totalStartWashColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartWash(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.totalStartDryColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartDry(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.totalStartIronColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$totalStartIron(), false);
            Table.nativeSetDouble(tableNativePtr, columnInfo.priceColKey, colKey, ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$price(), false);
            String realmGet$notes = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$notes();
            if (realmGet$notes != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.notesColKey, colKey, realmGet$notes, false);
            } else {
                // Clears notes on a reused row when the source value is null.
                Table.nativeSetNull(tableNativePtr, columnInfo.notesColKey, colKey, false);
            }

            OsList piecesOsList = new OsList(table.getUncheckedRow(colKey), columnInfo.piecesColKey);
            RealmList<ItemPieces> piecesList = ((mobile_saku_laundry_models_ItemRealmProxyInterface) object).realmGet$pieces();
            // The list is replaced in place when the sizes match; otherwise it is cleared and
            // rebuilt in order.
            if (piecesList != null && piecesList.size() == piecesOsList.size()) {
                int objectsCount = piecesList.size();
                for (int i = 0; i < objectsCount; i++) {
                    ItemPieces piecesItem = piecesList.get(i);
                    Long cachepieces = cache.get(piecesItem);
                    if (cachepieces == null) {
                        cachepieces = mobile_saku_laundry_models_ItemPiecesRealmProxy.insertOrUpdate(realm, piecesItem, cache);
                    }
                    piecesOsList.setRow(i, cachepieces);
                }
            } else {
                piecesOsList.removeAll();
                if (piecesList != null) {
                    for (ItemPieces piecesItem : piecesList) {
                        Long cachepieces = cache.get(piecesItem);
                        if (cachepieces == null) {
                            cachepieces = mobile_saku_laundry_models_ItemPiecesRealmProxy.insertOrUpdate(realm, piecesItem, cache);
                        }
                        piecesOsList.addRow(cachepieces);
                    }
                }
            }

        }
    }

    /**
     * Builds a plain Item from a managed one, following links down to maxDepth. cache maps each
     * managed object to its copy and the shallowest depth it was copied at. Past maxDepth, or for
     * a null input, it returns null, so links beyond the limit become null.
     */
    public static Item createDetachedCopy(Item realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        Item unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new Item();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (Item) cachedObject.object;
            }
            unmanagedObject = (Item) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        final mobile_saku_laundry_models_ItemRealmProxyInterface unmanagedCopy = (mobile_saku_laundry_models_ItemRealmProxyInterface) unmanagedObject;
        final mobile_saku_laundry_models_ItemRealmProxyInterface realmSource = (mobile_saku_laundry_models_ItemRealmProxyInterface) realmObject;
        Realm realm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        // Setting id on a plain Item just assigns the field; the managed-only primary key rule
        // does not apply here.
        unmanagedCopy.realmSet$id(realmSource.realmGet$id());

        // Linked objects are copied one level deeper than this Item.
        final int nextDepth = currentDepth + 1;

        // service
        unmanagedCopy.realmSet$service(mobile_saku_laundry_models_ServiceRealmProxy.createDetachedCopy(realmSource.realmGet$service(), nextDepth, maxDepth, cache));
        unmanagedCopy.realmSet$quantity(realmSource.realmGet$quantity());
        unmanagedCopy.realmSet$qtyCoupon(realmSource.realmGet$qtyCoupon());
        unmanagedCopy.realmSet$decimalQuantity(realmSource.realmGet$decimalQuantity());
        unmanagedCopy.realmSet$totalPcs(realmSource.realmGet$totalPcs());
        unmanagedCopy.realmSet$totalStartWash(realmSource.realmGet$totalStartWash());
        unmanagedCopy.realmSet$totalStartDry(realmSource.realmGet$totalStartDry());
        unmanagedCopy.realmSet$totalStartIron(realmSource.realmGet$totalStartIron());
        unmanagedCopy.realmSet$price(realmSource.realmGet$price());
        unmanagedCopy.realmSet$notes(realmSource.realmGet$notes());

        // pieces
        if (currentDepth == maxDepth) {
            unmanagedCopy.realmSet$pieces(null);
        } else {
            RealmList<ItemPieces> managedpiecesList = realmSource.realmGet$pieces();
            // The new list is attached before it is filled, and entries are added in the managed
            // list's order.
            RealmList<ItemPieces> unmanagedpiecesList = new RealmList<ItemPieces>();
            unmanagedCopy.realmSet$pieces(unmanagedpiecesList);
            int size = managedpiecesList.size();
            for (int i = 0; i < size; i++) {
                ItemPieces item = mobile_saku_laundry_models_ItemPiecesRealmProxy.createDetachedCopy(managedpiecesList.get(i), nextDepth, maxDepth, cache);
                unmanagedpiecesList.add(item);
            }
        }

        return unmanagedObject;
    }

    /**
     * Overwrites an existing managed row with all values from newObject in one builder write and
     * returns the existing proxy. Every column is set: a null service becomes a null link and a
     * null pieces list becomes an empty list.
     */
    static Item update(Realm realm, ItemColumnInfo columnInfo, Item realmObject, Item newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        final mobile_saku_laundry_models_ItemRealmProxyInterface realmObjectTarget = (mobile_saku_laundry_models_ItemRealmProxyInterface) realmObject;
        final mobile_saku_laundry_models_ItemRealmProxyInterface unmanagedSource = (mobile_saku_laundry_models_ItemRealmProxyInterface) newObject;
        Table table = realm.getTable(Item.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // The id is written again; it matches the found row, since the row was located by this
        // value.
        builder.addInteger(columnInfo.idColKey, unmanagedSource.realmGet$id());

        Service serviceObj = unmanagedSource.realmGet$service();
        if (serviceObj == null) {
            builder.addNull(columnInfo.serviceColKey);
        } else {
            Service cacheserviceobj = (Service) cache.get(serviceObj);
            if (cacheserviceobj != null) {
                builder.addObject(columnInfo.serviceColKey, cacheserviceobj);
            }
            else {
                // Linked objects not yet in the cache are copied with update true, so a nested
                // Service with an existing id is overwritten too.
                builder.addObject(columnInfo.serviceColKey, mobile_saku_laundry_models_ServiceRealmProxy.copyOrUpdate(realm, (mobile_saku_laundry_models_ServiceRealmProxy.ServiceColumnInfo) realm.getSchema().getColumnInfo(Service.class), serviceObj, true, cache, flags));
            }
        }
        builder.addDouble(columnInfo.quantityColKey, unmanagedSource.realmGet$quantity());
        builder.addInteger(columnInfo.qtyCouponColKey, unmanagedSource.realmGet$qtyCoupon());
        builder.addDouble(columnInfo.decimalQuantityColKey, unmanagedSource.realmGet$decimalQuantity());
        builder.addInteger(columnInfo.totalPcsColKey, unmanagedSource.realmGet$totalPcs());
        builder.addInteger(columnInfo.totalStartWashColKey, unmanagedSource.realmGet$totalStartWash());
        builder.addInteger(columnInfo.totalStartDryColKey, unmanagedSource.realmGet$totalStartDry());
        builder.addInteger(columnInfo.totalStartIronColKey, unmanagedSource.realmGet$totalStartIron());
        builder.addDouble(columnInfo.priceColKey, unmanagedSource.realmGet$price());
        builder.addString(columnInfo.notesColKey, unmanagedSource.realmGet$notes());

        RealmList<ItemPieces> piecesList = unmanagedSource.realmGet$pieces();
        if (piecesList != null) {
            // Entries are collected as managed objects in a new list, which the builder then
            // writes as the row's whole pieces list.
            RealmList<ItemPieces> managedPiecesList = new RealmList<ItemPieces>();
            for(int i = 0; i < piecesList.size(); i++) {
                ItemPieces piecesItem = piecesList.get(i);
                ItemPieces cachepieces = (ItemPieces) cache.get(piecesItem);
                if (cachepieces != null) {
                    managedPiecesList.add(cachepieces);
                } else {
                    managedPiecesList.add(mobile_saku_laundry_models_ItemPiecesRealmProxy.copyOrUpdate(realm, (mobile_saku_laundry_models_ItemPiecesRealmProxy.ItemPiecesColumnInfo) realm.getSchema().getColumnInfo(ItemPieces.class), piecesItem, true, cache, flags));
                }
            }
            builder.addObjectList(columnInfo.piecesColKey, managedPiecesList);
        } else {
            // A null source list still writes an empty list, clearing any pieces the row had.
            builder.addObjectList(columnInfo.piecesColKey, new RealmList<ItemPieces>());
        }

        // Applies all gathered values to the row that has the builder's id.
        builder.updateExistingTopLevelObject();
        return realmObject;
    }

    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // An invalid object returns a fixed string before any field is read, since the getters
        // would fail the validity check.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Item = proxy[");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{service:");
        // A linked service is shown only as "Service" or "null", not expanded.
        stringBuilder.append(realmGet$service() != null ? "Service" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{quantity:");
        stringBuilder.append(realmGet$quantity());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{qtyCoupon:");
        stringBuilder.append(realmGet$qtyCoupon());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{decimalQuantity:");
        stringBuilder.append(realmGet$decimalQuantity());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{totalPcs:");
        stringBuilder.append(realmGet$totalPcs());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{totalStartWash:");
        stringBuilder.append(realmGet$totalStartWash());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{totalStartDry:");
        stringBuilder.append(realmGet$totalStartDry());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{totalStartIron:");
        stringBuilder.append(realmGet$totalStartIron());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{price:");
        stringBuilder.append(realmGet$price());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{notes:");
        stringBuilder.append(realmGet$notes());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pieces:");
        // The list is shown only as its size, for example "RealmList<ItemPieces>[3]".
        stringBuilder.append("RealmList<ItemPieces>[").append(realmGet$pieces().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    @Override
    public int hashCode() {
        // The hash combines realm path, table name and object key, which are three of the values
        // equals compares, so equal proxies have equal hashes.
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long objKey = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The 64-bit key is folded into an int by XOR-ing its upper and lower halves.
        result = 31 * result + (int) (objKey ^ (objKey >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only proxies of exactly this class can be equal, so an unmanaged Item never equals a
        // proxy.
        if (o == null || getClass() != o.getClass()) return false;
        io.realm.mobile_saku_laundry_models_ItemRealmProxy aItem = (io.realm.mobile_saku_laundry_models_ItemRealmProxy)o;

        final BaseRealm otherRealm = aItem.proxyState.getRealm$realm();
        final BaseRealm thisRealm = proxyState.getRealm$realm();
        String path = thisRealm.getPath();
        String otherPath = otherRealm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        // A frozen proxy and a live proxy of the same row are unequal, as are two proxies read at
        // different realm versions.
        if (thisRealm.isFrozen() != otherRealm.isFrozen()) {
            return false;
        }
        if (!thisRealm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aItem.proxyState.getRow$realm().getTable().getName();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) return false;

        // After path, frozen state, version and table all match, the row's object key decides
        // equality.
        if (proxyState.getRow$realm().getObjectKey() != aItem.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }

}
