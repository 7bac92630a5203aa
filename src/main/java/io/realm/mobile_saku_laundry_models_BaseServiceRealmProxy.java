/*
 * Maps the BaseService model onto a row in a Realm table. It is a proxy subclass whose accessors
 * read and write that row's sixteen columns instead of Java fields. Static helpers describe the
 * expected schema, import JSON, copy or update objects into a Realm, insert them in bulk, and make
 * detached copies. Column keys are resolved once per schema into BaseServiceColumnInfo and shared
 * by every accessor. A proxy takes its Realm, row and column info from BaseRealm.objectContext, so
 * each construction here sets that context first and clears it afterwards. Writes to the category
 * link recurse into the Category proxy's matching helper, and identity-keyed caches stop one
 * source object from being written twice.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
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

import mobile.saku.laundry.models.BaseService;
import mobile.saku.laundry.models.Category;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the plain model so it can be handed out wherever a BaseService is expected. Every
 * realmGet$/realmSet$ override goes through proxyState to the backing row rather than to the
 * inherited fields, and each one resolves columns through columnInfo.
 */
public class mobile_saku_laundry_models_BaseServiceRealmProxy extends BaseService
    implements RealmObjectProxy, mobile_saku_laundry_models_BaseServiceRealmProxyInterface {

    /**
     * Holds the native column key for each BaseService property, resolved against one schema.
     * Accessors index the row with these keys, so an instance is only meaningful for the schema it
     * was built from.
     */
    static final class BaseServiceColumnInfo extends ColumnInfo {
        /**
         * Each ...ColKey field holds the key of the property with the same name. The fields are
         * filled by addColumnDetails in the schema constructor, or by copy() in the copying
         * constructor; until then they hold zero.
         */
        long idColKey;
        long nameColKey;
        long priceColKey;
        long typeColKey;
        long multipleMachineValueColKey;
        long isActiveColKey;
        long isVoucherColKey;
        long pictureURLColKey;
        long categoryColKey;
        long isSelfServiceColKey;
        long isSmartscaleColKey;
        long needPcsDetailsColKey;
        long maxKilogramColKey;
        long machineDurationColKey;
        long washTimeDurationColKey;
        long dryTimeDurationColKey;

        /**
         * Resolves every property's column key from the live schema, in the same property order
         * that createExpectedObjectSchemaInfo declares.
         */
        BaseServiceColumnInfo(OsSchemaInfo schemaInfo) {
            // The 16 matches the sixteen addColumnDetails calls below and the property count
            // passed to the schema builder. All three must change together when a property is
            // added or removed.
            super(16);
            // Looks the object schema up by the internal class name "BaseService", the same name
            // returned by getSimpleClassName and ClassNameHelper.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("BaseService");
            // addColumnDetails takes the Java field name, then the stored property name (identical
            // for every property here), and returns the column key it registered.
            this.idColKey = addColumnDetails("id", "id", objectSchemaInfo);
            this.nameColKey = addColumnDetails("name", "name", objectSchemaInfo);
            this.priceColKey = addColumnDetails("price", "price", objectSchemaInfo);
            this.typeColKey = addColumnDetails("type", "type", objectSchemaInfo);
            this.multipleMachineValueColKey = addColumnDetails("multipleMachineValue", "multipleMachineValue", objectSchemaInfo);
            this.isActiveColKey = addColumnDetails("isActive", "isActive", objectSchemaInfo);
            this.isVoucherColKey = addColumnDetails("isVoucher", "isVoucher", objectSchemaInfo);
            this.pictureURLColKey = addColumnDetails("pictureURL", "pictureURL", objectSchemaInfo);
            this.categoryColKey = addColumnDetails("category", "category", objectSchemaInfo);
            this.isSelfServiceColKey = addColumnDetails("isSelfService", "isSelfService", objectSchemaInfo);
            this.isSmartscaleColKey = addColumnDetails("isSmartscale", "isSmartscale", objectSchemaInfo);
            this.needPcsDetailsColKey = addColumnDetails("needPcsDetails", "needPcsDetails", objectSchemaInfo);
            this.maxKilogramColKey = addColumnDetails("maxKilogram", "maxKilogram", objectSchemaInfo);
            this.machineDurationColKey = addColumnDetails("machineDuration", "machineDuration", objectSchemaInfo);
            this.washTimeDurationColKey = addColumnDetails("washTimeDuration", "washTimeDuration", objectSchemaInfo);
            this.dryTimeDurationColKey = addColumnDetails("dryTimeDuration", "dryTimeDuration", objectSchemaInfo);
        }

        /**
         * Copying constructor used by copy(boolean). The base class copies its own state, and the
         * subclass keys are copied explicitly by the next line.
         */
        BaseServiceColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            // Without this call, the sixteen key fields of the new instance would all stay at zero
            // and every accessor would address the wrong column.
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new BaseServiceColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final BaseServiceColumnInfo src = (BaseServiceColumnInfo) rawSrc;
            final BaseServiceColumnInfo dst = (BaseServiceColumnInfo) rawDst;
            dst.idColKey = src.idColKey;
            dst.nameColKey = src.nameColKey;
            dst.priceColKey = src.priceColKey;
            dst.typeColKey = src.typeColKey;
            dst.multipleMachineValueColKey = src.multipleMachineValueColKey;
            dst.isActiveColKey = src.isActiveColKey;
            dst.isVoucherColKey = src.isVoucherColKey;
            dst.pictureURLColKey = src.pictureURLColKey;
            dst.categoryColKey = src.categoryColKey;
            dst.isSelfServiceColKey = src.isSelfServiceColKey;
            dst.isSmartscaleColKey = src.isSmartscaleColKey;
            dst.needPcsDetailsColKey = src.needPcsDetailsColKey;
            dst.maxKilogramColKey = src.maxKilogramColKey;
            dst.machineDurationColKey = src.machineDurationColKey;
            dst.washTimeDurationColKey = src.washTimeDurationColKey;
            dst.dryTimeDurationColKey = src.dryTimeDurationColKey;
        }
    }

    /**
     * Passed as the alias argument for the class and for every property in
     * createExpectedObjectSchemaInfo.
     */
    private static final String NO_ALIAS = "";
    /**
     * Built once when the class loads. getExpectedObjectSchemaInfo returns this same instance
     * every time.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Set only by realm$injectObjectContext; until then this field is null, as is proxyState.
     */
    private BaseServiceColumnInfo columnInfo;
    /**
     * Carries the owning Realm, the backing row, the default-value policy and the excluded field
     * names. Every accessor goes through it, so it must be injected before any accessor runs.
     */
    private ProxyState<BaseService> proxyState;

    /**
     * Expects proxyState to be filled already from the object context (see
     * realm$injectObjectContext). Every construction site in this class calls objectContext.set
     * before new and clear after. Marking construction finished switches each setter from the
     * default-value path to the checked row-write path.
     */
    mobile_saku_laundry_models_BaseServiceRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        // A second call is a no-op, so a proxy stays bound to the row it was first injected with
        // even if the context later changes.
        if (this.proxyState != null) {
            return;
        }

        // Reads whatever the last objectContext.set stored. If this ran after clear(), the fields
        // copied below would not describe a row.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (BaseServiceColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<BaseService>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // Decides whether setters called while the object is still under construction are written
        // to the row or silently dropped.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        // Only realmSet$category consults this list; createOrUpdateUsingJsonObject puts "category"
        // in it when the JSON supplies that field itself.
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @SuppressWarnings("cast")
    @Override
    public int realmGet$id() {
        // Checks that the Realm can still be used before reading. The primary key is stored as a
        // 64-bit integer and narrowed to int here.
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.idColKey);
    }

    @Override
    public void realmSet$id(int value) {
        // While under construction the call returns without writing anything. The primary key is
        // written when the row is created (createObjectInternal, createRowWithPrimaryKey or the
        // OsObjectBuilder), not through this setter.
        if (proxyState.isUnderConstruction()) {
            return;
        } else {
            // After construction, the Realm is still checked first, so an unusable Realm fails
            // before the primary-key error is raised.
            proxyState.getRealm$realm().checkIfValid();
            // Primary key
            throw new RealmException("Primary key field 'id' cannot be changed after object was created.");
        }
    }

    @Override
    public String realmGet$name() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.nameColKey);
    }

    @Override
    public void realmSet$name(String value) {
        // Takes one of two paths. During construction it writes through the row's Table, with true
        // as the final argument, and only if defaults are accepted. Afterwards it checks the Realm
        // and writes through the row.
        if (proxyState.isUnderConstruction()) {
            // When defaults are not accepted, for example in newProxyInstance or when wrapping an
            // existing row, assignments made during construction are discarded and the row keeps
            // its stored value.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            // A null name becomes a stored null instead of being passed to setString.
            if (value == null) {
                row.getTable().setNull(columnInfo.nameColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.nameColKey, row.getObjectKey(), value, true);
            return;
        }
        // From this point the object is fully built, so each write is checked against the Realm
        // and applied directly to the row.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.nameColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.nameColKey, value);
    }

    @Override
    public double realmGet$price() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getDouble(columnInfo.priceColKey);
    }

    @Override
    public void realmSet$price(double value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setDouble(columnInfo.priceColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.priceColKey, value);
    }

    @SuppressWarnings("cast")
    @Override
    public int realmGet$type() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.typeColKey);
    }

    @Override
    public void realmSet$type(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.typeColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.typeColKey, value);
    }

    @SuppressWarnings("cast")
    @Override
    public Integer realmGet$multipleMachineValue() {
        proxyState.getRealm$realm().checkIfValid();
        // The null test must come first because getLong returns a primitive and cannot express an
        // empty cell.
        if (proxyState.getRow$realm().isNull(columnInfo.multipleMachineValueColKey)) {
            return null;
        }
        return (int) proxyState.getRow$realm().getLong(columnInfo.multipleMachineValueColKey);
    }

    @Override
    public void realmSet$multipleMachineValue(Integer value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.multipleMachineValueColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setLong(columnInfo.multipleMachineValueColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.multipleMachineValueColKey);
            return;
        }
        proxyState.getRow$realm().setLong(columnInfo.multipleMachineValueColKey, value);
    }

    @Override
    public Boolean realmGet$isActive() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNull(columnInfo.isActiveColKey)) {
            return null;
        }
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isActiveColKey);
    }

    @Override
    public void realmSet$isActive(Boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.isActiveColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setBoolean(columnInfo.isActiveColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.isActiveColKey);
            return;
        }
        proxyState.getRow$realm().setBoolean(columnInfo.isActiveColKey, value);
    }

    @Override
    public boolean realmGet$isVoucher() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getBoolean(columnInfo.isVoucherColKey);
    }

    @Override
    public void realmSet$isVoucher(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.isVoucherColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isVoucherColKey, value);
    }

    @Override
    public String realmGet$pictureURL() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.pictureURLColKey);
    }

    @Override
    public void realmSet$pictureURL(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.pictureURLColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.pictureURLColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.pictureURLColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.pictureURLColKey, value);
    }

    @Override
    public Category realmGet$category() {
        proxyState.getRealm$realm().checkIfValid();
        // For link columns the check is isNullLink rather than isNull.
        if (proxyState.getRow$realm().isNullLink(columnInfo.categoryColKey)) {
            return null;
        }
        return proxyState.getRealm$realm().get(Category.class, proxyState.getRow$realm().getLink(columnInfo.categoryColKey), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$category(Category value) {
        BaseRealm baseRealm = proxyState.getRealm$realm();
        // The cast gives access to copyToRealmOrUpdate, which is only used in the construction
        // branch.
        final Realm realm = (Realm) baseRealm;

        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // Skips the write when the creator reserved this field, so
            // createOrUpdateUsingJsonObject can set category from JSON afterwards instead of
            // getting a default here.
            if (proxyState.getExcludeFields$realm().contains("category")) {
                return;
            }
            // An unmanaged Category is stored or updated by primary key, and the resulting managed
            // object is linked in its place.
            if (value != null && !RealmObject.isManaged(value)) {
                value = realm.copyToRealmOrUpdate(value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                // A null Category clears the link.
                row.nullifyLink(columnInfo.categoryColKey);
                return;
            }
            // The value passes through checkValidObject before its proxy state is read for the row
            // key.
            proxyState.checkValidObject(value);
            // Links to the target by its object key, with true as the final argument, as the other
            // construction-time writes do.
            row.getTable().setLink(columnInfo.categoryColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        // After construction, null clears the link. Any other value is checked and linked by
        // object key with no copying, unlike the construction branch.
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.categoryColKey);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.categoryColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    @Override
    public Boolean realmGet$isSelfService() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNull(columnInfo.isSelfServiceColKey)) {
            return null;
        }
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isSelfServiceColKey);
    }

    @Override
    public void realmSet$isSelfService(Boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.isSelfServiceColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setBoolean(columnInfo.isSelfServiceColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.isSelfServiceColKey);
            return;
        }
        proxyState.getRow$realm().setBoolean(columnInfo.isSelfServiceColKey, value);
    }

    @Override
    public boolean realmGet$isSmartscale() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getBoolean(columnInfo.isSmartscaleColKey);
    }

    @Override
    public void realmSet$isSmartscale(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.isSmartscaleColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isSmartscaleColKey, value);
    }

    @Override
    public boolean realmGet$needPcsDetails() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getBoolean(columnInfo.needPcsDetailsColKey);
    }

    @Override
    public void realmSet$needPcsDetails(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.needPcsDetailsColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.needPcsDetailsColKey, value);
    }

    @SuppressWarnings("cast")
    @Override
    public Integer realmGet$maxKilogram() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNull(columnInfo.maxKilogramColKey)) {
            return null;
        }
        return (int) proxyState.getRow$realm().getLong(columnInfo.maxKilogramColKey);
    }

    @Override
    public void realmSet$maxKilogram(Integer value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.maxKilogramColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setLong(columnInfo.maxKilogramColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.maxKilogramColKey);
            return;
        }
        proxyState.getRow$realm().setLong(columnInfo.maxKilogramColKey, value);
    }

    @SuppressWarnings("cast")
    @Override
    public Integer realmGet$machineDuration() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNull(columnInfo.machineDurationColKey)) {
            return null;
        }
        return (int) proxyState.getRow$realm().getLong(columnInfo.machineDurationColKey);
    }

    @Override
    public void realmSet$machineDuration(Integer value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.machineDurationColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setLong(columnInfo.machineDurationColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.machineDurationColKey);
            return;
        }
        proxyState.getRow$realm().setLong(columnInfo.machineDurationColKey, value);
    }

    @SuppressWarnings("cast")
    @Override
    public int realmGet$washTimeDuration() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.washTimeDurationColKey);
    }

    @Override
    public void realmSet$washTimeDuration(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.washTimeDurationColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.washTimeDurationColKey, value);
    }

    @SuppressWarnings("cast")
    @Override
    public int realmGet$dryTimeDuration() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.dryTimeDurationColKey);
    }

    @Override
    public void realmSet$dryTimeDuration(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.dryTimeDurationColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.dryTimeDurationColKey, value);
    }

    /**
     * Declares the schema this model expects: 16 persisted properties and 0 computed ones, not
     * embedded. The three booleans after each type follow the flag order noted below, so for
     * example id is INTEGER with primary key true, indexed false and required true.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Flags per property: isPrimaryKey, isIndexed, isRequired
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder(NO_ALIAS, "BaseService", false, 16, 0);
        // id is the only property with the primary-key flag set. Every lookup in this class
        // (findFirstLong, nativeFindFirstInt, createRowWithPrimaryKey) uses this column.
        builder.addPersistedProperty(NO_ALIAS, "id", RealmFieldType.INTEGER, true, false, true);
        // required false makes name nullable. That is why its getter can return null and why its
        // JSON null case is accepted.
        builder.addPersistedProperty(NO_ALIAS, "name", RealmFieldType.STRING, false, false, false);
        // The required properties are price, type, isVoucher, isSmartscale, needPcsDetails,
        // washTimeDuration and dryTimeDuration, besides id. Each one has a primitive accessor and
        // a JSON branch that throws on null.
        builder.addPersistedProperty(NO_ALIAS, "price", RealmFieldType.DOUBLE, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "type", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "multipleMachineValue", RealmFieldType.INTEGER, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "isActive", RealmFieldType.BOOLEAN, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "isVoucher", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "pictureURL", RealmFieldType.STRING, false, false, false);
        // category is a link to the Category schema. Link properties take no required flag here,
        // and the link can always be empty.
        builder.addPersistedLinkProperty(NO_ALIAS, "category", RealmFieldType.OBJECT, "Category");
        builder.addPersistedProperty(NO_ALIAS, "isSelfService", RealmFieldType.BOOLEAN, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "isSmartscale", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "needPcsDetails", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "maxKilogram", RealmFieldType.INTEGER, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "machineDuration", RealmFieldType.INTEGER, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "washTimeDuration", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "dryTimeDuration", RealmFieldType.INTEGER, false, false, true);
        return builder.build();
    }

    /**
     * Returns the single schema description built when the class loaded.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Builds fresh column keys for the given schema. Each call resolves every property again.
     */
    public static BaseServiceColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new BaseServiceColumnInfo(schemaInfo);
    }

    /**
     * The name under which this model is stored. It matches the lookup in the
     * BaseServiceColumnInfo constructor.
     */
    public static String getSimpleClassName() {
        return "BaseService";
    }

    public static final class ClassNameHelper {
        /**
         * Exposes the same stored class name as a compile-time constant.
         */
        public static final String INTERNAL_CLASS_NAME = "BaseService";
    }

    /**
     * Turns a JSONObject into a managed BaseService. With update true and a row already holding
     * the JSON id, that row is wrapped and modified. Otherwise a new object is created with the id
     * as its primary key. Then each JSON field that is present is written through the proxy
     * setters. Example: {"id":5,"name":"Wash","price":null} first finds or creates id 5, sets
     * name, then throws on price. Fields absent from the JSON keep their current or default
     * values.
     */
    public static BaseService createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
        boolean update) throws JSONException {
        // Only "category" is ever added, so one slot is enough.
        final List<String> excludeFields = new ArrayList<String>(1);
        mobile_saku_laundry_models_BaseServiceRealmProxy obj = null;
        // Only in update mode does the method look for an existing row; otherwise it always
        // creates a new one.
        if (update) {
            Table table = realm.getTable(BaseService.class);
            BaseServiceColumnInfo columnInfo = (BaseServiceColumnInfo) realm.getSchema().getColumnInfo(BaseService.class);
            long pkColumnKey = columnInfo.idColKey;
            long rowIndex = Table.NO_MATCH;
            // A null or absent id leaves rowIndex at NO_MATCH, so creation is attempted below.
            if (!json.isNull("id")) {
                rowIndex = table.findFirstLong(pkColumnKey, json.getLong("id"));
            }
            // The existing row is wrapped with defaults disabled, so construction cannot overwrite
            // stored values before the JSON fields are applied.
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(BaseService.class), false, Collections.<String> emptyList());
                    obj = new mobile_saku_laundry_models_BaseServiceRealmProxy();
                } finally {
                    // Clearing in finally keeps a failed construction from leaving this row in the
                    // context for the next proxy built on the thread.
                    objectContext.clear();
                }
            }
        }
        if (obj == null) {
            // Reserving category keeps createObjectInternal from writing a default link that the
            // JSON branch below would replace anyway.
            if (json.has("category")) {
                excludeFields.add("category");
            }
            // The id key must be present even in update mode. An explicit null is passed on as a
            // null primary key; a missing key throws before anything is created.
            if (json.has("id")) {
                if (json.isNull("id")) {
                    obj = (io.realm.mobile_saku_laundry_models_BaseServiceRealmProxy) realm.createObjectInternal(BaseService.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.mobile_saku_laundry_models_BaseServiceRealmProxy) realm.createObjectInternal(BaseService.class, json.getInt("id"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
            }
        }
        // Each block below applies only if the key exists. A JSON null on a nullable property
        // stores null through the setter; on a required property it throws
        // IllegalArgumentException.
        if (json.has("name")) {
            if (json.isNull("name")) {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$name(null);
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$name((String) json.getString("name"));
            }
        }
        // price is required, so {"price":null} is rejected instead of being stored.
        if (json.has("price")) {
            if (json.isNull("price")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'price' to null.");
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$price((double) json.getDouble("price"));
            }
        }
        if (json.has("type")) {
            if (json.isNull("type")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'type' to null.");
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$type((int) json.getInt("type"));
            }
        }
        if (json.has("multipleMachineValue")) {
            if (json.isNull("multipleMachineValue")) {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$multipleMachineValue(null);
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$multipleMachineValue((int) json.getInt("multipleMachineValue"));
            }
        }
        if (json.has("isActive")) {
            if (json.isNull("isActive")) {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$isActive(null);
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$isActive((boolean) json.getBoolean("isActive"));
            }
        }
        if (json.has("isVoucher")) {
            if (json.isNull("isVoucher")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'isVoucher' to null.");
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$isVoucher((boolean) json.getBoolean("isVoucher"));
            }
        }
        if (json.has("pictureURL")) {
            if (json.isNull("pictureURL")) {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$pictureURL(null);
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$pictureURL((String) json.getString("pictureURL"));
            }
        }
        // A nested category object is created or updated by the Category proxy with the same
        // update flag, and then linked. A JSON null clears the link.
        if (json.has("category")) {
            if (json.isNull("category")) {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$category(null);
            } else {
                Category categoryObj = mobile_saku_laundry_models_CategoryRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("category"), update);
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$category(categoryObj);
            }
        }
        if (json.has("isSelfService")) {
            if (json.isNull("isSelfService")) {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$isSelfService(null);
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$isSelfService((boolean) json.getBoolean("isSelfService"));
            }
        }
        // isSmartscale, like needPcsDetails, washTimeDuration and dryTimeDuration below, rejects
        // null because its column is required.
        if (json.has("isSmartscale")) {
            if (json.isNull("isSmartscale")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'isSmartscale' to null.");
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$isSmartscale((boolean) json.getBoolean("isSmartscale"));
            }
        }
        if (json.has("needPcsDetails")) {
            if (json.isNull("needPcsDetails")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'needPcsDetails' to null.");
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$needPcsDetails((boolean) json.getBoolean("needPcsDetails"));
            }
        }
        if (json.has("maxKilogram")) {
            if (json.isNull("maxKilogram")) {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$maxKilogram(null);
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$maxKilogram((int) json.getInt("maxKilogram"));
            }
        }
        if (json.has("machineDuration")) {
            if (json.isNull("machineDuration")) {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$machineDuration(null);
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$machineDuration((int) json.getInt("machineDuration"));
            }
        }
        if (json.has("washTimeDuration")) {
            if (json.isNull("washTimeDuration")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'washTimeDuration' to null.");
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$washTimeDuration((int) json.getInt("washTimeDuration"));
            }
        }
        if (json.has("dryTimeDuration")) {
            if (json.isNull("dryTimeDuration")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'dryTimeDuration' to null.");
            } else {
                ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj).realmSet$dryTimeDuration((int) json.getInt("dryTimeDuration"));
            }
        }
        // Returns the proxy that was either found or created. Any exception above leaves the
        // writes made before it in place.
        return obj;
    }

    /**
     * Parses one JSON object from a streaming reader into an unmanaged BaseService, then stores it
     * with copyToRealmOrUpdate. This means an existing row with the same id is updated instead of
     * duplicated.
     */
    @SuppressWarnings("cast")
    public static BaseService createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // Built unmanaged, so each realmSet$ call below just fills the model's fields, with no row
        // or validity check involved.
        final BaseService obj = new BaseService();
        final mobile_saku_laundry_models_BaseServiceRealmProxyInterface objProxy = (mobile_saku_laundry_models_BaseServiceRealmProxyInterface) obj;
        // The reader must be positioned at the start of an object; the matching endObject comes
        // after the loop.
        reader.beginObject();
        boolean hasId = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // A null id is consumed and then rejected, because the primary key is required.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'id' to null.");
                } else {
                    objProxy.realmSet$id((int) reader.nextInt());
                }
                // Set only after a non-null id has been read, so the check after the loop catches
                // both a missing id and anything that failed earlier.
                hasId = true;
            } else if (name.equals("name")) {
                // The nullable branches consume the JSON null with skipValue and store null; the
                // required branches consume it and throw.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$name(null);
                } else {
                    objProxy.realmSet$name((String) reader.nextString());
                }
            } else if (name.equals("price")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'price' to null.");
                } else {
                    objProxy.realmSet$price((double) reader.nextDouble());
                }
            } else if (name.equals("type")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'type' to null.");
                } else {
                    objProxy.realmSet$type((int) reader.nextInt());
                }
            } else if (name.equals("multipleMachineValue")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$multipleMachineValue(null);
                } else {
                    objProxy.realmSet$multipleMachineValue((int) reader.nextInt());
                }
            } else if (name.equals("isActive")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$isActive(null);
                } else {
                    objProxy.realmSet$isActive((boolean) reader.nextBoolean());
                }
            } else if (name.equals("isVoucher")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'isVoucher' to null.");
                } else {
                    objProxy.realmSet$isVoucher((boolean) reader.nextBoolean());
                }
            } else if (name.equals("pictureURL")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$pictureURL(null);
                } else {
                    objProxy.realmSet$pictureURL((String) reader.nextString());
                }
            } else if (name.equals("category")) {
                // A nested category object is handed to the Category proxy's stream reader, which
                // consumes that whole sub-object before the loop continues.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$category(null);
                } else {
                    Category categoryObj = mobile_saku_laundry_models_CategoryRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$category(categoryObj);
                }
            } else if (name.equals("isSelfService")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$isSelfService(null);
                } else {
                    objProxy.realmSet$isSelfService((boolean) reader.nextBoolean());
                }
            } else if (name.equals("isSmartscale")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'isSmartscale' to null.");
                } else {
                    objProxy.realmSet$isSmartscale((boolean) reader.nextBoolean());
                }
            } else if (name.equals("needPcsDetails")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'needPcsDetails' to null.");
                } else {
                    objProxy.realmSet$needPcsDetails((boolean) reader.nextBoolean());
                }
            } else if (name.equals("maxKilogram")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$maxKilogram(null);
                } else {
                    objProxy.realmSet$maxKilogram((int) reader.nextInt());
                }
            } else if (name.equals("machineDuration")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$machineDuration(null);
                } else {
                    objProxy.realmSet$machineDuration((int) reader.nextInt());
                }
            } else if (name.equals("washTimeDuration")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'washTimeDuration' to null.");
                } else {
                    objProxy.realmSet$washTimeDuration((int) reader.nextInt());
                }
            } else if (name.equals("dryTimeDuration")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'dryTimeDuration' to null.");
                } else {
                    objProxy.realmSet$dryTimeDuration((int) reader.nextInt());
                }
            } else {
                // Unknown property names are skipped together with their whole value, so extra
                // JSON fields are ignored.
                reader.skipValue();
            }
        }
        // Consumes the closing brace of this object, leaving the reader just past it.
        reader.endObject();
        // The id check runs only after the whole object has been read. For {"name":"x"} the reader
        // is fully consumed and then the exception is thrown.
        if (!hasId) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
        }
        // Persists the parsed object and returns the managed instance.
        return realm.copyToRealmOrUpdate(obj);
    }

    /**
     * Wraps an existing row in a proxy without letting default values be written during
     * construction.
     */
    static mobile_saku_laundry_models_BaseServiceRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // Uses the column info the schema holds for BaseService, with no excluded fields.
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(BaseService.class), false, Collections.<String>emptyList());
        mobile_saku_laundry_models_BaseServiceRealmProxy obj = new mobile_saku_laundry_models_BaseServiceRealmProxy();
        // Clears the context right after construction, so the next proxy built on this thread
        // cannot pick up this row.
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed BaseService for the given object. A managed object from the same Realm is
     * returned as is; one already handled in this call is taken from the cache; otherwise the
     * object either updates a row with the same id (update true and a match found) or is copied
     * into a new row.
     */
    public static BaseService copyOrUpdate(Realm realm, BaseServiceColumnInfo columnInfo, BaseService object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Live managed objects are checked for thread and Realm. Frozen objects skip this block
        // and are copied like unmanaged ones.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
            final BaseRealm otherRealm = realmObjectProxy.realmGet$proxyState().getRealm$realm();
            if (otherRealm != null) {
                // Objects owned by a Realm on another thread are rejected before any write.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // Same file path means the object already lives in this Realm, so nothing is
                // copied.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps source objects to the proxies created for them. It lets shared or
        // circular references resolve to one managed object.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (BaseService) cachedRealmObject;
        }

        BaseService realmObject = null;
        // canUpdate starts as the caller's update flag and drops to false when no row has this id,
        // which sends the object to copy().
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(BaseService.class);
            long pkColumnKey = columnInfo.idColKey;
            // Searches the id column for the source's id; NO_MATCH means no existing row.
            long rowIndex = table.findFirstLong(pkColumnKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id());
            if (rowIndex == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    // Wraps the matching row with defaults disabled, so construction leaves its
                    // stored values alone.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new mobile_saku_laundry_models_BaseServiceRealmProxy();
                    // Cached before update() runs, so a link back to this same object during the
                    // update resolves to this proxy.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // Example: with update true and id 5 present, update() overwrites row 5. With update false
        // and id 5 present, copy() is used, and creating a second row with that primary key is
        // left to the builder.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row from an unmanaged source. All scalar columns are written in one builder
     * call, the row is wrapped and cached, and only then is the category link set.
     */
    public static BaseService copy(Realm realm, BaseServiceColumnInfo columnInfo, BaseService newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Returns the proxy already produced for this source earlier in the same operation, if
        // there is one.
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (BaseService) cachedRealmObject;
        }

        mobile_saku_laundry_models_BaseServiceRealmProxyInterface realmObjectSource = (mobile_saku_laundry_models_BaseServiceRealmProxyInterface) newObject;

        Table table = realm.getTable(BaseService.class);
        // The import flags go unchanged to the builder and later to the Category copy.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addInteger(columnInfo.idColKey, realmObjectSource.realmGet$id());
        // Null values from nullable getters are passed on to the builder as is, one column key at
        // a time.
        builder.addString(columnInfo.nameColKey, realmObjectSource.realmGet$name());
        builder.addDouble(columnInfo.priceColKey, realmObjectSource.realmGet$price());
        builder.addInteger(columnInfo.typeColKey, realmObjectSource.realmGet$type());
        builder.addInteger(columnInfo.multipleMachineValueColKey, realmObjectSource.realmGet$multipleMachineValue());
        builder.addBoolean(columnInfo.isActiveColKey, realmObjectSource.realmGet$isActive());
        builder.addBoolean(columnInfo.isVoucherColKey, realmObjectSource.realmGet$isVoucher());
        builder.addString(columnInfo.pictureURLColKey, realmObjectSource.realmGet$pictureURL());
        builder.addBoolean(columnInfo.isSelfServiceColKey, realmObjectSource.realmGet$isSelfService());
        builder.addBoolean(columnInfo.isSmartscaleColKey, realmObjectSource.realmGet$isSmartscale());
        builder.addBoolean(columnInfo.needPcsDetailsColKey, realmObjectSource.realmGet$needPcsDetails());
        builder.addInteger(columnInfo.maxKilogramColKey, realmObjectSource.realmGet$maxKilogram());
        builder.addInteger(columnInfo.machineDurationColKey, realmObjectSource.realmGet$machineDuration());
        builder.addInteger(columnInfo.washTimeDurationColKey, realmObjectSource.realmGet$washTimeDuration());
        builder.addInteger(columnInfo.dryTimeDurationColKey, realmObjectSource.realmGet$dryTimeDuration());

        // Create the underlying object and cache it before setting any object/objectlist references
        // This will allow us to break any circular dependencies by using the object cache.
        Row row = builder.createNewObject();
        // The new row is wrapped with defaults disabled, so it keeps exactly the values the
        // builder wrote.
        mobile_saku_laundry_models_BaseServiceRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        // Registering the copy before resolving category breaks cycles: if the Category graph
        // leads back to this object, it finds this proxy instead of copying again.
        cache.put(newObject, realmObjectCopy);

        // Finally add all fields that reference other Realm Objects, either directly or through a list
        Category categoryObj = realmObjectSource.realmGet$category();
        // Setting null explicitly leaves the new object's link empty.
        if (categoryObj == null) {
            realmObjectCopy.realmSet$category(null);
        } else {
            // A Category already copied in this operation is linked directly.
            Category cachecategory = (Category) cache.get(categoryObj);
            if (cachecategory != null) {
                realmObjectCopy.realmSet$category(cachecategory);
            } else {
                // Otherwise the Category is copied or updated with the same update flag and cache,
                // and the result is linked.
                realmObjectCopy.realmSet$category(mobile_saku_laundry_models_CategoryRealmProxy.copyOrUpdate(realm, (mobile_saku_laundry_models_CategoryRealmProxy.CategoryColumnInfo) realm.getSchema().getColumnInfo(Category.class), categoryObj, update, cache, flags));
            }
        }

        // Returns the new managed proxy, with its category link already resolved.
        return realmObjectCopy;
    }

    /**
     * Writes one object straight into the native table and returns its object key. A row with the
     * same id already present causes an exception, not an update. Nullable values that are null
     * are skipped, so those cells keep whatever a new row starts with.
     */
    public static long insert(Realm realm, BaseService object, Map<RealmModel,Long> cache) {
        // A live object already managed by this Realm is not written again; its existing row key
        // is returned.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objProxy = (RealmObjectProxy) object;
            if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(BaseService.class);
        long tableNativePtr = table.getNativePtr();
        BaseServiceColumnInfo columnInfo = (BaseServiceColumnInfo) realm.getSchema().getColumnInfo(BaseService.class);
        long pkColumnKey = columnInfo.idColKey;
        // Boxing the primitive id to check it against null before the lookup.
        Integer primaryKeyValue = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id();
        long objKey = Table.NO_MATCH;
        if (primaryKeyValue != null) {
            // Searches the primary-key column for this id.
            objKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id());
        }
        // An unused id creates a row keyed by it. A used one throws through
        // throwDuplicatePrimaryKeyException, before any other column is written.
        if (objKey == Table.NO_MATCH) {
            objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id());
        } else {
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Cached before the link is followed, so a Category graph that refers back here reuses
        // this key.
        cache.put(object, objKey);
        String realmGet$name = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$name();
        // Nullable columns are written only when non-null. A new row simply keeps its starting
        // value for nulls.
        if (realmGet$name != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, objKey, realmGet$name, false);
        }
        Table.nativeSetDouble(tableNativePtr, columnInfo.priceColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$price(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.typeColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$type(), false);
        Integer realmGet$multipleMachineValue = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$multipleMachineValue();
        if (realmGet$multipleMachineValue != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.multipleMachineValueColKey, objKey, realmGet$multipleMachineValue, false);
        }
        Boolean realmGet$isActive = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isActive();
        if (realmGet$isActive != null) {
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isActiveColKey, objKey, realmGet$isActive, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isVoucherColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isVoucher(), false);
        String realmGet$pictureURL = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$pictureURL();
        if (realmGet$pictureURL != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.pictureURLColKey, objKey, realmGet$pictureURL, false);
        }

        Category categoryObj = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$category();
        if (categoryObj != null) {
            // Reuses the key of a Category already inserted in this operation; otherwise the
            // Category proxy inserts it and returns its key.
            Long cachecategory = cache.get(categoryObj);
            if (cachecategory == null) {
                cachecategory = mobile_saku_laundry_models_CategoryRealmProxy.insert(realm, categoryObj, cache);
            }
            // Links by object key; the trailing false is passed the same way as in the other
            // native setters here.
            Table.nativeSetLink(tableNativePtr, columnInfo.categoryColKey, objKey, cachecategory, false);
        }

        Boolean realmGet$isSelfService = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isSelfService();
        if (realmGet$isSelfService != null) {
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isSelfServiceColKey, objKey, realmGet$isSelfService, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isSmartscaleColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isSmartscale(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.needPcsDetailsColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$needPcsDetails(), false);
        Integer realmGet$maxKilogram = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$maxKilogram();
        if (realmGet$maxKilogram != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.maxKilogramColKey, objKey, realmGet$maxKilogram, false);
        }
        Integer realmGet$machineDuration = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$machineDuration();
        if (realmGet$machineDuration != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.machineDurationColKey, objKey, realmGet$machineDuration, false);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.washTimeDurationColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$washTimeDuration(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.dryTimeDurationColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$dryTimeDuration(), false);
        // The key of the new row, which is also what the cache now holds for this object.
        return objKey;
    }

    /**
     * Bulk form of insert. It resolves table, pointer and column keys once, then applies the same
     * per-object rules to each element of the iterator.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(BaseService.class);
        long tableNativePtr = table.getNativePtr();
        BaseServiceColumnInfo columnInfo = (BaseServiceColumnInfo) realm.getSchema().getColumnInfo(BaseService.class);
        long pkColumnKey = columnInfo.idColKey;
        BaseService object = null;
        while (objects.hasNext()) {
            object = (BaseService) objects.next();
            // Objects already in the cache were handled earlier in this operation and are skipped,
            // so duplicates in the iterator are written once.
            if(cache.containsKey(object)) {
                continue;
            }
            // Objects already managed by this Realm are not written again; only their row key is
            // recorded, so later links to them resolve.
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy objProxy = (RealmObjectProxy) object;
                if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, objProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            long objKey = Table.NO_MATCH;
            Integer primaryKeyValue = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id();
            if (primaryKeyValue != null) {
                objKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id());
            }
            // As in single insert, an id that is already used throws, which stops the whole batch.
            // Elements processed before it stay written.
            if (objKey == Table.NO_MATCH) {
                objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id());
            } else {
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
            }
            cache.put(object, objKey);
            String realmGet$name = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$name();
            if (realmGet$name != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, objKey, realmGet$name, false);
            }
            Table.nativeSetDouble(tableNativePtr, columnInfo.priceColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$price(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.typeColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$type(), false);
            Integer realmGet$multipleMachineValue = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$multipleMachineValue();
            if (realmGet$multipleMachineValue != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.multipleMachineValueColKey, objKey, realmGet$multipleMachineValue, false);
            }
            Boolean realmGet$isActive = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isActive();
            if (realmGet$isActive != null) {
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isActiveColKey, objKey, realmGet$isActive, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isVoucherColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isVoucher(), false);
            String realmGet$pictureURL = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$pictureURL();
            if (realmGet$pictureURL != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.pictureURLColKey, objKey, realmGet$pictureURL, false);
            }

            Category categoryObj = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$category();
            if (categoryObj != null) {
                Long cachecategory = cache.get(categoryObj);
                if (cachecategory == null) {
                    cachecategory = mobile_saku_laundry_models_CategoryRealmProxy.insert(realm, categoryObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.categoryColKey, objKey, cachecategory, false);
            }

            Boolean realmGet$isSelfService = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isSelfService();
            if (realmGet$isSelfService != null) {
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isSelfServiceColKey, objKey, realmGet$isSelfService, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isSmartscaleColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isSmartscale(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.needPcsDetailsColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$needPcsDetails(), false);
            Integer realmGet$maxKilogram = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$maxKilogram();
            if (realmGet$maxKilogram != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.maxKilogramColKey, objKey, realmGet$maxKilogram, false);
            }
            Integer realmGet$machineDuration = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$machineDuration();
            if (realmGet$machineDuration != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.machineDurationColKey, objKey, realmGet$machineDuration, false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.washTimeDurationColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$washTimeDuration(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.dryTimeDurationColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$dryTimeDuration(), false);
        }
    }

    /**
     * Like insert, except that an existing row with the same id is reused and overwritten, and
     * every nullable value, including null, is written. Example: row 3 has name "x" and the object
     * has id 3 with a null name. insert throws, while insertOrUpdate sets the name cell to null.
     */
    public static long insertOrUpdate(Realm realm, BaseService object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objProxy = (RealmObjectProxy) object;
            if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(BaseService.class);
        long tableNativePtr = table.getNativePtr();
        BaseServiceColumnInfo columnInfo = (BaseServiceColumnInfo) realm.getSchema().getColumnInfo(BaseService.class);
        long pkColumnKey = columnInfo.idColKey;
        long objKey = Table.NO_MATCH;
        Integer primaryKeyValue = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id();
        if (primaryKeyValue != null) {
            objKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id());
        }
        // No duplicate check: on a match the existing row's key is kept and its columns are
        // rewritten below.
        if (objKey == Table.NO_MATCH) {
            objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id());
        }
        // Cached before the link is resolved, for the same cycle-breaking reason as in insert.
        cache.put(object, objKey);
        String realmGet$name = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$name();
        if (realmGet$name != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, objKey, realmGet$name, false);
        } else {
            // The explicit null clears a value left in an existing row, which skipping the write
            // would keep.
            Table.nativeSetNull(tableNativePtr, columnInfo.nameColKey, objKey, false);
        }
        Table.nativeSetDouble(tableNativePtr, columnInfo.priceColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$price(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.typeColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$type(), false);
        Integer realmGet$multipleMachineValue = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$multipleMachineValue();
        if (realmGet$multipleMachineValue != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.multipleMachineValueColKey, objKey, realmGet$multipleMachineValue, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.multipleMachineValueColKey, objKey, false);
        }
        Boolean realmGet$isActive = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isActive();
        if (realmGet$isActive != null) {
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isActiveColKey, objKey, realmGet$isActive, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.isActiveColKey, objKey, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isVoucherColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isVoucher(), false);
        String realmGet$pictureURL = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$pictureURL();
        if (realmGet$pictureURL != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.pictureURLColKey, objKey, realmGet$pictureURL, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.pictureURLColKey, objKey, false);
        }

        Category categoryObj = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$category();
        if (categoryObj != null) {
            Long cachecategory = cache.get(categoryObj);
            if (cachecategory == null) {
                // Uses the Category proxy's insertOrUpdate, so the linked Category is also updated
                // rather than rejected as a duplicate.
                cachecategory = mobile_saku_laundry_models_CategoryRealmProxy.insertOrUpdate(realm, categoryObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.categoryColKey, objKey, cachecategory, false);
        } else {
            // A null category removes any link the existing row already had.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.categoryColKey, objKey);
        }

        Boolean realmGet$isSelfService = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isSelfService();
        if (realmGet$isSelfService != null) {
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isSelfServiceColKey, objKey, realmGet$isSelfService, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.isSelfServiceColKey, objKey, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isSmartscaleColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isSmartscale(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.needPcsDetailsColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$needPcsDetails(), false);
        Integer realmGet$maxKilogram = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$maxKilogram();
        if (realmGet$maxKilogram != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.maxKilogramColKey, objKey, realmGet$maxKilogram, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.maxKilogramColKey, objKey, false);
        }
        Integer realmGet$machineDuration = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$machineDuration();
        if (realmGet$machineDuration != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.machineDurationColKey, objKey, realmGet$machineDuration, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.machineDurationColKey, objKey, false);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.washTimeDurationColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$washTimeDuration(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.dryTimeDurationColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$dryTimeDuration(), false);
        return objKey;
    }

    /**
     * Bulk insertOrUpdate. It resolves the table data once, then upserts each element with the
     * same rules as the single-object form.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(BaseService.class);
        long tableNativePtr = table.getNativePtr();
        BaseServiceColumnInfo columnInfo = (BaseServiceColumnInfo) realm.getSchema().getColumnInfo(BaseService.class);
        long pkColumnKey = columnInfo.idColKey;
        BaseService object = null;
        while (objects.hasNext()) {
            object = (BaseService) objects.next();
            // Skips elements handled earlier in this operation, so an object appearing twice is
            // written only once.
            if(cache.containsKey(object)) {
                continue;
            }
            // Elements already managed by this Realm only record their row key and are not
            // rewritten.
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy objProxy = (RealmObjectProxy) object;
                if (objProxy.realmGet$proxyState().getRealm$realm() != null && objProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, objProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            long objKey = Table.NO_MATCH;
            Integer primaryKeyValue = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id();
            if (primaryKeyValue != null) {
                objKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id());
            }
            // Unknown ids create a row. Known ids reuse theirs, with no exception, unlike bulk
            // insert.
            if (objKey == Table.NO_MATCH) {
                objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$id());
            }
            cache.put(object, objKey);
            String realmGet$name = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$name();
            if (realmGet$name != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.nameColKey, objKey, realmGet$name, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.nameColKey, objKey, false);
            }
            Table.nativeSetDouble(tableNativePtr, columnInfo.priceColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$price(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.typeColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$type(), false);
            Integer realmGet$multipleMachineValue = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$multipleMachineValue();
            if (realmGet$multipleMachineValue != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.multipleMachineValueColKey, objKey, realmGet$multipleMachineValue, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.multipleMachineValueColKey, objKey, false);
            }
            Boolean realmGet$isActive = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isActive();
            if (realmGet$isActive != null) {
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isActiveColKey, objKey, realmGet$isActive, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.isActiveColKey, objKey, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isVoucherColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isVoucher(), false);
            String realmGet$pictureURL = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$pictureURL();
            if (realmGet$pictureURL != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.pictureURLColKey, objKey, realmGet$pictureURL, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.pictureURLColKey, objKey, false);
            }

            Category categoryObj = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$category();
            if (categoryObj != null) {
                Long cachecategory = cache.get(categoryObj);
                if (cachecategory == null) {
                    cachecategory = mobile_saku_laundry_models_CategoryRealmProxy.insertOrUpdate(realm, categoryObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.categoryColKey, objKey, cachecategory, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.categoryColKey, objKey);
            }

            Boolean realmGet$isSelfService = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isSelfService();
            if (realmGet$isSelfService != null) {
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isSelfServiceColKey, objKey, realmGet$isSelfService, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.isSelfServiceColKey, objKey, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isSmartscaleColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$isSmartscale(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.needPcsDetailsColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$needPcsDetails(), false);
            Integer realmGet$maxKilogram = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$maxKilogram();
            if (realmGet$maxKilogram != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.maxKilogramColKey, objKey, realmGet$maxKilogram, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.maxKilogramColKey, objKey, false);
            }
            Integer realmGet$machineDuration = ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$machineDuration();
            if (realmGet$machineDuration != null) {
                Table.nativeSetLong(tableNativePtr, columnInfo.machineDurationColKey, objKey, realmGet$machineDuration, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.machineDurationColKey, objKey, false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.washTimeDurationColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$washTimeDuration(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.dryTimeDurationColKey, objKey, ((mobile_saku_laundry_models_BaseServiceRealmProxyInterface) object).realmGet$dryTimeDuration(), false);
        }
    }

    /**
     * Builds an unmanaged copy of a managed object, following the category link up to maxDepth.
     * Example: with currentDepth 0 and maxDepth 0, scalar fields are copied and the Category call
     * at depth 1 returns null, so category ends up null.
     */
    public static BaseService createDetachedCopy(BaseService realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // Past the depth limit, or given null, the result is null. This is how links deeper than
        // maxDepth become empty.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        BaseService unmanagedObject;
        // The first visit creates the unmanaged object and records the depth at which it was
        // reached.
        if (cachedObject == null) {
            unmanagedObject = new BaseService();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // An object seen before at the same or a shallower depth is reused as is, so
                // cycles end here.
                return (BaseService) cachedObject.object;
            }
            // Seen before, but only deeper, for example at depth 2 and now at depth 1. The same
            // instance is refilled, and minDepth drops to the current depth so its links can be
            // followed one level further.
            unmanagedObject = (BaseService) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        mobile_saku_laundry_models_BaseServiceRealmProxyInterface unmanagedCopy = (mobile_saku_laundry_models_BaseServiceRealmProxyInterface) unmanagedObject;
        mobile_saku_laundry_models_BaseServiceRealmProxyInterface realmSource = (mobile_saku_laundry_models_BaseServiceRealmProxyInterface) realmObject;
        // The owning Realm is read from the source proxy; realmObject must therefore be a managed
        // proxy.
        BaseRealm baseRealm = ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        final Realm realm = (Realm) baseRealm;

        // Deep copy of id
        unmanagedCopy.realmSet$id(realmSource.realmGet$id());

        // Deep copy of name
        unmanagedCopy.realmSet$name(realmSource.realmGet$name());

        // Deep copy of price
        unmanagedCopy.realmSet$price(realmSource.realmGet$price());

        // Deep copy of type
        unmanagedCopy.realmSet$type(realmSource.realmGet$type());

        // Deep copy of multipleMachineValue
        unmanagedCopy.realmSet$multipleMachineValue(realmSource.realmGet$multipleMachineValue());

        // Deep copy of isActive
        unmanagedCopy.realmSet$isActive(realmSource.realmGet$isActive());

        // Deep copy of isVoucher
        unmanagedCopy.realmSet$isVoucher(realmSource.realmGet$isVoucher());

        // Deep copy of pictureURL
        unmanagedCopy.realmSet$pictureURL(realmSource.realmGet$pictureURL());

        // Deep copy of category
        unmanagedCopy.realmSet$category(mobile_saku_laundry_models_CategoryRealmProxy.createDetachedCopy(realmSource.realmGet$category(), currentDepth + 1, maxDepth, cache));

        // Deep copy of isSelfService
        unmanagedCopy.realmSet$isSelfService(realmSource.realmGet$isSelfService());

        // Deep copy of isSmartscale
        unmanagedCopy.realmSet$isSmartscale(realmSource.realmGet$isSmartscale());

        // Deep copy of needPcsDetails
        unmanagedCopy.realmSet$needPcsDetails(realmSource.realmGet$needPcsDetails());

        // Deep copy of maxKilogram
        unmanagedCopy.realmSet$maxKilogram(realmSource.realmGet$maxKilogram());

        // Deep copy of machineDuration
        unmanagedCopy.realmSet$machineDuration(realmSource.realmGet$machineDuration());

        // Deep copy of washTimeDuration
        unmanagedCopy.realmSet$washTimeDuration(realmSource.realmGet$washTimeDuration());

        // Deep copy of dryTimeDuration
        unmanagedCopy.realmSet$dryTimeDuration(realmSource.realmGet$dryTimeDuration());

        // Every scalar field and a depth-limited category have been copied onto the unmanaged
        // object.
        return unmanagedObject;
    }

    /**
     * Overwrites an existing row with every field of newObject in one builder pass. It is reached
     * from copyOrUpdate when the id already exists, and it returns the same proxy that was passed
     * in.
     */
    static BaseService update(Realm realm, BaseServiceColumnInfo columnInfo, BaseService realmObject, BaseService newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        mobile_saku_laundry_models_BaseServiceRealmProxyInterface realmObjectTarget = (mobile_saku_laundry_models_BaseServiceRealmProxyInterface) realmObject;
        mobile_saku_laundry_models_BaseServiceRealmProxyInterface realmObjectSource = (mobile_saku_laundry_models_BaseServiceRealmProxyInterface) newObject;
        Table table = realm.getTable(BaseService.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // The id is included, but it equals the matched row's id because the row was found by it.
        builder.addInteger(columnInfo.idColKey, realmObjectSource.realmGet$id());
        builder.addString(columnInfo.nameColKey, realmObjectSource.realmGet$name());
        builder.addDouble(columnInfo.priceColKey, realmObjectSource.realmGet$price());
        builder.addInteger(columnInfo.typeColKey, realmObjectSource.realmGet$type());
        builder.addInteger(columnInfo.multipleMachineValueColKey, realmObjectSource.realmGet$multipleMachineValue());
        builder.addBoolean(columnInfo.isActiveColKey, realmObjectSource.realmGet$isActive());
        builder.addBoolean(columnInfo.isVoucherColKey, realmObjectSource.realmGet$isVoucher());
        builder.addString(columnInfo.pictureURLColKey, realmObjectSource.realmGet$pictureURL());

        // The link is resolved in the middle of the scalar fields. A null source category clears
        // it in the builder.
        Category categoryObj = realmObjectSource.realmGet$category();
        if (categoryObj == null) {
            builder.addNull(columnInfo.categoryColKey);
        } else {
            Category cachecategory = (Category) cache.get(categoryObj);
            if (cachecategory != null) {
                // Links to a Category already produced in this operation.
                builder.addObject(columnInfo.categoryColKey, cachecategory);
            } else {
                // Otherwise the Category is copied or updated with update forced to true and the
                // same cache and flags, then linked.
                builder.addObject(columnInfo.categoryColKey, mobile_saku_laundry_models_CategoryRealmProxy.copyOrUpdate(realm, (mobile_saku_laundry_models_CategoryRealmProxy.CategoryColumnInfo) realm.getSchema().getColumnInfo(Category.class), categoryObj, true, cache, flags));
            }
        }

        builder.addBoolean(columnInfo.isSelfServiceColKey, realmObjectSource.realmGet$isSelfService());
        builder.addBoolean(columnInfo.isSmartscaleColKey, realmObjectSource.realmGet$isSmartscale());
        builder.addBoolean(columnInfo.needPcsDetailsColKey, realmObjectSource.realmGet$needPcsDetails());
        builder.addInteger(columnInfo.maxKilogramColKey, realmObjectSource.realmGet$maxKilogram());
        builder.addInteger(columnInfo.machineDurationColKey, realmObjectSource.realmGet$machineDuration());
        builder.addInteger(columnInfo.washTimeDurationColKey, realmObjectSource.realmGet$washTimeDuration());
        builder.addInteger(columnInfo.dryTimeDurationColKey, realmObjectSource.realmGet$dryTimeDuration());
        // Applies all collected values to the existing object in one step, instead of creating a
        // new row.
        builder.updateExistingTopLevelObject();
        // The target proxy keeps its identity; only the stored values behind it have changed.
        return realmObject;
    }

    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // Reads no fields from an invalid object, such as a deleted row, and returns a fixed
        // marker instead.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        // Builds one {field:value} group per property inside proxy[...]. A fresh object with id 1
        // and no name starts as "BaseService = proxy[{id:1},{name:null},...".
        StringBuilder stringBuilder = new StringBuilder("BaseService = proxy[");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(realmGet$name() != null ? realmGet$name() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{price:");
        stringBuilder.append(realmGet$price());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{type:");
        stringBuilder.append(realmGet$type());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{multipleMachineValue:");
        stringBuilder.append(realmGet$multipleMachineValue() != null ? realmGet$multipleMachineValue() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isActive:");
        stringBuilder.append(realmGet$isActive() != null ? realmGet$isActive() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isVoucher:");
        stringBuilder.append(realmGet$isVoucher());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pictureURL:");
        stringBuilder.append(realmGet$pictureURL() != null ? realmGet$pictureURL() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{category:");
        // The link shows only the literal "Category" or "null", never the linked object's
        // contents, so printing cannot recurse through references.
        stringBuilder.append(realmGet$category() != null ? "Category" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isSelfService:");
        stringBuilder.append(realmGet$isSelfService() != null ? realmGet$isSelfService() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isSmartscale:");
        stringBuilder.append(realmGet$isSmartscale());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{needPcsDetails:");
        stringBuilder.append(realmGet$needPcsDetails());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{maxKilogram:");
        stringBuilder.append(realmGet$maxKilogram() != null ? realmGet$maxKilogram() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{machineDuration:");
        stringBuilder.append(realmGet$machineDuration() != null ? realmGet$machineDuration() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{washTimeDuration:");
        stringBuilder.append(realmGet$washTimeDuration());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dryTimeDuration:");
        stringBuilder.append(realmGet$dryTimeDuration());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        // Gives Realm internals access to the Realm and row that back this proxy.
        return proxyState;
    }

    @Override
    public int hashCode() {
        // Hashes the same three things that equals compares last: Realm path, table name and
        // object key. Version and frozen state are left out, which is allowed because objects
        // equal under equals have matching values for all three.
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into an int. For key 5 this adds 5; for key 4294967297 the halves
        // cancel and it adds 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Two proxies are equal only if they are of the same class and share Realm path, frozen
        // state, Realm version, table name and object key.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        mobile_saku_laundry_models_BaseServiceRealmProxy aBaseService = (mobile_saku_laundry_models_BaseServiceRealmProxy)o;

        BaseRealm otherRealm = aBaseService.proxyState.getRealm$realm();
        BaseRealm thisRealm = proxyState.getRealm$realm();
        String path1 = thisRealm.getPath();
        String path2 = otherRealm.getPath();
        if (path1 != null ? !path1.equals(path2) : path2 != null) return false;
        // A frozen proxy and a live proxy of the same row are never equal, even at the same
        // version.
        if (thisRealm.isFrozen() != otherRealm.isFrozen()) return false;
        // Proxies read at different Realm versions are unequal even when they point at the same
        // row.
        if (!thisRealm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aBaseService.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The final identity test is the row's object key within that table.
        if (proxyState.getRow$realm().getObjectKey() != aBaseService.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
