/*
 * Shows a per-machine report for one store over a chosen date range. Two Calendar fields hold the
 * range. The date pickers change them, but setupUI only redraws the date labels. The server is
 * asked for data on creation and again each time the filter button calls syncData. syncData fills
 * the reports list, sorts it by name and installs a new RecyclerViewAdapter that reads that list.
 */
package mobile.saku.laundry.activities.staff.reports

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import java.util.Calendar
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils

class ReportMachineActivity : BaseActivity() {

    /**
     * Replaced by a new list on each successful response. It stays unassigned until the first one,
     * so only code that runs after onSuccess may read it.
     */
    private lateinit var reports: MutableList<Report>

    /**
     * Both fields start at the current moment. onCreate then moves startDate back seven days but
     * keeps its time of day.
     */
    var startDate: Calendar = Calendar.getInstance()
    var endDate : Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_machine)

        // Default range covers the last 7 days
        startDate.add(Calendar.DATE, -7)

        setupUI()
        syncData()
    }

    /**
     * Only the three date labels are redrawn here and nothing is fetched, so a changed range
     * reaches the report only after syncData runs.
     */
    fun setupUI() {
        val formatedStartDate = DateUtils.toDisplayString(startDate.time)
        findViewById<TextView>(R.id.startDateTextView).text = formatedStartDate

        val formatedEndDate = DateUtils.toDisplayString(endDate.time)
        findViewById<TextView>(R.id.endDateTextView).text = formatedEndDate

        findViewById<TextView>(R.id.summaryDateTextView).text =  "$formatedStartDate - $formatedEndDate"
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * Sends the request again with the range the pickers last set.
     */
    fun filterButtonOnClick(view: View) {
        syncData()
    }

    fun startDateOnClick(view: View) {
        // The dialog opens on the day that startDate currently holds.
        val datePickerDialog = DatePickerDialog(this, object: DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                // The picker's zero-based month follows the same convention as Calendar.set, so it
                // is passed through unchanged. Clearing the hour, minute and second then starts
                // the range at the beginning of the chosen day.
                startDate.set(year, month, dayOfMonth)
                startDate.set(Calendar.HOUR_OF_DAY, 0)
                startDate.set(Calendar.MINUTE, 0)
                startDate.set(Calendar.SECOND, 0)
                setupUI()
            }
        }, startDate[Calendar.YEAR], startDate[Calendar.MONTH], startDate[Calendar.DATE])

        datePickerDialog.show()
    }

    fun endDateOnClick(view: View) {
        val datePickerDialog = DatePickerDialog(this, object: DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                // The time of day is moved to the last moment of the chosen day, so the range
                // ends at the end of that day.
                endDate.set(year, month, dayOfMonth)
                DateUtils.setEndOfDay(endDate)
                setupUI()
            }
        }, endDate[Calendar.YEAR], endDate[Calendar.MONTH], endDate[Calendar.DATE])

        datePickerDialog.show()
    }

    fun syncData() {
        val dialog = LoadingDialog(this)
        dialog.show()

        val params = API.getJSONParams(this)
        // The store comes from the saved "employeeStoreID" preference. Both bounds are sent as ISO
        // strings of the Calendar instants.
        params.addProperty("id", Preferences(this).getInt("employeeStoreID"))
        params.addProperty("start_date", DateUtils.toISOString(startDate.time))
        params.addProperty("end_date", DateUtils.toISOString(endDate.time))

        // The "isIot" intent extra chooses the endpoint. When the extra is missing, the plain
        // machine report is requested.
        val url = if(intent.getBooleanExtra("isIot", false)) "reports/machine-iot" else "reports/machine"

        val request = API.createGetRequest(this, url, params)!!
        request.setCallback { _, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, result, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // Each sync builds a fresh list, so its rows replace the earlier ones instead
                    // of being added to them.
                    reports = mutableListOf()

                    for(item in response.getAsJsonArray("data")) {
                        val rowData = item.asJsonObject

                        val report = Report(name = rowData["name"].asString, type = rowData["type"].asString, quantity = rowData["quantity"].asInt)
                        reports.add(report)
                    }

                    // Rows are sorted by name in ascending string order, so "Dryer 2" comes before
                    // "Washer 1". sortBy is stable, so rows with equal names keep the server's
                    // order.
                    if(reports.size > 1) reports.sortBy { it.name }

                    // The total shown is the server's "total_quantity" field, not a sum of the
                    // rows.
                    findViewById<TextView>(R.id.totalCycleTextView).text = response["total_quantity"].asInt.toString()

                    // A new adapter is set after every successful sync. It reads the activity's
                    // reports list, so it shows the rows just built.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
                    findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@ReportMachineActivity)
                    findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
                }
            })
        }
    }

    /**
     * One report row holds a machine's name, its type and its quantity, as the server sends them.
     */
    class Report(val name: String, val type: String, val quantity: Int)
    
    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.report_machine_item, parent,false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Rows are shown in list order after sorting. A quantity of 12 is shown as "12".
            val report = reports[position]

            holder.nameTextView.text = report.name
            holder.typeTextView.text = report.type
            holder.quantityTextView.text = report.quantity.toString()
        }

        override fun getItemCount(): Int {
            return reports.size
        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            var nameTextView: TextView = view.findViewById(R.id.name)
            var typeTextView: TextView = view.findViewById(R.id.type)
            var quantityTextView: TextView = view.findViewById(R.id.quantity)
        }
    }
}
