/*
 * Parses service tags from Gson JSON and upserts them into Realm by id, the same way Service does
 * but without optional fields; fromJSONArray feeds each array element to fromJSON, and get reads a
 * tag back through the default instance.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ServiceTag : RealmObject(){
    @PrimaryKey
    var id = 0
    var name : String? = null


    companion object {

        fun fromJSONArray(realm: Realm, tagJSONArray : JsonArray) : RealmList<ServiceTag>{
            val tags = RealmList<ServiceTag>()
            for(i in tagJSONArray){
                val tagData = i.asJsonObject
                val tag = fromJSON(realm, tagData)
                tags.add(tag)
            }

            return tags
        }

        /**
         * Both keys are read unconditionally; the upsert needs an open write transaction, and the
         * unmanaged tag built here is returned.
         */
        fun fromJSON(realm: Realm, tagData: JsonObject) : ServiceTag{
            val tag = ServiceTag()
            tag.id = tagData["id"].asInt
            tag.name = tagData["name"].asString

            realm.copyToRealmOrUpdate(tag)
            return tag
        }

        fun get(id : Int) : ServiceTag?{
            return Realm.getDefaultInstance().where(ServiceTag::class.java)
                .equalTo("id", id)
                .findFirst()
        }
    }
}
