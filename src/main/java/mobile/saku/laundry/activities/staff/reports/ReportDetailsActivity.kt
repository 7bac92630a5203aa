/*
 * Shows a staff report breakdown for one date, listing services and payments fetched from the
 * "reports/details-v2" endpoint in two RecyclerViews. onCreate fills the header from intent
 * extras, builds a paid/unpaid filter spinner, reads employee permissions into isFullAccess and
 * then calls syncData, which the submit button also calls again. syncData sends the store ID, date
 * and spinner position, turns the response arrays into Data rows and replaces both adapters.
 * isFullAccess is shared state: it is set in onCreate before any ViewHolder exists, and each
 * ViewHolder reads it to hide money amounts.
 */
package mobile.saku.laundry.activities.staff.reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString

class ReportDetailsActivity : BaseActivity() {
    /**
     * Starts as true and is overwritten in onCreate before syncData can create any adapter or
     * ViewHolder.
     */
    var isFullAccess = true;
    lateinit var paids: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_details)

        // The order of these labels is part of the request: syncData sends the selected position
        // as is_paid, so position 0 is all, 1 is paid and 2 is unpaid, and reordering them changes
        // the filter sent.
        paids = arrayOf(
                getResourcesString(this@ReportDetailsActivity, R.string.all),
                getResourcesString(this@ReportDetailsActivity, R.string.order_filter_status_paid),
                getResourcesString(this@ReportDetailsActivity, R.string.detail_report_filter_unpaid))

        val spinnerArrayAdapter: ArrayAdapter<String> = ArrayAdapter<String>(this@ReportDetailsActivity, R.layout.simple_spinner, paids)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.paidSpinner).adapter = spinnerArrayAdapter

        // These extras only fill the header until a successful response arrives; the amount and
        // transaction views are then overwritten with sums computed from the payments array.
        findViewById<TextView>(R.id.dateTextView).text = intent.getStringExtra("created")
        findViewById<TextView>(R.id.totalAmountTextView).text = intent.getStringExtra("amount")
        findViewById<TextView>(R.id.totalTransactionTextView).text = intent.getStringExtra("transaction")

        findViewById<RecyclerView>(R.id.serviceRecyclerView).layoutManager = LinearLayoutManager(this@ReportDetailsActivity)
        findViewById<RecyclerView>(R.id.paymentRecyclerView).layoutManager = LinearLayoutManager(this@ReportDetailsActivity)

        val preferences: Preferences = Preferences(this@ReportDetailsActivity)
        val permissions = preferences.getString("employeePermissions")
        // The match is a case-insensitive substring test, so any stored permission text that
        // contains the token turns full access off.
        isFullAccess = !permissions.contains("report_without_omzet", true)

        // Only the revenue-related views are toggled; counts such as the promo total and the
        // deposit quantities stay visible either way.
        if (isFullAccess) {
            findViewById<LinearLayout>(R.id.totalOmzetLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.totalTypeOrderTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.promoAmountTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.totalDepositTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.totalRedeemDepositTextView).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.totalOmzetLayout).visibility = View.GONE
            findViewById<TextView>(R.id.totalTypeOrderTextView).visibility = View.GONE
            findViewById<TextView>(R.id.promoAmountTextView).visibility = View.GONE
            findViewById<TextView>(R.id.totalDepositTextView).visibility = View.GONE
            findViewById<TextView>(R.id.totalRedeemDepositTextView).visibility = View.GONE
        }

        syncData()
    }

    fun submitButtonOnClick(view: View) {
        syncData()
    }

    fun backIconOnClick(view: View) { finish() }

    /**
     * Shows a loading dialog, requests the report for the current spinner filter and, on success,
     * rebuilds the promo, deposit and total fields and both lists; it can run more than once, and
     * each run replaces the earlier data.
     */
    fun syncData() {
        val dialog = LoadingDialog(this@ReportDetailsActivity).apply { show() }
        val params: JsonObject = API.getJSONParams(this@ReportDetailsActivity)
        // The store comes from saved preferences, while the date comes from the "date" extra,
        // which is separate from the "created" extra shown in the header.
        params.addProperty("id", Preferences(this@ReportDetailsActivity).getInt("employeeStoreID"))
        params.addProperty("date", intent.getStringExtra("date"))
        params.addProperty("is_paid", findViewById<Spinner>(R.id.paidSpinner).selectedItemPosition)
        // The dialog is dismissed first, whether or not the request failed, and handleIonResponse
        // decides whether onSuccess runs.
        API.createGetRequest(this@ReportDetailsActivity,"reports/details-v2", params)!!.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this@ReportDetailsActivity, result, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val serviceList = ArrayList<Data>()
                    for (serviceObject in response.getAsJsonArray("services")) {
                        val service = serviceObject.asJsonObject
                        val name = service["name"].asString
                        val quantity = service["qty"].asDouble
                        val price = service["price"].asDouble

                        val data: Data = Data(name, quantity, price)
                        serviceList.add(data)
                    }

                    val paymentList = ArrayList<Data>();
                    // Both totals are plain sums over the payment rows: rows with qty 3, price
                    // 30000 and qty 2, price 20000 give 5.0 transactions and an amount of 50000,
                    // so price is treated as the row's total, not a unit price.
                    var paymentAmount = 0.0;
                    var paymentTotalTransaction = 0.0
                    for (paymentObject in response.getAsJsonArray("payments")) {
                        val payment = paymentObject.asJsonObject
                        val quantity = payment["qty"].asDouble
                        val price = payment["price"].asDouble
                        val name = payment["name"].asString

                        val data: Data = Data(name, quantity, price)
                        paymentList.add(data)

                        paymentTotalTransaction += quantity;
                        paymentAmount += price;
                    }

                    val totalDeposit = response["total_deposit"].asDouble
                    val totalRedeemDeposit = response["total_redeem_deposit"].asDouble


                    // promo
                    findViewById<TextView>(R.id.promoTotalTextView).text = response["total_order_with_discount"].asInt.toString()
                    findViewById<TextView>(R.id.promoAmountTextView).text = "- Rp. "+ Utils.addThousandSeparator(response["total_discount"].asDouble)
                    // deposit
                    findViewById<TextView>(R.id.totalDepositQtyTextView).text = response["total_qty_deposit"].asInt.toString()
                    findViewById<TextView>(R.id.totalRedeemDepositQtyTextView).text = response["total_qty_redeem_deposit"].asInt.toString()
                    findViewById<TextView>(R.id.totalDepositTextView).text = "Rp. "+ Utils.addThousandSeparator(response["total_deposit"].asDouble)
                    findViewById<TextView>(R.id.totalRedeemDepositTextView).text = "Rp. "+ Utils.addThousandSeparator(response["total_redeem_deposit"].asDouble)
                    // global
                    findViewById<TextView>(R.id.totalAmountTextView).text = "Rp. "+ Utils.addThousandSeparator(paymentAmount)
                    // The count is a Double, so it is shown with a decimal part, e.g. "5.0".
                    findViewById<TextView>(R.id.totalTransactionTextView).text = paymentTotalTransaction.toString()



                    // A new adapter is built from the freshly parsed list on every sync, so no
                    // rows from an earlier filter remain.
                    findViewById<RecyclerView>(R.id.serviceRecyclerView).adapter = RecyclerViewAdapter(serviceList)
                    findViewById<RecyclerView>(R.id.serviceRecyclerView).adapter!!.notifyDataSetChanged()

                    findViewById<RecyclerView>(R.id.paymentRecyclerView).adapter = RecyclerViewAdapter(paymentList)
                    findViewById<RecyclerView>(R.id.paymentRecyclerView).adapter!!.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Declared inner so that its ViewHolder can read the activity's isFullAccess flag.
     */
    inner class RecyclerViewAdapter(val list: List<Data>):
            RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)

            val item = layoutInflater.inflate(R.layout.report_detail_item, parent, false)
            return ViewHolder(item)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val currentItem = list[position]

            holder.createdTextView.text = currentItem.name

            // keep one digit after the decimal point
            val quantity = currentItem.quantity.toString()
            // The string is cut two characters past the dot, which truncates rather than rounds:
            // 2.0 becomes "2.0x" and 2.75 becomes "2.7x".
            val index = quantity.indexOf(".") + 2
            holder.transactionTextView.text = quantity.substring(0, index) + "x"


            holder.amountTextView.text = "Rp. " + Utils.addThousandSeparator(currentItem.price)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var createdTextView: TextView = itemView.findViewById(R.id.created)
            var amountTextView: TextView = itemView.findViewById(R.id.amount)
            var transactionTextView: TextView = itemView.findViewById(R.id.transaction)

            /**
             * Visibility is fixed when the holder is created, using the value isFullAccess has at
             * that moment; rebinding a holder does not change it.
             */
            init {
                if (isFullAccess) {
                    amountTextView.visibility = View.VISIBLE
                } else {
                    amountTextView.visibility = View.GONE
                }
            }
        }
    }
    /**
     * Holds one parsed row from either the services or the payments array; quantity is shown as
     * "Nx" and price as the Rp. amount.
     */
    class Data(val name: String, val quantity: Double, val price: Double)
}
