/*
 * Shows one cost record, looked up by the "id" extra, and lets a staff member cancel it. onCreate
 * loads the record into cost, and setupUI fills every view from it. cancelOnClick posts the id to
 * the server, stores the returned record through Cost.fromJSON in a Realm transaction, and runs
 * setupUI again so the screen reflects the response.
 */
package mobile.saku.laundry.activities.staff.costs

import android.os.Bundle
import android.view.View
import com.google.gson.JsonObject
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_cost_details.*
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Cost
import mobile.saku.laundry.models.DateUtils

class CostDetailsActivity : BaseActivity() {

    lateinit var cost: Cost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cost_details)

        // A missing "id" extra falls back to 0, and the !! throws if Cost.get finds no record, so
        // the screen never opens without a cost.
        cost = Cost.get(intent.getIntExtra("id", 0))!!

        setupUI()
    }

    fun setupUI() {
        codeTextView.text = cost.code
        // With no dataType, only the outcome label gets costTypeDisplay appended; otherwise both
        // the income and outcome labels are followed by dataType.
        if (cost.dataType == null) {
            if (cost.type == Cost.Type.PEMASUKAN.ordinal)
                typeTextView.text = getResourcesString(this, R.string.cost_page_income)
            else
                typeTextView.text = "${getResourcesString(this, R.string.cost_page_outcome)} ${cost.costTypeDisplay}"
        } else {
            val typeLabel = if (cost.type == Cost.Type.PEMASUKAN.ordinal)
                getResourcesString(this, R.string.cost_page_income) else
                getResourcesString(this, R.string.cost_page_outcome)
            typeTextView.text = "$typeLabel ${cost.dataType}"
        }
        createdDateTextView.text = DateUtils.getSimpleDate(cost.createdDate!!)
        codeTextView.text = cost.code
        amountTextView.text = "Rp. ${Utils.addThousandSeparator(cost.amount)}"
        notesTextView.text = if (cost.notes.isNullOrEmpty()) "-" else cost.notes
        val statusStrings = arrayOf(getResourcesString(this, R.string.process), getResourcesString(this, R.string.cancel))
        // Status is read as 1-based: status 1 picks the "process" string and status 2 picks
        // "cancel".
        statusTextView.text = statusStrings[cost.status - 1]
        // The cancel button is shown only for records not already cancelled, and only when the
        // stored employeeType is 1.
        if (cost.status != Cost.Status.CANCEL.ordinal) {
            val pref = Preferences(this)
            if (pref.getInt("employeeType") == 1)
                cancelButton.visibility = View.VISIBLE
        }
    }

    fun cancelOnClick(view: View) {
        val params = API.getJSONParams(this)
        params.addProperty("id", cost.id)
        val dialog = LoadingDialog(this)
        dialog.show()
        API.createPostRequest(this, "costs/cancel/", params)!!.setCallback { _, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        // setupUI runs inside the same transaction, after the record is written,
                        // so it reads the updated values.
                        Cost.fromJSON(realm, response)
                        setupUI()
                    }
                }
            })
        }
    }

    fun backIconOnClick(view: View) {
        finish()
    }
}
