/*
 * Turns order status-history entries from Gson JSON into Realm records, saves them, and maps a
 * numeric status to a localized label. fromJSONArray hands each array element to fromJSON, which
 * fills a new OrderLog, upserts it by primary key with copyToRealmOrUpdate, and returns the
 * instance it built rather than the managed copy. Because copyToRealmOrUpdate needs an open write
 * transaction, callers must run both parsers inside one. get reads a stored log by id from the
 * default Realm instance.
 */
package mobile.saku.laundry.models

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import mobile.saku.laundry.R

open class OrderLog : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var orderId: Int = 0
    var status: Int = 0
    var created: Date? = null
    var createdBy: String? = null
    var notes: String? = null
    var machineName: String? = null

    companion object {
        fun fromJSONArray(realm: Realm, orderJSONArray: JsonArray): RealmList<OrderLog> {
            val orderLogs: RealmList<OrderLog> = RealmList()


            // Each element must be a JSON object, because asJsonObject throws on arrays or
            // primitives. Output order follows input order.
            for (item in orderJSONArray) {
                val jsonObject: JsonObject = item.asJsonObject
                orderLogs.add(fromJSON(realm, jsonObject))

            }

            return orderLogs
        }
        fun fromJSON(realm: Realm, logData: JsonObject): OrderLog {
            val orderLog: OrderLog = OrderLog().apply {
                id = logData.get("id").asInt
                orderId = logData.get("orderId").asInt
                status = logData.get("status").asInt
                // The created value is read as a long, and DateUtils.fromUnixTime converts it to a
                // Date.
                created = DateUtils.fromUnixTime(logData.get("created").asLong)
                createdBy = logData.get("createdBy").asString
                // An explicit JSON null for notes or machineName leaves the field null, since
                // calling asString on JsonNull would throw.
                if(!logData.get("notes").isJsonNull){
                    notes = logData.get("notes").asString
                }
                if(!logData.get("machineName").isJsonNull){
                    machineName = logData.get("machineName").asString
                }
            }

            // If an id already exists, its row is overwritten, so feeding the same log twice
            // stores one record.
            realm.copyToRealmOrUpdate(orderLog)
            return orderLog
        }

        operator fun get(id: Int): OrderLog? {
            // Returns null when no log has this id.
            return Realm.getDefaultInstance().where(OrderLog::class.java).equalTo("id", id).findFirst()
        }


        /**
         * The status value is used directly as an array index. Index 0 is an empty label and 1 to
         * 14 map in order, so status 3 gives the confirmed label. Any value outside 0 to 14 throws
         * ArrayIndexOutOfBoundsException.
         */
        fun getStatusDisplay(context: Context, status: Int): String {
            val displayStatus = arrayOf(
                "",
                context.resources.getString(R.string.order_status_log_pending),
                context.resources.getString(R.string.order_status_log_new),
                context.resources.getString(R.string.order_status_log_confirmed),
                context.resources.getString(R.string.order_status_log_employee_pickup),
                context.resources.getString(R.string.order_status_log_onprogress),
                context.resources.getString(R.string.order_status_log_wash),
                context.resources.getString(R.string.order_status_log_dry),
                context.resources.getString(R.string.order_status_log_iron),
                context.resources.getString(R.string.order_status_log_finished),
                context.resources.getString(R.string.order_status_log_ondelivery),
                context.resources.getString(R.string.order_status_log_delivery_success),
                context.resources.getString(R.string.order_status_log_completed),
                context.resources.getString(R.string.order_status_log_canceled),
                context.resources.getString(R.string.order_status_log_complaint)
            )
            return displayStatus[status]
        }

    }
}
