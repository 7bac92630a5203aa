/*
 * Turns JSON piece entries into ItemPieces records stored in Realm, each linking a master piece to
 * a quantity and keyed by id. Saving uses copyToRealmOrUpdate, so parsing needs an open write
 * transaction.
 */
package mobile.saku.laundry.models

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import com.google.gson.JsonArray
import com.google.gson.JsonObject

open class ItemPieces : RealmObject() {
    @PrimaryKey
    var id = 0
    var piece: MasterPieces? = null
    /**
     * New objects default to a count of one.
     */
    var quantity = 1

    companion object {
        fun fromJSONArray(realm: Realm, pcsJSONArray: JsonArray): RealmList<ItemPieces> {
            val arr = RealmList<ItemPieces>()
            pcsJSONArray.forEach {
                arr.add(fromJSON(realm, it.asJsonObject))
            }
            return arr
        }

        fun fromJSON(realm: Realm, pcsData: JsonObject): ItemPieces {
            val pcs = ItemPieces()
            pcs.id = pcsData["id"].asInt
            // The piece field must be a JSON object; it is saved through MasterPieces before this
            // record.
            pcs.piece = MasterPieces.fromJSON(realm, pcsData.getAsJsonObject("piece"))
            pcs.quantity = pcsData["quantity"].asInt
            // Inserts, or overwrites by id, and returns the unmanaged object built here.
            realm.copyToRealmOrUpdate(pcs)
            return pcs
        }

        fun get(id: Int): ItemPieces? {
            return Realm.getDefaultInstance().where(ItemPieces::class.java)
                .equalTo("id", id)
                .findFirst()
        }
    }
}
