/*
 * Fetches and shows a staff report of payments grouped by day, for a date range the user picks.
 * The range starts as the last seven days and is changed through two date pickers, but the server
 * is asked again only in onCreate and when the filter button is tapped. syncData sends the store
 * id and both dates, turns the "payments" array into Report objects with nested Method lists, and
 * stores them in reports. It then attaches a fresh RecyclerViewAdapter, whose rows each hold a
 * MethodsRecyclerViewAdapter for that day's breakdown by payment method.
 */
package mobile.saku.laundry.activities.staff.reports

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import java.util.Calendar
import java.util.Date
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils

class PaymentOrderReportActivity : BaseActivity() {

    /**
     * Filled only inside syncData's success handler; the adapter that reads it is created in the
     * same handler, after the list is built, so it never reads it unset.
     */
    private lateinit var reports: MutableList<Report>
    /**
     * Both dates begin as the current moment; onCreate then moves startDate back, and endDate
     * keeps the current time until a date is picked.
     */
    var startDate: Calendar = Calendar.getInstance()
    var endDate: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_order_report)

        // For example, opening the screen at 15:00 on the 10th sets the start to 15:00 on the 3rd;
        // the time of day is only reset to midnight when a start date is picked.
        startDate.add(Calendar.DATE, -7)

        val startDateTextView: TextView = findViewById(R.id.startDateTextView)
        startDateTextView.text = DateUtils.toDisplayString(startDate.time)

        val endDateTextView: TextView = findViewById(R.id.endDateTextView)
        endDateTextView.text = DateUtils.toDisplayString(endDate.time)

        // The first load uses the default seven-day range.
        syncData()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * Picking dates only updates the labels; this is the one place besides onCreate that
     * re-fetches with the chosen range.
     */
    fun filterButtonOnClick(view: View) {
        syncData()
    }

    fun startDateOnClick(view: View) {
        val datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                // DatePicker months are zero-based like Calendar.MONTH, so the values pass
                // straight through; the time fields are then cleared so the range starts at
                // midnight of the picked day.
                startDate.set(year, month, dayOfMonth)
                startDate.set(Calendar.HOUR_OF_DAY, 0)
                startDate.set(Calendar.MINUTE, 0)
                startDate.set(Calendar.SECOND, 0)
                val startDateTextView: TextView = findViewById(R.id.startDateTextView)
                startDateTextView.text = DateUtils.toDisplayString(startDate.time)
            }
        }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DATE))
        datePickerDialog.show()
    }

    fun endDateOnClick(view: View) {
        val datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                // Picking an end date moves it to the last moment of that day, so every payment
                // on that day is included.
                endDate.set(year, month, dayOfMonth)
                DateUtils.setEndOfDay(endDate)
                val endDateTextView: TextView = findViewById(R.id.endDateTextView)
                endDateTextView.text = DateUtils.toDisplayString(endDate.time)
            }
        }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DATE))
        datePickerDialog.show()
    }

    /**
     * Shows a loading dialog, sends the current range to the "reports/payment-order" endpoint, and
     * rebuilds the list when a successful response arrives.
     */
    fun syncData() {
        val context: Context = this
        val dialog = LoadingDialog(context)
        dialog.show()

        val jsonParams = API.getJSONParams(context)
        val preferences = Preferences(context)
        // The store id is read from the stored "employeeStoreID" preference; the report is scoped
        // to that store.
        jsonParams.addProperty("id", preferences.getInt("employeeStoreID"))
        // Dates go out as ISO strings, so the exact times set by the pickers, midnight and end of
        // day, reach the server.
        jsonParams.addProperty("start_date", DateUtils.toISOString(startDate.time))
        jsonParams.addProperty("end_date", DateUtils.toISOString(endDate.time))

        API.createGetRequest(context, "reports/payment-order", jsonParams)!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // Dismissed before the response is inspected, so the dialog closes whatever the
                // outcome.
                Utils.dismissDialog(dialog)
                API.handleIonResponse(context, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // A new list on each success replaces the previous results rather than
                        // appending to them.
                        reports = mutableListOf()
                        val jsonArray = response.getAsJsonArray("payments")

                        // Each element of "payments" becomes one Report, and its "methods" array
                        // becomes that report's Method list, kept in the order received.
                        for (reportJson in jsonArray) {
                            val reportJsonObject = reportJson.asJsonObject
                            val methods = mutableListOf<Method>()
                            val methodsJsonArray = reportJsonObject.getAsJsonArray("methods")
                            for (methodJson in methodsJsonArray) {
                                val methodJsonObject = methodJson.asJsonObject
                                val methodKey = methodJsonObject["key"].asString
                                val methodValue = methodJsonObject["value"].asDouble
                                methods.add(Method(methodKey, methodValue))
                            }
                            // The server's "total_income" is stored in the Report field named
                            // totalCash, which the row shows in its cash label.
                            val totalIncome = reportJsonObject["total_income"].asDouble
                            val totalCredit = reportJsonObject["total_credit"].asDouble
                            val totalRedeemDeposit = reportJsonObject["total_redeem_deposit"].asDouble
                            val date = DateUtils.fromDateString(reportJsonObject["date"].asString)
                            val report = Report(totalIncome, totalCredit, totalRedeemDeposit, date!!, methods)
                            reports.add(report)
                        }

                        // A new adapter is attached on every successful sync, so the list always
                        // shows the freshly built reports.
                        var recyclerView: RecyclerView = findViewById(R.id.recyclerView)
                        val adapter = RecyclerViewAdapter()
                        recyclerView.adapter = adapter
                        recyclerView.layoutManager = LinearLayoutManager(context)
                        recyclerView.isNestedScrollingEnabled = false
                    }
                })
            }
        })
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var dateTextView: TextView
            var totalCashTextView: TextView
            var totalCreditTextView: TextView
            var totalRedeemDepositTextView: TextView
            var methodsRecyclerView: RecyclerView

            init {
                dateTextView = itemView.findViewById(R.id.date)
                totalCashTextView = itemView.findViewById(R.id.total_cash)
                totalCreditTextView = itemView.findViewById(R.id.total_credit)
                totalRedeemDepositTextView = itemView.findViewById(R.id.total_redeem_deposit)
                methodsRecyclerView = itemView.findViewById(R.id.methodsRecyclerView)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.payment_order_report_item, parent, false)
            return ViewHolder(itemView)
        }

        /**
         * Binds one day: the date, the three totals formatted in rupiah, and a nested list of that
         * day's payment methods.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val report = reports[position]
            holder.dateTextView.text = DateUtils.getSimpleDate(report.date)
            holder.totalCashTextView.text = "Rp. ${Utils.addThousandSeparator(report.totalCash)}"
            holder.totalCreditTextView.text = "Rp. ${Utils.addThousandSeparator(report.totalCredit)}"
            holder.totalRedeemDepositTextView.text = "Rp. ${Utils.addThousandSeparator(report.totalRedeemDeposit)}"
            // Each bind gives the inner list a new adapter over that report's methods, so a
            // recycled row never shows the previous day's breakdown.
            holder.methodsRecyclerView.adapter = MethodsRecyclerViewAdapter(report.methods)
            holder.methodsRecyclerView.layoutManager = LinearLayoutManager(this@PaymentOrderReportActivity)
            // Nested scrolling is off so that the inner list does not scroll on its own inside the
            // outer list.
            holder.methodsRecyclerView.isNestedScrollingEnabled = false
        }

        override fun getItemCount(): Int {
            return reports.size
        }

    }

    /**
     * Lists one day's payment methods; the list it is given is fixed when the adapter is created.
     */
    inner class MethodsRecyclerViewAdapter(val methods: List<Method>) : RecyclerView.Adapter<MethodsRecyclerViewAdapter.MethodsViewHolder>() {

        inner class MethodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var keyTextView: TextView
            var valueTextView: TextView

            init {
                keyTextView = itemView.findViewById(R.id.key)
                valueTextView = itemView.findViewById(R.id.value)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MethodsViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.methods_payment_item, parent, false)
            return MethodsViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MethodsViewHolder, position: Int) {
            val method = methods[position]
            holder.keyTextView.text = method.key
            // Amounts get the same "Rp. " prefix and thousand separators as the day totals.
            holder.valueTextView.text = "Rp. ${Utils.addThousandSeparator(method.value)}"
        }

        override fun getItemCount(): Int {
            return methods.size
        }

    }

    /**
     * One day's payment totals, parsed from a single entry of the server's "payments" array.
     */
    class Report(
        val totalCash: Double,
        val totalCredit: Double,
        val totalRedeemDeposit: Double,
        val date: Date,
        val methods: List<Method> = mutableListOf()
    )

    /**
     * One payment method's key and amount for a day, from the "key" and "value" fields of a
     * "methods" entry.
     */
    class Method(val key: String, val value: Double)
}
