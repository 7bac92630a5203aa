/*
 * Maps a server JSON user record onto a Realm-persisted User and reads stored users back by id.
 * fromJSON fills an unmanaged User, persists any nested store preference through Store.fromJSON,
 * then upserts the user, so the whole call must run inside one Realm write transaction.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

open class User : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var gender: Int = 0
    var address: String? = null
    var birthday: Date? = null
    var email: String? = null
    var mobileNumber: String? = null
    var type: Int = 0
    var storePreference: Store? = null

    enum class Type(value: String) {
        NULL("null"),
        CUSTOMER("customer"),
        EMPLOYEE("employee"),
        COURIER("courier"),
        WORKSHOP("workshop")
    }

    enum class Gender(value: String) {
        NULL("null"),
        MALE("male"),
        FEMALE("female")
    }

    companion object {
        /**
         * "id", "name" and "type" are required and non-null; the other keys must be present but
         * may be JSON null, leaving the field at its default, e.g. gender stays 0. A repeated id
         * replaces the stored user.
         */
        fun fromJSON(realm: Realm, userData: JsonObject): User {
            val user = User()
            user.id = userData["id"].asInt
            user.name = userData["name"].asString
            user.type = userData["type"].asInt

            if(!userData["email"].isJsonNull)
                user.email = userData["email"].asString
            if(!userData["birthday"].isJsonNull)
                user.birthday = DateUtils.fromDateString(userData["birthday"].asString)
            if(!userData["mobile_number"].isJsonNull)
                user.mobileNumber = userData["mobile_number"].asString
            if(!userData["gender"].isJsonNull)
                user.gender = userData["gender"].asInt
            if(!userData["address"].isJsonNull)
                user.address = userData["address"].asString
            if(!userData["store_preference"].isJsonNull)
                // Store.fromJSON writes the nested store itself, so it goes through the same
                // required-key rules.
                user.storePreference = Store.fromJSON(realm, userData["store_preference"].asJsonObject)

            realm.copyToRealmOrUpdate(user)
            return user
        }

        /**
         * Returns null when no stored user has this id.
         */
        fun get(id: Int) : User? {
            return Realm.getDefaultInstance()
                .where(User::class.java)
                .equalTo("id", id)
                .findFirst()
        }
    }
}
