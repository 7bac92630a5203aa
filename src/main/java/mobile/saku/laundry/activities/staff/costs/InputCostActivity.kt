/*
 * Records a cost entry and posts it to the server, saving the returned record locally. onCreate
 * fills the type spinner and adds a thousand-separator watcher to the amount field. The cost
 * category comes back from a separate selection screen through onActivityResult, and the date
 * comes from a date picker. Both are kept in fields that stay null until chosen.
 * submitButtonOnClick checks the amount, category and date in that order, builds the request, then
 * on success writes a Cost to Realm, shows a toast, returns RESULT_OK and closes.
 */
package mobile.saku.laundry.activities.staff.costs

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm

import java.util.Calendar

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.CostTypeSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.NumberTextWatcherForThousand
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Cost
import mobile.saku.laundry.models.CostType
import mobile.saku.laundry.models.DateUtils

class InputCostActivity : BaseActivity()
{
    /**
     * Set only by onActivityResult; submitting is refused while it is null.
     */
    var costType: CostType? = null
    /**
     * Set only by the date picker callback; submitting is refused while it is null.
     */
    var createdDate: Calendar? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_cost)

        //typeSpinner
        val context: Context = this
        val adapter = ArrayAdapter(context, R.layout.simple_spinner, Cost.types)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.typeSpinner).setAdapter(adapter)

        //amountEditText
        val amountEditText = findViewById<EditText>(R.id.amountEditText)
        amountEditText.addTextChangedListener(NumberTextWatcherForThousand(amountEditText))
    }

    fun backIconOnClick(view: View)
    {
        finish()
    }

    fun dataTypeTextViewOnClick(view: View)
    {
        val intent = Intent(this, CostTypeSelectionActivity::class.java)
        // Spinner positions start at 0, so the first item is sent as type 1, the same value
        // submitted as "type".
        intent.putExtra("type", findViewById<Spinner>(R.id.typeSpinner).selectedItemPosition + 1)
        // onActivityResult does not check this request code, so any RESULT_OK coming back is
        // treated as a category choice.
        startActivityForResult(intent, 123)
    }

    fun createdDateTextViewOnClick(view: View)
    {
        val calendar = Calendar.getInstance()
        DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener
        {
            override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, day: Int)
            {
                // Reuses the Calendar created when the dialog opened, so it keeps that moment's
                // time of day and only the date fields change.
                createdDate = calendar
                createdDate!!.set(Calendar.YEAR, year)
                // DatePicker and Calendar both count months from 0, so the month passes through
                // unchanged.
                createdDate!!.set(Calendar.MONTH, month)
                createdDate!!.set(Calendar.DATE, day)

                findViewById<TextView>(R.id.createdDateTextView).text = DateUtils.toDisplayString(createdDate!!.time)
            }
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE]).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled selection leaves any earlier costType and label in place.
        if(resultCode == Activity.RESULT_OK)
        {
            // An extra named "id" that is missing falls back to 0 before the lookup.
            costType = CostType.get(data!!.getIntExtra("id", 0))
            findViewById<TextView>(R.id.dataTypeTextView).text = costType!!.name
        }


    }

    fun submitButtonOnClick(view: View)
    {
        //amountEditText
        val amount = findViewById<EditText>(R.id.amountEditText).text.toString()
        // Only an empty field is rejected here; the order of these checks decides which message
        // appears first.
        if(amount.length == 0)
        {
            Alert.dialog(this, getResourcesString(this, R.string.cost_page_required_amount_message))
            return
        }

        //data_type
        if(costType == null)
        {
            Alert.dialog(this, getResourcesString(this, R.string.cost_page_required_type_message))
            return
        }

        //created_date
        if(createdDate == null)
        {
            Alert.dialog(this, getResourcesString(this, R.string.cost_page_required_date_message))
            return
        }

        val context: Context = this
        val params = API.getJSONParams(context)
        params.addProperty("store", Preferences(context).getInt("employeeStoreID"))
        params.addProperty("type", findViewById<Spinner>(R.id.typeSpinner).selectedItemPosition + 1)
        params.addProperty("data_type", costType!!.id)
        // Removing dots strips the separators the watcher inserts, e.g. "1.500.000" becomes
        // "1500000" and then 1500000.0.
        params.addProperty("amount", amount.replace(".", "").toDouble())
        params.addProperty("notes", findViewById<EditText>(R.id.notesEditText).text.toString())
        // Sent in the ISO form from DateUtils, while the screen shows the display form.
        params.addProperty("created_date", DateUtils.toISOString(createdDate!!.time))

        val loading = LoadingDialog(context)
        loading.show()
        val activity: Activity = this
        val request = API.createPostRequest(context, "costs/add-v2/", params)
        request!!.setCallback(object : FutureCallback<Response<JsonObject?>?>
        {
            override fun onCompleted(e: Exception?, response: Response<JsonObject?>?)
            {
                // Dismissed before the response is handled, so the loading dialog closes whatever
                // the outcome.
                loading.dismiss()
                API.handleIonResponse(context, response, object : API.responseHandler
                {
                    override fun onSuccess(response: JsonObject)
                    {
                        val realmInstance = Realm.getDefaultInstance()
                        // Cost.fromJSON runs inside a transaction so the Realm writes it makes are
                        // committed together.
                        realmInstance.executeTransaction { Cost.fromJSON(realmInstance, response) }

                        Toast.makeText(activity, getResourcesString(activity, R.string.cost_page_adding_success_message), Toast.LENGTH_LONG).show()
                        // RESULT_OK tells the screen that started this one that a cost was added.
                        activity.setResult(RESULT_OK)
                        activity.finish()
                    }
                })
            }
        })
    }
}
