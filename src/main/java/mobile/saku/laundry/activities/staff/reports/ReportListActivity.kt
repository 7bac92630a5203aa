/*
 * Shows a staff report of transaction counts and amounts per day over a chosen date range.
 * onCreate uses the employee's permissions to decide whether amount figures are shown, moves the
 * start back seven days, then fills the date labels and asks the server for data. The date pickers
 * only change startDate and endDate and refresh the labels; the server is queried again only when
 * the filter button is pressed. Each successful response rebuilds the reports list and installs a
 * new adapter, and tapping a row opens ReportDetailsActivity. isFullAccess is shared by the
 * summary views and every row's amount view.
 */
package mobile.saku.laundry.activities.staff.reports

import android.app.DatePickerDialog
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

class ReportListActivity : BaseActivity() {
    /**
     * Assigned only in onSuccess, and the adapter is created only after that assignment, so the
     * adapter never reads it before it is set.
     */
    private lateinit var reports: MutableList<Report>
    /**
     * Both calendars start at the moment the activity is created, so the default range ends at
     * that time rather than at the end of the day.
     */
    var startDate: Calendar = Calendar.getInstance()
    var endDate: Calendar = Calendar.getInstance()
    var isFullAccess = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_report_list)

        val preferences = Preferences(this)

        // The match ignores case and accepts any substring, so a permission string containing
        // "REPORT_WITHOUT_OMZET" also hides the amounts.
        isFullAccess = !preferences.getString("employeePermissions").contains("report_without_omzet", true)

        if (isFullAccess) {
            findViewById<TextView>(R.id.omzetLabel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.omzetTotalLayout).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.omzetLabel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.omzetTotalLayout).visibility = View.GONE
        }

        // Default range: the last seven days
        startDate.add(Calendar.DATE, -7)

        // Labels are filled before the request starts, so the range is visible while the loading
        // dialog is up.
        setupUI()
        syncData()
    }

    fun setupUI() {
        val startDateString = DateUtils.toDisplayString(startDate.time)
        findViewById<TextView>(R.id.startDateTextView).text = startDateString

        val endDateString = DateUtils.toDisplayString(endDate.time)
        findViewById<TextView>(R.id.endDateTextView).text = endDateString

        findViewById<TextView>(R.id.summaryDateTextView).text = "$startDateString - $endDateString"
    }

    fun backIconOnClick(view: View) { finish() }

    @Suppress("UNUSED_PARAMETER")
    fun filterButtonOnClick(view: View) {
        syncData()
    }

    @Suppress("UNUSED_PARAMETER")
    fun startDateOnClick(view: View) {

        val datePickerDialog = DatePickerDialog(
            this,
            object: DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                    // Calendar.set(year, month, day) keeps the old time fields, so hour, minute
                    // and second are cleared here to start the range at midnight. The picker's
                    // month is zero-based, as Calendar's is.
                    startDate.set(year, month, day)
                    startDate.set(Calendar.HOUR_OF_DAY, 0)
                    startDate.set(Calendar.MINUTE, 0)
                    startDate.set(Calendar.SECOND, 0)
                    // Picking a date does not fetch anything; the new range takes effect only on
                    // the next syncData.
                    setupUI()
                }
            },
            startDate.get(Calendar.YEAR),
            startDate.get(Calendar.MONTH),
            startDate.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.show()
    }

    @Suppress("UNUSED_PARAMETER")
    fun endDateOnClick(view: View) {

        val datePickerDialog = DatePickerDialog(
            this,
            object: DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                    endDate.set(year, month, day)
                    // Only the day changes here; the time of day is left to DateUtils.setEndOfDay
                    // so that the chosen end day is part of the range.
                    DateUtils.setEndOfDay(endDate)
                    setupUI()
                }
            },
            endDate.get(Calendar.YEAR),
            endDate.get(Calendar.MONTH),
            endDate.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.show()
    }

    fun syncData() {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val params = API.getJSONParams(this)
        // The report is scoped to the store saved in preferences for the logged-in employee.
        params.addProperty("id", Preferences(this).getInt("employeeStoreID"))
        params.addProperty("start_date", DateUtils.toISOString(startDate.time))
        params.addProperty("end_date", DateUtils.toISOString(endDate.time))

        val future = API.createGetRequest(this, "reports/list", params)
        // The dialog is dismissed first on every completion, success or error, before
        // handleIonResponse decides whether onSuccess runs.
        future!!.setCallback(object: FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                Utils.dismissDialog(loadingDialog)

                API.handleIonResponse(this@ReportListActivity, response, object: API.responseHandler {
                    override fun onSuccess(data: JsonObject) {
                        // A new list for each response, so pressing filter again replaces the rows
                        // instead of appending to them.
                        reports = mutableListOf()

                        for (element in data.getAsJsonArray("reports")) {
                            val jsonObject = element.asJsonObject
                            val created = DateUtils.fromDateString(jsonObject["created"].asString)!!
                            val transaction = jsonObject["transaction"].asInt
                            val amount = jsonObject["amount"].asDouble

                            val report = Report(created, transaction, amount)
                            reports.add(report)
                        }

                        // The totals are read from the server's own fields rather than summed from
                        // the rows.
                        findViewById<TextView>(R.id.totalTransactionTextView).text = data["total_trx"].asInt.toString()
                        findViewById<TextView>(R.id.totalAmountTextView).text =
                            "Rp. ${Utils.addThousandSeparator(data["total_omzet"].asDouble)}"

                        // A new adapter on every sync makes the RecyclerView show the new list; it
                        // reads reports from the activity.
                        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
                        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@ReportListActivity)
                        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
                    }
                })
            }
        })
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.report_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val report = reports[position]
            // Keeps the bound report on the holder so onClick knows which row was tapped.
            holder.report = report

            holder.createdTextView.text = DateUtils.getSimpleDate(report.created)
            holder.amountTextView.text = "Rp. ${Utils.addThousandSeparator(report.amount)}"
            holder.transactionTextView.text = report.transaction.toString()
        }

        override fun getItemCount(): Int {
            return reports.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var createdTextView: TextView = itemView.findViewById(R.id.created)
            var amountTextView: TextView = itemView.findViewById(R.id.amount)
            var transactionTextView: TextView = itemView.findViewById(R.id.transaction)
            var report: Report? = null

            init {
                itemView.setOnClickListener(this)

                // Rows follow the same permission as the summary, so amounts stay hidden per row
                // too.
                if (isFullAccess) {
                    amountTextView.visibility = View.VISIBLE
                } else {
                    amountTextView.visibility = View.GONE
                }
            }

            override fun onClick(view: View) {
                // Days with zero transactions have no details to open, so the tap is ignored.
                if (report!!.transaction == 0) return

                val intent = Intent(this@ReportListActivity, ReportDetailsActivity::class.java)
                // The date goes out as an ISO string, while the other extras are the row's
                // formatted texts, so the details screen shows exactly what the row showed; the
                // amount text is sent even when it is hidden.
                intent.putExtra("date", DateUtils.toISOString(report!!.created))
                intent.putExtra("created", createdTextView.text.toString())
                intent.putExtra("amount", amountTextView.text.toString())
                intent.putExtra("transaction", transactionTextView.text.toString())
                startActivity(intent)
            }
        }
    }

    /**
     * One row of the report: the day, its number of transactions and its total amount.
     */
    class Report(val created: Date, val transaction: Int, val amount: Double)
}
