/*
 * Shows a customer's cashback balance and the history of changes to it for the store saved in
 * preferences. onCreate looks up the customer from the "id" extra and attaches an adapter that
 * reads the activity's logs list. Every onResume calls getLogs. On success, getLogs shows the
 * balance, rebuilds logs from the response and tells the adapter to redraw. The adapter is an
 * inner class, so it always reads the current logs field, and replacing the list needs only a
 * notifyDataSetChanged.
 */
package mobile.saku.laundry.activities.staff.customers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.User

class CustomerCachbackLogsActivity : BaseActivity() {

    /**
     * One balance change as read from the server. When shown, type 1 gets a plus sign and any
     * other value a minus sign. orderCode stays null when the change has no order code.
     */
    inner class Log(val id: Int, val code: String, val amount: Double, val type: Int, val notes: String, val created: Date, val orderCode: String? = null)

    lateinit var user: User
    /**
     * Starts empty, so the list shows no rows until the first fetch succeeds.
     */
    var logs = mutableListOf<Log>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_cashback_logs)

        // A missing extra becomes id 0. If User.get returns null, the !! throws before the list is
        // set up.
        user = User.get(intent.getIntExtra("id", 0))!!
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
    }

    override fun onResume() {
        super.onResume()
        // Fetches again every time the screen returns to the foreground, so changes made elsewhere
        // appear when the user comes back.
        getLogs()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun getLogs() {
        val dialog = LoadingDialog(this)
        dialog.show()
        val params = API.getJSONParams(this)
        params.addProperty("id", user.id)
        // The logs are limited to the store id saved under employeeStoreID.
        params.addProperty("store_id", Preferences(this).getInt("employeeStoreID"))
        val future = API.createGetRequest(this, "users/cashback-balance-logs/", params)
        // The loading dialog is dismissed first so it closes whatever the outcome. Only onSuccess
        // is overridden.
        future!!.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // The balance gets thousand separators but no "Rp." prefix, unlike the rows.
                    findViewById<TextView>(R.id.cashbackTextView).text = Utils.addThousandSeparator(response["balance"].asDouble).toString()
                    // A fresh list replaces the old one, so repeated resumes don't append
                    // duplicate rows.
                    logs = mutableListOf()
                    for (item in response.getAsJsonArray("logs")) {
                        val item = item.asJsonObject
                        // code and order_code may be JSON null. A null code gives an empty title
                        // prefix, and a null order_code leaves orderCode null so the row has no
                        // invoice suffix. The other fields are read without null checks.
                        val code = if (item["code"].isJsonNull) "" else item["code"].asString
                        val orderCode = if (item["order_code"].isJsonNull) null else item["order_code"].asString
                        logs.add(Log(item["id"].asInt, code, item["amount"].asDouble, item["type"].asInt, item["notes"].asString, DateUtils.fromUnixTime(item["created"].asLong), orderCode))
                    }
                    findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                }
            })
        }
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val titleTextView: TextView = view.findViewById(R.id.title)
            val descriptionTextView:TextView = view.findViewById(R.id.description)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cashback_balance_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = logs[position]
            // Example: code "CB1" gives "CB1 - " followed by the created date as DateUtils formats
            // it.
            holder.titleTextView.text = "${item.code} - ${DateUtils.toDisplayString(item.created)}"
            // Example: type 1 with amount 5000 gives "+ Rp. " and then 5000 with separators. Type
            // 2 gives "- Rp. " with the same amount.
            var description = "${if (item.type == 1) "+ " else "- "}Rp. ${Utils.addThousandSeparator(item.amount)}"
            if (item.orderCode != null) {
                // Example: order code "INV9" appends " (Inv : INV9)".
                description += " (Inv : ${item.orderCode})"
            }
            holder.descriptionTextView.text = description
        }

        override fun getItemCount(): Int {
            return logs.size
        }
    }
}
