/*
 * Shows staff a per-day report of machine transactions between two dates, with transaction counts
 * and, for employees allowed to see turnover, amounts and a turnover total. onCreate reads the
 * permissions, shows or hides the turnover views, sets a default range of the last seven days, and
 * fetches the report. The date pickers only change the shown range, and the data is fetched again
 * only when the filter button calls syncData. Each successful fetch replaces the shared reports
 * list and installs a new adapter whose rows open a details screen for that day.
 */
package mobile.saku.laundry.activities.staff.reports

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout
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

class ReportMachineTransactionActivity : BaseActivity() {

    /**
     * Shifted back seven days in onCreate, so it keeps the current time of day until a date is
     * picked.
     */
    var startDate: Calendar = Calendar.getInstance()
    var endDate: Calendar = Calendar.getInstance()
    /**
     * Assigned only inside the success handler of syncData, and the adapter that reads it is
     * created right after, so rows never read it before it is set.
     */
    private lateinit var reports: MutableList<Report>
    /**
     * Fixed once in onCreate; it decides whether the turnover label, the total and each row's
     * amount are visible.
     */
    var isFullAccess = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_machine_transaction)
        // The match ignores case, so a permissions string holding "REPORT_WITHOUT_OMZET" also
        // removes full access.
        isFullAccess =   !Preferences(this).getString("employeePermissions").contains("report_without_omzet", true);
        if(isFullAccess){
            findViewById<TextView>(R.id.omzetLabel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.omzetTotalLayout).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.omzetLabel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.omzetTotalLayout).visibility = View.GONE
        }
        // For example, opened on the 10th at 14:00, the range runs from the 3rd at 14:00 to the
        // 10th at 14:00.
        startDate.add(Calendar.DATE, -7)
        setupUI()
        syncData()
    }

    /**
     * Refreshes only the date labels and never fetches data.
     */
    fun setupUI() {
        val startDateString = DateUtils.toDisplayString(startDate.time)
        findViewById<TextView>(R.id.startDateTextView).text = startDateString
        val endDateString = DateUtils.toDisplayString(endDate.time)
        findViewById<TextView>(R.id.endDateTextView).text = endDateString

        findViewById<TextView>(R.id.summaryDateTextView).text = "$startDateString - $endDateString"
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun filterButtonOnClick(view: View) {
        syncData()
    }

    fun startDateOnClick(view: View) {
        val datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                // set(year, month, day) leaves the hour, minute and second fields as they were,
                // hence the resets below; the month arrives zero-based, as Calendar expects.
                startDate.set(year, month, day)
                // The picked start day begins at midnight, so the whole day is included. The end
                // picker moves the end date to the end of its picked day.
                startDate.set(Calendar.HOUR_OF_DAY, 0)
                startDate.set(Calendar.MINUTE, 0)
                startDate.set(Calendar.SECOND, 0)

                // The new start only shows in the labels; the report stays as it was until the
                // filter button is pressed.
                setupUI()
            }
        }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.show()
    }

    fun endDateOnClick(view: View) {
        val datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                // The picked end day runs to its last moment, so the whole day is included.
                endDate.set(year, month, day)
                DateUtils.setEndOfDay(endDate)
                setupUI()
            }
        }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.show()
    }

    /**
     * Sends the store id and both dates to the machine-transaction report endpoint, then rebuilds
     * the list and totals from the reply.
     */
    fun syncData() {
        val context: Context = this
        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()
        val params = API.getJSONParams(context)
        // The store comes from the logged-in employee's saved preferences, not from anything on
        // this screen.
        params.addProperty("id", Preferences(context).getInt("employeeStoreID"))
        params.addProperty("start_date", DateUtils.toISOString(startDate.time))
        params.addProperty("end_date", DateUtils.toISOString(endDate.time))
        val future = API.createGetRequest(context, "reports/machine-transaction", params)
        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                // The loading dialog is closed before the response is handled, whether the request
                // succeeded or failed.
                Utils.dismissDialog(loadingDialog)

                API.handleIonResponse(context, response, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // A fresh list each time, so rows from an earlier range never mix with the
                        // new ones.
                        reports = mutableListOf()
                        for (reportElement in response.getAsJsonArray("reports")) {
                            val reportJson = reportElement.asJsonObject
                            // Each report element must carry "created", "transaction" and
                            // "amount"; the parsed date is later sent on to the details screen.
                            val created = DateUtils.fromDateString(reportJson.get("created").asString)!!
                            val transaction = reportJson.get("transaction").asInt
                            val amount = reportJson.get("amount").asDouble
                            val report = Report(created, transaction, amount)
                            reports.add(report)
                        }

                        findViewById<TextView>(R.id.totalTransactionTextView).text = response.get("total_trx").asInt.toString()
                        // The total turnover is filled in even when its layout is hidden for
                        // employees without full access.
                        findViewById<TextView>(R.id.totalAmountTextView).text = "Rp. " + Utils.addThousandSeparator(response.get("total_omzet").asDouble)

                        // A new adapter is set on every successful sync, so the list redraws from
                        // the newly filled reports.
                        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter();
                        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
                        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
                    }
                })
            }
        })
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.report_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Rows read the activity's reports list directly by position.
            val report = reports[position]
            // Kept on the holder so onClick knows which day this row stands for.
            holder.report = report
            holder.createdTextView.text = DateUtils.getSimpleDate(report.created)
            holder.amountTextView.text = "Rp. " + Utils.addThousandSeparator(report.amount)
            holder.transactionTextView.text = report.transaction.toString()
        }

        override fun getItemCount(): Int {
            return reports.size
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
            var createdTextView: TextView = v.findViewById(R.id.created)
            var amountTextView: TextView = v.findViewById(R.id.amount)
            var transactionTextView: TextView = v.findViewById(R.id.transaction)

            lateinit var report: Report

            init {
                v.setOnClickListener(this)
                // Set once when the holder is created; this is safe to do only because
                // isFullAccess does not change after onCreate.
                if (isFullAccess) {
                    amountTextView.visibility = View.VISIBLE
                } else {
                    amountTextView.visibility = View.GONE
                }
            }

            override fun onClick(v: View) {
                // A day with zero transactions has nothing to detail, so the click is ignored.
                if (report.transaction == 0) {
                    return
                }

                val intent = Intent(this@ReportMachineTransactionActivity, ReportMachineTransactionDetailsActivity::class.java)
                // The date goes as an ISO string for the details request, while the other extras
                // carry the row's shown text, so the details screen repeats exactly what the row
                // showed, including the amount text even when it is hidden.
                intent.putExtra("date", DateUtils.toISOString(report.created))
                intent.putExtra("created", createdTextView.text.toString())
                intent.putExtra("amount", amountTextView.text.toString())
                intent.putExtra("transaction", transactionTextView.text.toString())
                startActivity(intent)
            }
        }
    }

    /**
     * One report row: the day, its transaction count and its amount.
     */
    class Report(val created: Date, val transaction: Int, val amount: Double)
}
