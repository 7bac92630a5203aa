/*
 * Cost is a Realm-stored money record built from server JSON and looked up by id. fromJSONArray
 * hands each array element to fromJSON, which copies its fields into a new Cost and upserts it by
 * primary key. Both parsers must run inside a write transaction on the Realm passed in, because
 * copyToRealmOrUpdate requires one. The companion also holds fixed label arrays.
 */
package mobile.saku.laundry.models

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Cost : RealmObject() {

    enum class Type(value: String) {
        NULL("null"),
        PENGELUARAN("Pengeluaran"),
        PEMASUKAN("Pemasukan");
    }

    enum class Status(value: String) {
        NULL("null"),
        PROSES("Proses"),
        CANCEL("Cancel");
    }

    /**
     * fromJSON upserts on this key, so a record whose id is already stored replaces that row
     * instead of adding a second one.
     */
    @PrimaryKey
    var id: Int = 0
    var code: String? = null
    var status: Int = 0
    var createdDate: Date? = null
    var type: Int = 0
    var amount: Double = 0.0
    var costTypeDisplay: String? = null
    var dataTypeForManager: Boolean? = null
    var notes: String? = null
    var costType: Int = 0
    var dataType: String? = null

    companion object {

        val costTypes: Array<String> =
            arrayOf(
                "Biaya Lain-lain",
                "Biaya Listrik",
                "Biaya Telepon",
                "Biaya Internet",
                "Biaya Perlengkapan Toko",
                "Biaya Perawatan",
                "Biaya Pulsa / Paket Data",
                "Biaya Bensin / Parkir",
                "Biaya Detergent & Softener",
                "Biaya Parfum",
                "Biaya Gas",
                "Biaya Minum / Makanan Karyawan",
                "Biaya Kebersihan / Keamanan"

            )

        val incomeTypes: Array<String> = arrayOf("Kas Penjualan", "Owner")

        val types: Array<String> = arrayOf(
            "Pengeluaran",
            "Pemasukan"
        )

        /**
         * Keeps the array order, and every element must be a JSON object. If one element throws,
         * the elements before it are already upserted. An id repeated in the array appears twice
         * in the returned list but only once in Realm, holding the later values.
         */
        fun fromJSONArray(realm: Realm, costJSONArray: JsonArray): RealmList<Cost> {
            val costs = RealmList<Cost>()

            for (costDataJSON in costJSONArray) {
                val costData = costDataJSON.asJsonObject
                costs.add(Cost.fromJSON(realm, costData))
            }

            return costs
        }

        /**
         * Every field read here except costType and dataType must be present and non-null, or Gson
         * throws. createdDate is parsed by DateUtils.fromDateString.
         */
        fun fromJSON(realm: Realm, costData: JsonObject): Cost {
            val cost = Cost()
            cost.id = costData.get("id").asInt
            cost.code = costData.get("code").asString
            cost.status = costData.get("status").asInt
            cost.createdDate = DateUtils.fromDateString(costData.get("createdDate").asString)
            cost.type = costData.get("type").asInt
            cost.amount = costData.get("amount").asDouble
            cost.costTypeDisplay = costData.get("costTypeDisplay").asString
            cost.dataTypeForManager = costData.get("dataTypeForManager").asBoolean
            cost.notes = costData.get("notes").asString
            // costType and dataType may be JSON null, in which case they keep their defaults of 0
            // and null.
            if (!costData.get("costType").isJsonNull) {
                cost.costType = costData.get("costType").asInt
            }
            if (!costData.get("dataType").isJsonNull) {
                cost.dataType = costData.get("dataType").asString
            }

            // The method returns the unmanaged instance built here, not the managed copy Realm
            // stores, so later edits to it are not persisted.
            realm.copyToRealmOrUpdate(cost)

            return cost
        }

        /**
         * Lets callers write Cost[id]. It queries the default Realm by id and returns null when no
         * row matches.
         */
        operator fun get(id: Int): Cost? {
            return Realm.getDefaultInstance().where(Cost::class.java).equalTo("id", id).findFirst()
        }
    }
}
