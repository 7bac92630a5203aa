/*
 * Keeps piece records with a name and code in Realm and builds them from Gson JSON, upserting each
 * one by its id primary key inside the caller's write transaction. Unlike Machine, nothing is
 * deactivated first, so stored pieces missing from a payload stay as they were.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MasterPieces : RealmObject() {
    @PrimaryKey
    var id = 0
    var name: String? = null
    var code: String? = null

    companion object {
        fun fromJSONArray(realm: Realm, pcsJSONArray: JsonArray): RealmList<MasterPieces> {
            val piecesList = RealmList<MasterPieces>()
            for (pieceData in pcsJSONArray) {
                piecesList.add(fromJSON(realm, pieceData.asJsonObject))
            }
            return piecesList
        }

        fun fromJSON(realm: Realm, pcsData: JsonObject): MasterPieces {
            val pieces = MasterPieces()
            // All three keys are required: a missing key, or a JSON null name or code, makes the
            // conversion throw.
            pieces.id = pcsData["id"].asInt
            pieces.name = pcsData["name"].asString
            pieces.code = pcsData["code"].asString
            realm.copyToRealmOrUpdate(pieces)
            return pieces
        }

        operator fun get(id: Int): MasterPieces? {
            val realm = Realm.getDefaultInstance()
            return realm.where(MasterPieces::class.java).equalTo("id", id).findFirst()
        }
    }
}
