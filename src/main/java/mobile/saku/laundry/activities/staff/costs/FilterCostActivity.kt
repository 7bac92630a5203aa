/*
 * Lets the user pick a cost type, a data type and a date range, then hands the choice back to the
 * calling screen as an activity result. onCreate fills the spinner and restores any earlier filter
 * from the intent extras, falling back to the last 30 days ending at today's midnight. The date
 * handlers edit startDate and endDate in place. dataTypeTextViewOnClick opens the type selector,
 * whose answer arrives in onActivityResult, and submitButtonOnClick packs the current state into
 * the result and closes.
 */
package mobile.saku.laundry.activities.staff.costs

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import kotlinx.android.synthetic.main.activity_filter_cost.*
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.CostTypeSelectionActivity
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Cost
import mobile.saku.laundry.models.CostType
import mobile.saku.laundry.models.DateUtils
import java.util.Calendar

class FilterCostActivity : BaseActivity() {

    var startDate: Calendar = Calendar.getInstance()
    var endDate: Calendar = Calendar.getInstance()
    /**
     * Row 0 is the "all" entry and the remaining rows follow Cost.types, so a spinner position of
     * 0 means no type filter.
     */
    val types = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_cost)

        types.add(getResourcesString(this, R.string.cost_page_all_status))
        types.addAll(Cost.types)
        val adapter = ArrayAdapter(this, R.layout.simple_spinner, types)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        typeSpinner.adapter = adapter

        dataTypeTextView.text = intent.getStringExtra("costType")
        // A missing "type" extra defaults to 0, which selects the "all" row.
        typeSpinner.setSelection(intent.getIntExtra("type", 0))

        // A value of 0.0 means no end date was passed, so today's midnight is used instead.
        var endDateInMili = intent.getDoubleExtra("endDate", 0.0)
        if (endDateInMili == 0.0)
            endDate.time = DateUtils.getMidnightTime().time
        else
            endDate.timeInMillis = endDateInMili.toLong()
        endDateTextView.text = DateUtils.toDisplayString(endDate.time)

        var startDateInMili = intent.getDoubleExtra("startDate", 0.0)
        if (startDateInMili == 0.0) {
            // The default start is 30 days before today's midnight; if today is the 31st, the
            // range begins at midnight on the 1st of the same month.
            val startMonth30DaysBefore = DateUtils.getMidnightTime()
            startMonth30DaysBefore.add(Calendar.DAY_OF_MONTH, -30)
            startDate = startMonth30DaysBefore
        }
        else
            startDate.timeInMillis = startDateInMili.toLong()
        startDateTextView.text = DateUtils.toDisplayString(startDate.time)

        // When only dates are being filtered, the type spinner is hidden, though its position is
        // still returned on submit.
        if (intent.getBooleanExtra("filterDate", false)) {
            spinnerLayout.visibility = View.GONE
        }
    }

    fun startDateOnClick(view: View) {
        DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            startDate.set(year, month, dayOfMonth)
            // The start keeps only the chosen date, with hour, minute and second cleared to 0.
            startDate.set(Calendar.HOUR_OF_DAY, 0)
            startDate.set(Calendar.MINUTE, 0)
            startDate.set(Calendar.SECOND, 0)
            startDateTextView.text = DateUtils.toDisplayString(startDate.time)
        }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH)).show()
    }

    fun endDateOnClick(view: View) {
        DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            endDate.set(year, month, dayOfMonth)
            endDateTextView.text = DateUtils.toDisplayString(endDate.time)
        }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH)).show()
    }

    fun dataTypeTextViewOnClick(view: View) {
        val intent = Intent(this, CostTypeSelectionActivity::class.java)
        // The spinner's first row is the "all" entry, so the position is the Cost type numbering
        // the selector expects.
        intent.putExtra("type", typeSpinner.selectedItemPosition)
        startActivityForResult(intent, 123)
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun submitButtonOnClick(view: View) {
        val intent = Intent()
        intent.putExtra("type", typeSpinner.selectedItemPosition)
        intent.putExtra("costType", dataTypeTextView.text.toString())
        // Both dates are returned as epoch milliseconds taken from the Calendar's Date.
        intent.putExtra("startDate", startDate.time.time)
        intent.putExtra("endDate", endDate.time.time)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result is treated as a type selection: its "id" extra is looked up with
        // CostType.get and the name is shown, and the !! throws if no such type exists.
        if (resultCode == Activity.RESULT_OK) {
            val type = CostType.get(data!!.getIntExtra("id", 0))
            dataTypeTextView.text = type!!.name
        }
    }
}
