/*
 * Coupon is a Realm-stored record parsed from server JSON. fromJSONArray passes each element to
 * fromJSON, which flattens the nested service name, converts the created timestamp and upserts the
 * result by id. Both parsers need a write transaction on the given Realm.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Coupon : RealmObject() {

    @PrimaryKey
    var id: Int = 0

    var serviceName: String? = null
    var quantity: Int = 0
    var used: Int = 0
    var created: Date? = null

    companion object {

        fun fromJSONArray(realm: Realm, couponJSONArray: JsonArray): RealmList<Coupon> {
            val coupons = RealmList<Coupon>()

            for (couponDataJSON in couponJSONArray) {
                val couponDataJSONObject = couponDataJSON.asJsonObject
                coupons.add(Coupon.fromJSON(realm, couponDataJSONObject))
            }

            return coupons
        }

        fun fromJSON(realm: Realm, couponData: JsonObject): Coupon {
            val coupon = Coupon()
            coupon.id = couponData.get("id").asInt
            // "service" must be a JSON object with a non-null name; only that name is kept, not
            // the rest of the object.
            coupon.serviceName =
                couponData.getAsJsonObject("service").get("name").asString
            coupon.quantity = couponData.get("quantity").asInt
            coupon.used = couponData.get("used").asInt
            // "created" is read as a long and converted by DateUtils.fromUnixTime.
            coupon.created =
                DateUtils.fromUnixTime(
                    couponData.get(
                        "created"
                    ).asLong
                )

            // A coupon whose id is already stored is overwritten; the unmanaged instance is
            // returned.
            realm.copyToRealmOrUpdate(coupon)

            return coupon
        }

        /**
         * Returns null when no coupon with this id is stored in the default Realm.
         */
        operator fun get(id: Int): Coupon? {
            return Realm.getDefaultInstance().where(Coupon::class.java).equalTo("id", id)
                .findFirst()
        }
    }
}
