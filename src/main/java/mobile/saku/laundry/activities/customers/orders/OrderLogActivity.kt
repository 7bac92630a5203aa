/*
 * Shows an order's status history as one block of text. On creation it loads the order whose id
 * arrives in the intent, then asks the server for that order's logs behind a loading dialog. On
 * success it replaces the locally stored logs for the order in one Realm transaction and builds
 * the text from Realm. setupUI reads only local data, so it runs after the stored logs are
 * replaced.
 */
package mobile.saku.laundry.activities.customers.orders

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.koushikdutta.ion.Response

import io.realm.Realm
import io.realm.Sort

import java.text.SimpleDateFormat
import java.util.Locale

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.OrderLog

class OrderLogActivity : AppCompatActivity() {

    lateinit var order : Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_log)
        // The order must already exist locally, since both the request and the log query use its
        // id.
        order = Order.get(intent.getIntExtra("id", 0))!!
        syncLogs()
    }

    fun syncLogs(){
        val dialog = LoadingDialog(this)
        dialog.show()

        val jsonObject = API.getJSONParams(this)
        jsonObject.addProperty("id", order.id)

        val req = API.createGetRequest(this, "orders/logs/", jsonObject)
        // The dialog is dismissed before the response is handled, so it closes whether or not the
        // request succeeds.
        req!!.setCallback { e : Exception?, response: Response<JsonObject> ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object : API.responseHandler{
                override fun onSuccess(response: JsonObject) {
                    val realm : Realm = Realm.getDefaultInstance()
                    // Deleting and inserting inside one transaction means no reader sees old and
                    // new logs for this order mixed.
                    realm.executeTransaction {
                        realm.where(OrderLog::class.java).equalTo("orderId", order.id)
                            .findAll().deleteAllFromRealm()
                        OrderLog.fromJSONArray(realm, response.getAsJsonArray("logs"))
                    }
                    setupUI()
                }
            })
        }
    }

    fun setupUI(){
        // Only logs with status above 2 are shown, newest first.
        val localizedLogs = Realm.getDefaultInstance().where(OrderLog::class.java)
            .equalTo("orderId", order.id).greaterThan("status", 2)
            .findAll().sort("created", Sort.DESCENDING)

        var combinedString = ""
        for(log in localizedLogs) {
            // Null and empty notes both give no notes line; otherwise the label starts a new line.
            val notes = if (log.notes==null || log.notes!!.isEmpty()) ""
            else "\n${getResourcesString(this, R.string.notes)}: ${log.notes}"

            val machineName = if (log.machineName==null || log.machineName!!.isEmpty()) ""
            else "\n${getResourcesString(this, R.string.machine)} : ${log.machineName} "

            val dateFormat = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US)

            // Each entry has a date line, then status, creator and optional machine and notes, and
            // ends with a blank line.
            combinedString += "${dateFormat.format(log.created)}\n" +
                    "${OrderLog.getStatusDisplay(this, log.status)} ${getResourcesString(this, R.string.created_by).toLowerCase()} ${log.createdBy} $machineName $notes\n\n"

        }

        val logTextView = findViewById<TextView>(R.id.logTextView)
        logTextView.text = combinedString
    }
}
