/*
 * Turns JSON order lines into Item records stored in Realm, along with their service and piece
 * breakdown, and works out how many machine runs each wash, dry and iron stage still needs. The
 * parser saves each record with copyToRealmOrUpdate, so it must run inside an open Realm write
 * transaction. The lookup by id reads from the default Realm instance.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import kotlin.math.ceil

open class Item : RealmObject() {
    @PrimaryKey
    var id: Int = 0

    var service: Service? = null
    var quantity: Double = 0.0
    var qtyCoupon: Int = 0
    var decimalQuantity: Double = 0.0
    var totalPcs: Int = 0
    var totalStartWash: Int = 0
    var totalStartDry: Int = 0
    var totalStartIron: Int = 0
    var price: Double = 0.0
    var notes: String = ""
    var pieces: RealmList<ItemPieces> = RealmList()

    companion object {
        fun fromJSONArray(realm: Realm, itemJsonArray: JsonArray): RealmList<Item> {
            val arr = RealmList<Item>()
            itemJsonArray.forEach {
                arr.add(fromJSON(realm, it.asJsonObject))
            }
            return arr
        }

        fun fromJSON(realm: Realm, itemData: JsonObject): Item {
            val item = Item()
            item.id = itemData["id"].asInt
            item.quantity = itemData["quantity"].asDouble
            // decimalQuantity is filled from the same quantity field, so both start with equal
            // values.
            item.decimalQuantity = itemData["quantity"].asDouble
            item.price = itemData["price"].asDouble
            // Each key read here must be present and non-null in the JSON, or the accessor throws.
            item.qtyCoupon = itemData["qty_coupon"].asInt

            item.totalPcs = itemData["total_pcs"].asInt
            item.totalStartDry = itemData["total_start_dry"].asInt
            item.totalStartWash = itemData["total_start_wash"].asInt
            item.totalStartIron = itemData["total_start_iron"].asInt

            item.notes = itemData["notes"].asString

            // A JSON null service leaves service null, and qtyForMachine would then fail on its
            // non-null assertion.
            if (!itemData["service"].isJsonNull) {
                item.service = Service.fromJSON(realm, itemData["service"].asJsonObject)
            }

            // An empty pieces array keeps the default empty list.
            if (itemData["pieces"].asJsonArray.size() > 0) {
                item.pieces = ItemPieces.fromJSONArray(realm, itemData["pieces"].asJsonArray)
            }

            // This inserts the record, or overwrites the one with the same id, but returns the
            // unmanaged object built above.
            realm.copyToRealmOrUpdate(item)
            return item
        }

        // Operator form allows Item[id]; it returns null when no record has that id.
        operator fun get(id: Int): Item? {
            return Realm.getDefaultInstance().where(Item::class.java)
                    .equalTo("id", id)
                    .findFirst()
        }
    }

    // Machine runs needed for the quantity, split by the service's per-machine value when set
    val qtyForMachine: Int
        get() {
            // Example: a quantity of 7.5 with no per-machine value gives ceil(7.5) = 8 runs; with
            // a value of 3 it gives ceil(2.5) = 3.
            return if (service!!.multipleMachineValue == null)
                ceil(quantity).toInt()
            else
                ceil(quantity / service!!.multipleMachineValue!!).toInt()
        }

    val diffStartWash: Int
        get() {
            // Runs not yet started, clamped at zero: 3 needed and 5 started gives 0, not -2.
            val diffValue = qtyForMachine - totalStartWash
            if (diffValue < 0) return 0
            return diffValue
        }
    val diffStartDry: Int get() {
        val diffValue = qtyForMachine - totalStartDry
        if (diffValue < 0) return 0
        return diffValue
    }
    val diffStartIron: Int get() {
        val diffValue = qtyForMachine - totalStartIron
        if (diffValue < 0) return 0
        return diffValue
    }
}
