/*
 * Builds BaseEmployee records in Realm from server JSON and fetches them by id. fromJSONArray
 * passes each array element to fromJSON. fromJSON copies the fields into a new object, upserts it
 * by primary key with copyToRealmOrUpdate and returns it, so the caller must be inside a write
 * transaction. Unlike the banner sync, no stored record is reset first, so employees missing from
 * the array are left as they are.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/** Employee is the same Realm class under a second name. */
typealias Employee = BaseEmployee

open class BaseEmployee : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var code: String? = null
    var username: String? = null
    var authKey: String? = null
    var mobileNumber: String? = null
    var lat: Double? = 0.0
    var long: Double? = 0.0
    var lastUpdate: Date? = null

    companion object {

        fun fromJSONArray(realm: Realm, employeeJSONArray: JsonArray): RealmList<BaseEmployee> {
            val realmList: RealmList<BaseEmployee> = RealmList()
            for (element in employeeJSONArray) {
                val employeeJSONObject = element.asJsonObject
                val employee = fromJSON(realm, employeeJSONObject)
                realmList.add(employee)
            }
            return realmList
        }

        fun fromJSON(realm: Realm, employeeData: JsonObject): BaseEmployee {
            val employee = BaseEmployee()
            // The id, name, code, lat and long keys are required and must be non-null; any missing
            // one makes its getter throw.
            employee.id = employeeData["id"].asInt
            employee.name = employeeData["name"].asString
            employee.code = employeeData["code"].asString
            employee.lat = employeeData["lat"].asDouble
            employee.long = employeeData["long"].asDouble
            // The mobile_number and last_update_time keys must be present but may be JSON null; a
            // non-null time is read as a Long and passed to DateUtils.fromUnixTime.
            if (!employeeData["mobile_number"].isJsonNull) employee.mobileNumber = employeeData["mobile_number"].asString
            if (!employeeData["last_update_time"].isJsonNull) employee.lastUpdate = DateUtils.fromUnixTime(employeeData["last_update_time"].asLong)
            // username and auth_key are optional keys, checked with has before reading, so they
            // stay null when absent or null.
            if (employeeData.has("username") && !employeeData["username"].isJsonNull) employee.username = employeeData["username"].asString
            if (employeeData.has("auth_key") && !employeeData["auth_key"].isJsonNull) employee.authKey = employeeData["auth_key"].asString

            realm.copyToRealmOrUpdate(employee)

            return employee
        }

        operator fun get(id: Int): BaseEmployee? {
            val realm = Realm.getDefaultInstance()
            return realm.where(BaseEmployee::class.java).equalTo("id", id).findFirst()
        }
    }
}
