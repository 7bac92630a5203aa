/*
 * Models a service category as a Realm object: fromJSON fills it from Gson JSON and writes it with
 * copyToRealmOrUpdate, which needs an open write transaction, and get reads a stored category back
 * by id from the default Realm.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Category: RealmObject () {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var description: String? = null
    var isActive: Boolean? = null
    var pictureURL: String? = null

    companion object {
        fun fromJSON(realm: Realm, categoryData: JsonObject): Category {
            val category: Category = Category()
            category.id = categoryData.get("id").asInt
            category.name = categoryData.get("name").asString
            // Unlike photo, description and is_active are read without a null check, so a JSON
            // null here throws.
            category.description = categoryData.get("description").asString
            category.isActive = categoryData.get("is_active").asBoolean

            if (!categoryData.get("photo").isJsonNull)
                category.pictureURL = categoryData.get("photo").asString

            realm.copyToRealmOrUpdate(category)
            return category
        }

        operator fun get(id: Int): Category? {
            val realm = Realm.getDefaultInstance()
            return realm.where(Category::class.java).equalTo("id", id).findFirst()
        }
    }
}
