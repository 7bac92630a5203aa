/*
 * Stores self-service items from Gson JSON in Realm. fromJSONArray passes each element to
 * fromJSON, which reads id, type and machineDuration, upserts the row by id with
 * copyToRealmOrUpdate, and returns the instance it built. The caller needs an open write
 * transaction. get reads one item by id from the default Realm instance and returns null if none
 * matches.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SelfServiceItem : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var type: Int = 0
    var machineDuration: Int = 0

    companion object {
        operator fun get(id: Int): SelfServiceItem? {
            return Realm.getDefaultInstance().where(SelfServiceItem::class.java).equalTo("id", id).findFirst()
        }

        fun fromJSONArray(realm: Realm, itemJsonArray: JsonArray): RealmList<SelfServiceItem> {
            val selfServiceItems: RealmList<SelfServiceItem> = RealmList()


            for (item in itemJsonArray) {
                val jsonObject: JsonObject = item.asJsonObject
                selfServiceItems.add(fromJSON(realm, jsonObject))
            }

            return selfServiceItems
        }

        fun fromJSON(realm: Realm, itemData: JsonObject): SelfServiceItem {
            val selfServiceItem: SelfServiceItem = SelfServiceItem().apply {
                // All three keys are required. A missing key makes get return null, and the asInt
                // call then fails.
                id = itemData.get("id").asInt
                type = itemData.get("type").asInt
                machineDuration = itemData.get("machineDuration").asInt
            }

            realm.copyToRealmOrUpdate(selfServiceItem)
            return selfServiceItem
        }
    }
}
