/*
 * Turns a JSON array of banners into Banner records stored in Realm and finds them by id.
 * fromJSONArray first marks every stored banner inactive. It then upserts each array element
 * through fromJSON, which sets isActive to true, so after a sync only banners present in the array
 * stay active. Both write paths call copyToRealmOrUpdate, so the caller must hold an open write
 * transaction on the given realm.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Banner : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var pictureUrl: String? = null
    var name2: String? = null
    var isActive: Boolean = false

    companion object {

        fun fromJSONArray(realm: Realm, bannerJSONArray: JsonArray): RealmList<Banner> {
            val banners = realm.where(Banner::class.java).findAll()
            for (banner in banners) {
                banner.isActive = false
                realm.copyToRealmOrUpdate(banner)
            }
            val realmList :RealmList<Banner> = RealmList()
            for (element in bannerJSONArray) {
                val bannerJSONObject = element.asJsonObject
                val banner = fromJSON(realm, bannerJSONObject)
                realmList.add(banner)
            }
            return realmList
        }

        fun fromJSON(realm: Realm, bannerData: JsonObject): Banner {
            val banner = Banner()
            // The id and name keys must be present and non-null, or the getter call throws.
            banner.id = bannerData["id"].asInt
            banner.name = bannerData["name"].asString
            banner.isActive = true
            // photo_url must be present but may be JSON null; pictureUrl then stays null.
            if (!bannerData["photo_url"].isJsonNull) banner.pictureUrl = bannerData["photo_url"].asString

            realm.copyToRealmOrUpdate(banner)

            return banner
        }

        operator fun get(id: Int): Banner? {
            val realm = Realm.getDefaultInstance()
            return realm.where(Banner::class.java).equalTo("id", id).findFirst()
        }
    }
}
