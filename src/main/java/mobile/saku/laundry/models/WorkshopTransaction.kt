/*
 * Imports workshop transactions from JSON into Realm; each is a batch of WorkshopItem entries with
 * people, store and workshop names and a status. fromJSONArray sends each element to fromJSON.
 * fromJSON fills the scalar fields, converts the items array through WorkshopItem.fromJSONArray
 * and upserts the whole graph. Every upsert here needs a write transaction already open on the
 * Realm passed in.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonObject
import com.google.gson.JsonArray
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class WorkshopTransaction : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var settingId: Int = 0
    var code: String? = null
    var receivedBy: String? = null
    var deliveryBy: String? = null
    var pickupBy: String? = null
    var createdBy: String? = null
    var storeName: String? = null
    var workshopName: String? = null
    var created: Date? = null
    var notes: String? = null
    /**
     * Stored as the raw Int from the JSON, not as a Status value.
     */
    var status: Int = 0
    var items: RealmList<WorkshopItem> = RealmList()

    enum class Status {
        NULL, NEW, PICKUP, RECEIVED, DELIVERY, COMPLETED, CANCELED
    }

    companion object {
        fun fromJSONArray(realm: Realm, dataJSONArray: JsonArray): RealmList<WorkshopTransaction> {
            val workshopTransactionList = RealmList<WorkshopTransaction>()

            dataJSONArray.forEach {
                val dataJSON = it.asJsonObject
                workshopTransactionList.add(fromJSON(realm, dataJSON))
            }

            return workshopTransactionList
        }

        fun fromJSON(realm: Realm, workshopData: JsonObject): WorkshopTransaction {

            val workshopTransaction = WorkshopTransaction()

            // These fields are required: a missing key or a JSON null makes the accessor throw, so
            // notes cannot be null even though the property allows it.
            workshopTransaction.id = workshopData["id"].asInt
            workshopTransaction.settingId = workshopData["settingId"].asInt
            workshopTransaction.code = workshopData["code"].asString
            workshopTransaction.storeName = workshopData["storeName"].asString
            workshopTransaction.workshopName = workshopData["workshopName"].asString
            workshopTransaction.notes = workshopData["notes"].asString
            workshopTransaction.status = workshopData["status"].asInt
            workshopTransaction.created = DateUtils.fromUnixTime(workshopData["created"].asLong)
            // Nested items are upserted one by one before the parent, then again through the
            // parent's list at the final upsert.
            workshopTransaction.items = WorkshopItem.fromJSONArray(realm, workshopData["items"].asJsonArray)

            if (!workshopData["createdBy"].isJsonNull) {
                workshopTransaction.createdBy = workshopData["createdBy"].asString
            }

            if (!workshopData["pickupBy"].isJsonNull) {
                workshopTransaction.pickupBy = workshopData["pickupBy"].asString
            }

            if (!workshopData["deliveryBy"].isJsonNull) {
                workshopTransaction.deliveryBy = workshopData["deliveryBy"].asString
            }

            if (!workshopData["receivedBy"].isJsonNull) {
                workshopTransaction.receivedBy = workshopData["receivedBy"].asString
            }

            // A row with the same id is replaced, including its item list; the unmanaged object
            // built here is what gets returned.
            realm.copyToRealmOrUpdate(workshopTransaction)

            return workshopTransaction
        }

        fun get(id: Int) : WorkshopTransaction? {
            return Realm.getDefaultInstance().where(WorkshopTransaction::class.java).equalTo("id", id).findFirst()
        }
    }
}
