/*
 * Builds WorkshopItem records from JSON and stores them in Realm; each holds order fields, a
 * status code and a list of Item. fromJSONArray calls fromJSON for each element. fromJSON fills
 * the fields, converts the nested items array through Item.fromJSONArray and then upserts, so a
 * write transaction must be open on the given Realm.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonObject
import com.google.gson.JsonArray
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class WorkshopItem : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var deliveryBy: String? = null
    var receivedBy: String? = null
    var items: RealmList<Item> = RealmList()
    var orderCode: String? = null
    var orderUser: String? = null
    /**
     * Raw status code as sent in the JSON; nothing here maps it to Status.
     */
    var status: Int? = null

    enum class Status {
        NULL, NEW, ON_PROGRESS, FINISHED, DELIVERY, COMPLETED
    }

    companion object {


        fun fromJSONArray(realm: Realm, itemJsonArray: JsonArray): RealmList<WorkshopItem> {
            val workshopItemList = RealmList<WorkshopItem>()

            itemJsonArray.forEach {
                val itemJson = it.asJsonObject
                val workshopItem = WorkshopItem.fromJSON(realm, itemJson)
                workshopItemList.add(workshopItem)
            }

            return workshopItemList
        }

        fun fromJSON(realm: Realm, itemData: JsonObject): WorkshopItem {

            val workshopItem = WorkshopItem()

            workshopItem.id = itemData["id"].asInt
            workshopItem.status = itemData["status"].asInt
            workshopItem.orderCode = itemData["orderCode"].asString
            workshopItem.orderUser = itemData["orderUser"].asString
            workshopItem.items = Item.fromJSONArray(realm, itemData["items"].asJsonArray)

            // deliveryBy and receivedBy may be JSON null, which leaves the field null. The key
            // itself must still be present, or the lookup returns null and the call fails.
            if (!itemData["deliveryBy"].isJsonNull) {
                workshopItem.deliveryBy = itemData["deliveryBy"].asString
            }

            if (!itemData["receivedBy"].isJsonNull) {
                workshopItem.receivedBy = itemData["receivedBy"].asString
            }


            realm.copyToRealmOrUpdate(workshopItem)

            return workshopItem

        }

        fun get(id: Int) : WorkshopItem? {
            return Realm.getDefaultInstance().where(WorkshopItem::class.java).equalTo("id", id).findFirst()
        }
    }
}
