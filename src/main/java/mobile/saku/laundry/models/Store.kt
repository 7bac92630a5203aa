/*
 * Maps a server JSON store record onto a Realm-persisted Store entity and reads stored ones back
 * by primary key. fromJSONArray feeds each array element through fromJSON, which fills an
 * unmanaged Store, writes it with copyToRealmOrUpdate and returns it, so callers must already be
 * inside a Realm write transaction. get looks a store up in the default Realm.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Store : RealmObject() {
    @PrimaryKey
    var id: Int = 0

    var name: String? = null

    var description: String? = null

    var address: String? = null

    var phone: String? = null

    var longitude: Double? = 0.0

    var latitude: Double? = 0.0

    /**
     * Starts at 10 but fromJSON always overwrites it from "radius_pickup".
     */
    var radiusPickup: Int = 10

    var subscriptionType: Int = 0

    var icon: String? = null

    var receiptIcon: String? = null

    var isActive: Boolean? = null

    var hideMachine: Boolean = false

    var allowIotWithCredit: Boolean = true

    var depositWithVerification: Boolean = false

    var hybridIotIsActive: Boolean = false

    var qrCodeTransactionPrintWO: Boolean = false

    companion object {
        /**
         * Result keeps the array order and holds the unmanaged instances; every element must be a
         * JSON object, and each is persisted as a side effect.
         */
        fun fromJSONArray(realm: Realm, storeJSONArray: JsonArray): RealmList<Store> {
            val result: RealmList<Store> = RealmList()
            for (item in storeJSONArray) {
                result.add(fromJSON(realm, item.asJsonObject))
            }
            return result
        }

        /**
         * Upserts by id, so a repeated id replaces the stored row. The returned Store is the
         * unmanaged instance built here, not the managed copy, so later edits to it are not saved.
         * Keys read without a check must be present and non-null, or the Gson accessor throws.
         */
        fun fromJSON(realm: Realm, storeData: JsonObject): Store {
            val store = Store()
            store.id = storeData["id"].asInt
            store.name = storeData["name"].asString
            store.description = storeData["description"].asString
            store.address = storeData["address"].asString
            store.phone = storeData["phone"].asString
            store.radiusPickup = storeData["radius_pickup"].asInt
            store.isActive = storeData["is_active"].asBoolean
            store.hideMachine = storeData.get("hideMachine").asBoolean
            store.allowIotWithCredit = storeData.get("allowIotWithCredit").asBoolean
            // These three flags may be absent; missing ones keep their field defaults.
            if(storeData.has("depositWithVerification"))
                store.depositWithVerification = storeData.get("depositWithVerification").asBoolean
            if(storeData.has("hybridIotIsActive"))
                store.hybridIotIsActive = storeData.get("hybridIotIsActive").asBoolean
            if(storeData.has("qrCodeTransactionPrintWO"))
                store.qrCodeTransactionPrintWO = storeData.get("qrCodeTransactionPrintWO").asBoolean

            // These keys must exist but may be JSON null, in which case the field keeps its
            // default, e.g. latitude stays 0.0.
            if(!storeData["lat"].isJsonNull)
                store.latitude = storeData["lat"].asDouble
            if(!storeData["long"].isJsonNull)
                store.longitude = storeData["long"].asDouble
            if(!storeData["subscription_type"].isJsonNull)
                store.subscriptionType = storeData["subscription_type"].asInt
            if(!storeData["iconUrl"].isJsonNull)
                store.icon = storeData["iconUrl"].asString
            if(!storeData["receiptIconUrl"].isJsonNull)
                store.receiptIcon = storeData["receiptIconUrl"].asString

            realm.copyToRealmOrUpdate(store)
            return store
        }

        /**
         * Returns null when no stored row has this id.
         */
        fun get(id: Int) : Store? {
            return Realm.getDefaultInstance()
                .where(Store::class.java)
                .equalTo("id", id)
                .findFirst()
        }
    }
}
