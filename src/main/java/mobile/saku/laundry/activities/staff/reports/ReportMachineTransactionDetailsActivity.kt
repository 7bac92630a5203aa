/*
 * Shows the machine transaction breakdown for one day. onCreate first fills the date, amount and
 * count headers from intent extras, then syncData asks the server for that day's payment rows. A
 * successful reply replaces both header totals with sums computed from the rows and hands the rows
 * to RecyclerViewAdapter, which renders one line per payment. The intent supplies the "date" extra
 * used by the request and the extras shown in the header, while the store id comes from
 * preferences.
 */
package mobile.saku.laundry.activities.staff.reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.koushikdutta.ion.Response
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils

class ReportMachineTransactionDetailsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_machine_transaction_details)

        // Assign variable
        val created = intent.getStringExtra("created")
        // The header extras are shown as received, before any request is made; if the request
        // never reaches onSuccess, they stay on screen.
        val amount = intent.getStringExtra("amount")
        val transaction = intent.getStringExtra("transaction")

        // Date textview
        findViewById<TextView>(R.id.dateTextView).text = created

        // Setup amount & total transaction
        findViewById<TextView>(R.id.totalAmountTextView).text = amount
        findViewById<TextView>(R.id.totalTransactionTextView).text = transaction

        // Setup recyclerview
        findViewById<RecyclerView>(R.id.paymentRecyclerView).layoutManager = LinearLayoutManager(this)
        // Disabling nested scrolling keeps the list from taking part in scroll coordination with
        // its parent views.
        findViewById<RecyclerView>(R.id.paymentRecyclerView).isNestedScrollingEnabled = false

        // Sync Data
        syncData()
    }

    fun backIconOnClick(view: View){
        finish()
    }

    fun syncData() {
        // Show Dialog
        val dialog = LoadingDialog(this)
        dialog.show()

        // Send Request API
        val json = API.getJSONParams(this)
        val sharedPreference = Preferences(this)
        // The report is scoped by the employee's store id from preferences and by the "date"
        // extra; a missing extra adds a null property.
        json.addProperty("id", sharedPreference.getInt("employeeStoreID"))
        json.addProperty("date",intent.getStringExtra("date"))

        val request = API.createGetRequest(this, "reports/machine-transaction-details/", json)
        // The !! throws if createGetRequest returned no request. The dialog is dismissed before
        // the response is inspected, so it closes whatever the outcome.
        request!!.setCallback { _, response: Response<JsonObject> ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(result: JsonObject) {
                    val list = ArrayList<Data>()
                    var total = 0
                    var amount = 0.0
                    // Each payment row adds its qty to total and its price, as given, to amount.
                    // For example, rows (qty 2, price 10000) and (qty 1, price 5000) give total 3
                    // and amount 15000.0. A row lacking qty, price or name makes its getter call
                    // fail.
                    for(r in result.getAsJsonArray("payments")) {
                        val data = r.asJsonObject
                        val qty = data["qty"].asInt
                        val price = data["price"].asDouble
                        val name = data["name"].asString
                        list.add(Data(name, qty, price))
                        total+=qty
                        amount += price
                    }

                    // Setup amount & total transaction
                    findViewById<TextView>(R.id.totalAmountTextView).text = "Rp. " + Utils.addThousandSeparator(amount)
                    findViewById<TextView>(R.id.totalTransactionTextView).text = total.toString()

                    // Setup recyclerview
                    findViewById<RecyclerView>(R.id.paymentRecyclerView).adapter = RecyclerViewAdapter(list, false)
                    findViewById<RecyclerView>(R.id.paymentRecyclerView).adapter!!.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * One payment row from the response: its name, its quantity and its price as the server
     * reported them.
     */
    class Data(val name: String, val quantity: Int, val price: Double)

    inner class RecyclerViewAdapter(val list: List<Data>, val isTotal: Boolean) :
        RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.report_detail_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int { return this.list.size }

        /**
         * When isTotal is true the amount is price times quantity, so price 5000 with quantity 3
         * shows as 15000.0 passed through the thousand separator.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data: Data = this.list[position]
            holder.createdTextView.text = data.name
            holder.transactionTextView.text =  "${data.quantity}x"
            if(isTotal) {
                holder.amountTextView.text = "Rp. " + Utils.addThousandSeparator(data.price * data.quantity)
            } else {
                holder.amountTextView.text = "Rp. " + Utils.addThousandSeparator(data.price)
            }
        }

        /**
         * Holds the three text views of report_detail_item. The created, amount and transaction
         * ids are reused here for the row's name, its amount and its quantity.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var createdTextView: TextView = itemView.findViewById(R.id.created)
            var amountTextView: TextView = itemView.findViewById(R.id.amount)
            var transactionTextView: TextView = itemView.findViewById(R.id.transaction)
        }
    }
}
