/*
 * CostType is a Realm-stored record parsed from server JSON. fromJSONArray feeds each element to
 * fromJSON, which upserts it by id and needs an open write transaction on the given Realm.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CostType : RealmObject() {

    @PrimaryKey
    var id: Int = 0

    /**
     * type and permissionType default to 1 here, but fromJSON always overwrites both, and all four
     * keys must be non-null.
     */
    var type: Int = 1

    var name: String? = null

    var permissionType: Int = 1

    companion object {

        fun fromJSONArray(realm: Realm, dataJSONArray: JsonArray): RealmList<CostType> {
            val types = RealmList<CostType>()

            for (typeDataJSON in dataJSONArray) {
                val typeData = typeDataJSON.asJsonObject
                types.add(CostType.fromJSON(realm, typeData))
            }

            return types
        }

        fun fromJSON(realm: Realm, typeData: JsonObject): CostType {
            val type = CostType()
            type.id = typeData.get("id").asInt
            type.name = typeData.get("name").asString
            type.type = typeData.get("type").asInt
            type.permissionType = typeData.get("permissionType").asInt

            // An existing row with the same id is replaced; the unmanaged instance is returned.
            realm.copyToRealmOrUpdate(type)

            return type
        }

        /**
         * Looks up by primary key in the default Realm and returns null if the id is absent.
         */
        operator fun get(id: Int): CostType? {
            return Realm.getDefaultInstance().where(CostType::class.java).equalTo(
                "id",
                id
            ).findFirst()
        }
    }
}
