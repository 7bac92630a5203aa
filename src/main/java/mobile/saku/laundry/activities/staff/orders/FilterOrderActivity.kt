/*
 * Edits a set of order filters and hands them back to the caller in a RESULT_OK intent. The
 * filters are trip type, paid status, order status, payment method, service tag and date range.
 * Starting values come from intent extras, and the result uses the same extra keys. Spinners are
 * exchanged by position, not by text, so the order of each string array defines what each index
 * means to the caller, and index 0 is always the "all" option. The date range lives in two
 * Calendar fields that date pickers edit. The service tag id comes back from
 * ServiceTagSelectionActivity through onActivityResult.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import java.util.Calendar

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.ServiceTagSelectionActivity
import mobile.saku.laundry.core.App
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.ServiceTag

class FilterOrderActivity : BaseActivity() {

    /**
     * 0 means no service tag filter. Any positive value is an id looked up with ServiceTag.get.
     */
    var serviceTagId: Int = 0

    /**
     * Both calendars start at the current time. onCreate replaces their values before they are
     * shown.
     */
    var startDate = Calendar.getInstance()
    var endDate = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_order)

        // Positions, not labels, are returned, so inserting or reordering entries shifts the
        // meaning of every later index for the caller.
        val typeStrings = arrayOf(
                getResourcesString(R.string.order_filter_all_type_options),
                getResourcesString(R.string.order_filter_type_with_pickup),
                getResourcesString(R.string.order_filter_type_without_pickup)
        )

        val paidStrings = arrayOf(
                getResourcesString(R.string.order_filter_all_paid_status_options),
                getResourcesString(R.string.order_filter_status_paid),
                getResourcesString(R.string.order_filter_status_unpaid)
        )

        val statusStrings = arrayOf(
                getResourcesString(R.string.order_filter_all_status_options),
                getResourcesString(R.string.order_filter_status_pending),
                getResourcesString(R.string.order_filter_status_waiting_from_store),
                getResourcesString(R.string.order_filter_status_driver_ontheway),
                getResourcesString(R.string.order_filter_status_pickup_by_driver),
                getResourcesString(R.string.order_filter_status_inprogress),
                getResourcesString(R.string.order_filter_status_wash),
                getResourcesString(R.string.order_filter_status_dry),
                getResourcesString(R.string.order_filter_status_iron),
                getResourcesString(R.string.order_filter_status_ready_to_deliver),
                getResourcesString(R.string.order_filter_status_on_deliver),
                getResourcesString(R.string.order_filter_status_deliver_success),
                getResourcesString(R.string.order_filter_status_completed),
                getResourcesString(R.string.order_filter_status_cancel),
                getResourcesString(R.string.order_filter_status_complaint)
        )

        val typeAdapter = ArrayAdapter(this, R.layout.simple_spinner, typeStrings)
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val typeSpinner = findViewById<Spinner>(R.id.typeSpinner)
        typeSpinner.adapter = typeAdapter


        val paymentMethodFilters = arrayOf(
                getResourcesString(R.string.order_filter_all_payment_method_options)
        )

        // The payment methods sit one place behind the "all" entry. For example, with
        // App.paymentMethods of two items, position 0 is "all", position 1 is the first method and
        // position 2 is the second.
        val paymentMethodStrings = paymentMethodFilters
                .plus(App.paymentMethods)

        val paymentMethodAdapter = ArrayAdapter(this, R.layout.simple_spinner, paymentMethodStrings)
        paymentMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val paymentMethodSpinner = findViewById<Spinner>(R.id.paymentMethodSpinner)
        paymentMethodSpinner.adapter = paymentMethodAdapter


        val paidAdapter = ArrayAdapter(this, R.layout.simple_spinner, paidStrings)
        paidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val paidSpinner = findViewById<Spinner>(R.id.paidSpinner)
        paidSpinner.adapter = paidAdapter


        val statusAdapter = ArrayAdapter(this, R.layout.simple_spinner, statusStrings)
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val statusSpinner = findViewById<Spinner>(R.id.statusSpinner)
        statusSpinner.adapter = statusAdapter

        // A missing extra selects position 0, the "all" option of each spinner.
        findViewById<Spinner>(R.id.typeSpinner).setSelection(intent.getIntExtra("type", 0))
        findViewById<Spinner>(R.id.statusSpinner).setSelection(intent.getIntExtra("status", 0))
        findViewById<Spinner>(R.id.paymentMethodSpinner).setSelection(intent.getIntExtra("paymentMethod", 0))
        findViewById<Spinner>(R.id.paidSpinner).setSelection(intent.getIntExtra("paid", 0))

        if (intent.getStringExtra("referrer") == "customer") {
            findViewById<TextView>(R.id.labelStaff).visibility = View.GONE
        }

        // if no endDate was given, then use today's
        val endDateDouble = intent.getDoubleExtra("endDate", 0.0)
        // 0.0 stands for "no extra given", since it is the default of getDoubleExtra.
        if (endDateDouble == 0.0) {
            endDate.time = DateUtils.getMidnightTime().time
        } else {
            // The fractional part of the double is dropped when converting to milliseconds.
            endDate.timeInMillis = endDateDouble.toLong()
        }
        findViewById<TextView>(R.id.endDateTextView).text = DateUtils.toDisplayString(endDate.time)

        // if no startDate was given, then use today's date minus 30 days
        var startDateDouble = intent.getDoubleExtra("startDate", 0.0)
        if (startDateDouble == 0.0) {
            // startDate is replaced by this calendar object rather than copied into. For example,
            // if it holds midnight on the 31st of a month, the start becomes midnight on the 1st.
            var date = DateUtils.getMidnightTime()
            date.add(Calendar.DATE, -30)
            startDate = date
        } else {
            startDate.timeInMillis = startDateDouble.toLong()
        }
        findViewById<TextView>(R.id.startDateTextView).text = DateUtils.toDisplayString(startDate.time)

        // when only filtering by date, hide all spinners
        if (intent.getBooleanExtra("filterDate", false)) {
            // Hidden spinners keep the positions restored from the extras, and submitButtonOnClick
            // still returns them.
            findViewById<LinearLayout>(R.id.spinnerLayout).visibility = View.GONE
        }


        findViewById<TextView>(R.id.serviceTagTextView).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@FilterOrderActivity, ServiceTagSelectionActivity::class.java)
                // onActivityResult does not check request code 111, so any RESULT_OK result is
                // read as a service tag choice.
                startActivityForResult(intent, 111)
            }
        })
        // Read here so that serviceTagSetupUI can show the tag that was passed in.
        serviceTagId = intent.getIntExtra("serviceTagId", 0)
        serviceTagSetupUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // A result without an "id" extra yields 0, which clears the tag filter. data!! throws
            // if RESULT_OK came with no intent.
            serviceTagId = data!!.getIntExtra("id", 0)
            serviceTagSetupUI()
        }
    }

    private fun serviceTagSetupUI() {
        // A positive id shows the tag's name and the clear icon. If ServiceTag.get returns null,
        // the !! throws. Otherwise the default label is shown and the icon is hidden.
        if (serviceTagId > 0) {
            val serviceTag = ServiceTag.get(serviceTagId)

            findViewById<TextView>(R.id.serviceTagTextView).text = serviceTag!!.name
            findViewById<ImageView>(R.id.clearServiceTagIcon).visibility = View.VISIBLE

        } else {
            findViewById<TextView>(R.id.serviceTagTextView).text = "All Service Tag"
            findViewById<ImageView>(R.id.clearServiceTagIcon).visibility = View.GONE
        }
    }

    fun clearServiceTagOnClick(view: View) {
        serviceTagId = 0
        serviceTagSetupUI()
    }

    /**
     * The picker opens on the current start date, with the zero-based Calendar month passed
     * straight through.
     */
    fun startDateOnClick(view: View) {
        DatePickerDialog(this,
                object: DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
                        // Hour, minute and second are zeroed so the range starts at the beginning
                        // of the chosen day.
                        startDate.set(year, month, day)
                        startDate.set(Calendar.HOUR_OF_DAY, 0)
                        startDate.set(Calendar.MINUTE, 0)
                        startDate.set(Calendar.SECOND, 0)
                        findViewById<TextView>(R.id.startDateTextView).text = DateUtils.toDisplayString(startDate.time)
                    }
                },
                startDate.get(Calendar.YEAR),
                startDate.get(Calendar.MONTH),
                startDate.get(Calendar.DAY_OF_MONTH))
                .show()
    }

    fun endDateOnClick(view: View) {
        DatePickerDialog(this,
                object: DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
                        // Only year, month and day change here. The time of day stays from the
                        // earlier value, for example the time from DateUtils.getMidnightTime when
                        // no end date was passed.
                        endDate.set(year, month, day)
                        findViewById<TextView>(R.id.endDateTextView).text = DateUtils.toDisplayString(endDate.time)
                    }
                },
                endDate.get(Calendar.YEAR),
                endDate.get(Calendar.MONTH),
                endDate.get(Calendar.DAY_OF_MONTH))
                .show()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * All four spinner positions are returned, together with both dates as epoch milliseconds and
     * the service tag id (0 when cleared).
     */
    fun submitButtonOnClick(view: View) {
        val intent = Intent()
        intent.putExtra("type", findViewById<Spinner>(R.id.typeSpinner).selectedItemPosition)
        intent.putExtra("paid", findViewById<Spinner>(R.id.paidSpinner).selectedItemPosition)
        intent.putExtra("status", findViewById<Spinner>(R.id.statusSpinner).selectedItemPosition)
        intent.putExtra("paymentMethod", findViewById<Spinner>(R.id.paymentMethodSpinner).selectedItemPosition)
        // startDate.time.time is the epoch millisecond value of the Calendar.
        intent.putExtra("startDate", startDate.time.time)
        intent.putExtra("endDate", endDate.time.time)
        intent.putExtra("serviceTagId", serviceTagId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
