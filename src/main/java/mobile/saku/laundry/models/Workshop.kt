/*
 * Turns workshop JSON into Realm records and looks them up by id. fromJSONArray passes each
 * element to fromJSON, which builds the object, upserts it and returns it, so both must run inside
 * a write transaction on the given Realm.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonObject
import com.google.gson.JsonArray
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Workshop : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null


    companion object {
        fun fromJSONArray(realm: Realm, dataJSONArray: JsonArray): RealmList<Workshop> {
            val workshopList = RealmList<Workshop>()

            dataJSONArray.forEach {
                val dataJSON = it.asJsonObject
                workshopList.add(fromJSON(realm, dataJSON))
            }

            return workshopList
        }

        fun fromJSON(realm: Realm, workshopData: JsonObject): Workshop {


            val workshop: Workshop = Workshop()
            workshop.id = workshopData["id"].asInt
            // A missing or JSON null name makes this throw, because asString does not accept null.
            workshop.name = workshopData["name"].asString

            realm.copyToRealmOrUpdate(workshop)

            return workshop
        }

        fun get(id: Int) : Workshop? {
            // Returns null when no row has this id.
            return Realm.getDefaultInstance().where(Workshop::class.java).equalTo("id", id).findFirst()
        }
    }
}
