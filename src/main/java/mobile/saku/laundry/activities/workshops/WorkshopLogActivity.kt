/*
 * Fetches the status history for the id passed in the intent from the workshops/logs/ endpoint and
 * shows it as a single block of text. syncLogs shows a loading dialog and dismisses it when the
 * request completes. On success it rebuilds logs from the response array and calls setupUI to
 * render them.
 */
package mobile.saku.laundry.activities.workshops

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils

class WorkshopLogActivity : AppCompatActivity() {

    /**
     * Holds one history entry, with the creation time, who created it, and a numeric status code.
     */
    class WorkshopLog(
        var created: Date? = null,
        var createdBy: String? = null,
        var status: Int = 0
    )

    var logs: MutableList<WorkshopLog> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_log)

        syncLogs()
    }

    fun syncLogs() {
        val dialog = LoadingDialog(this)
        dialog.show()

        val params = API.getJSONParams(this)
        params.addProperty("id", intent.getIntExtra("id", 0))

        val future = API.createGetRequest(this, "workshops/logs/", params)

        // The dialog is dismissed inside the callback before the response is handled, so it closes
        // whatever the outcome.
        future!!.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, result, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // A fresh list replaces the old one, so running the sync again does not
                    // duplicate entries.
                    logs = ArrayList()
                    for (raw in response.getAsJsonArray("logs")) {
                        val obj = raw.asJsonObject
                        val log = WorkshopLog(
                            DateUtils.fromUnixTime(obj["created"].asLong),
                            obj["createdBy"].asString,
                            obj["status"].asInt
                        )
                        logs.add(log)
                    }

                    setupUI()
                }
            })
        }
    }

    fun setupUI() {
        // status codes start at 1
        val statusArray = arrayOf("New", "Pickup", "Received", "Delivery", "Completed", "Canceled")

        var text = ""
        // Each entry becomes a timestamp line, then the status label and creator joined by "oleh",
        // then a blank line; status 1 maps to New and status 6 maps to Canceled.
        for (log in logs) {
            text += (SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(log.created) + "\n" +
            statusArray[log.status - 1] + " oleh " + log.createdBy + "\n\n")
        }

        this.findViewById<TextView>(R.id.logTextView).text = text
    }
}
