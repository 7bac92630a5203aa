/*
 * Lets the user pick a date range and, optionally, a workshop with a direction relative to the
 * employee's store, then hands these back to the caller as the activity result. onCreate seeds the
 * state from intent extras; where none are given, the range is the 30 days ending at midnight. The
 * from and to handlers open WorkshopSelectionActivity with the FROM or TO request code, and
 * onActivityResult turns that code into the origin flag before refreshing the labels. startDate,
 * endDate, workshop and origin are shared by the date pickers and the selection result, and
 * submitButtonOnClick reads them once to build the result.
 */
package mobile.saku.laundry.activities.workshops

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.staff.WorkshopSelectionActivity
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Store
import mobile.saku.laundry.models.Workshop

class FilterWorkshopActivity : AppCompatActivity() {

    /**
     * Request codes for WorkshopSelectionActivity; onActivityResult checks only for FROM, so any
     * other code with an OK result is treated as TO.
     */
    companion object {
        val FROM = 123
        val TO = 456
    }

    // 1: store, 2: workshop
    var origin = 0
    /**
     * Both dates are changed in place by the date picker listeners and are sent at submit as epoch
     * milliseconds.
     */
    var startDate: Calendar = Calendar.getInstance()
    var endDate: Calendar = Calendar.getInstance()

    /**
     * Stays null until it is set from the workshopID extra or from a selection result; submit adds
     * the workshop and origin extras only when it is non-null.
     */
    var workshop: Workshop? = null

    lateinit var storeName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_workshop)

        val storeId = Preferences(this).getInt("employeeStoreID")
        // The store and its name are asserted non-null, so the activity throws if the saved
        // employee store id has no matching store.
        val store = Store.get(storeId)!!

        storeName = store.name!!

        if (intent.getBooleanExtra("forWorkshop", false)) {
            // disable workshop selection
            val layout = this.findViewById<LinearLayout>(R.id.workshopLayout)
            layout.visibility = View.GONE
        }

        val endDateLong = intent.getDoubleExtra("endDate", 0.0)
        // An extra of zero counts as absent, and the end date then falls back to
        // DateUtils.getMidnightTime().
        if (endDateLong == 0.0) endDate.time = DateUtils.getMidnightTime().time else endDate.timeInMillis = endDateLong.toLong()

        this.findViewById<TextView>(R.id.endDateTextView).text = DateUtils.toDisplayString(endDate.time)

        val startDateLong = intent.getDoubleExtra("startDate", 0.0)

        // The default start is 30 days before that midnight; for example, a midnight of 31 March
        // 00:00 gives 1 March 00:00.
        if (startDateLong == 0.0) {
            val midnightTime = DateUtils.getMidnightTime()
            midnightTime.add(Calendar.DAY_OF_MONTH, -30)
            startDate = midnightTime
        }
        else startDate.timeInMillis = startDateLong.toLong()

        this.findViewById<TextView>(R.id.startDateTextView).text = DateUtils.toDisplayString(startDate.time)

        val workshopId = intent.getIntExtra("workshopID", 0)

        if (workshopId != 0) {
            workshop = Workshop.get(workshopId)!!
            // When the caller passes a workshop but no direction, origin defaults to 1, meaning
            // store to workshop.
            origin = intent.getIntExtra("origin", 1)
            setupWorkshopSelected()
        }
    }

    /**
     * Needs workshop to be set, because its name is dereferenced with !!; the method only fills
     * the two labels in the order that origin gives.
     */
    fun setupWorkshopSelected() {
        if (origin == 1) {
            // from store to workshop
            this.findViewById<TextView>(R.id.fromTextView).text = storeName
            this.findViewById<TextView>(R.id.toTextView).text = workshop!!.name
        }
        else {
            // from workshop to store
            this.findViewById<TextView>(R.id.toTextView).text = storeName
            this.findViewById<TextView>(R.id.fromTextView).text = workshop!!.name
        }
    }

    fun fromOnClick(view: View) {
        val intent = Intent(this, WorkshopSelectionActivity::class.java)
        startActivityForResult(intent, FROM)
    }

    fun toOnClick(view: View) {
        val intent = Intent(this, WorkshopSelectionActivity::class.java)
        startActivityForResult(intent, TO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != RESULT_OK) return

        // WorkshopSelectionActivity returns the pick as "id".
        workshop = Workshop.get(data!!.getIntExtra("id", 0))
        // A pick on the FROM side makes the workshop the source, so origin becomes 2; a pick on
        // the TO side makes the store the source, so origin becomes 1.
        origin = if (requestCode == FROM) 2 else 1
        setupWorkshopSelected()
    }

    fun startDateOnClick(view: View) {
        val datePickerDialog = DatePickerDialog(
            this,
            object: DatePickerDialog.OnDateSetListener {
                // DatePicker months are zero-based, like Calendar.MONTH, so the picked values are
                // copied straight across.
                override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {

                    startDate.set(Calendar.YEAR, year)
                    startDate.set(Calendar.MONTH, month)
                    startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    // Hour, minute and second are cleared so the range starts at the beginning of
                    // the chosen day.
                    startDate.set(Calendar.HOUR_OF_DAY, 0)
                    startDate.set(Calendar.MINUTE, 0)
                    startDate.set(Calendar.SECOND, 0)

                    this@FilterWorkshopActivity.findViewById<TextView>(R.id.startDateTextView).text = DateUtils.toDisplayString(startDate.time)
                }
            },
            startDate.get(Calendar.YEAR),
            startDate.get(Calendar.MONTH),
            startDate.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    fun endDateOnClick(view: View) {
        val datePickerDialog = DatePickerDialog(
            this,
            object: DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {

                    // Only the date fields change here, so the end date keeps whatever time of day
                    // it already had.
                    endDate.set(Calendar.YEAR, year)
                    endDate.set(Calendar.MONTH, month)
                    endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                    this@FilterWorkshopActivity.findViewById<TextView>(R.id.endDateTextView).text = DateUtils.toDisplayString(endDate.time)
                }
            },
            endDate.get(Calendar.YEAR),
            endDate.get(Calendar.MONTH),
            endDate.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun submitButtonOnClick(view: View) {
        val intent = Intent()
        // Date.time is the epoch time in milliseconds and is put into the intent as a Long extra.
        intent.putExtra("startDate", startDate.time.time)
        intent.putExtra("endDate", endDate.time.time)

        if (workshop != null) {
            intent.putExtra("workshop", workshop!!.id)
            intent.putExtra("origin", origin)
        }

        setResult(RESULT_OK, intent)
        finish()
    }
}
