/*
 * Lets a staff member mark an order as finished by posting the order id from the launching intent,
 * plus an employee id, to "orders/set-finish/". The employee comes from the saved "employeeID"
 * preference, or, when "employeeChooseWorker" is set, from EmployeeSelectionActivity via
 * onActivityResult. Either way it lands in createdByID and its name is shown. On success the
 * returned JSON is stored through Order.fromJSON, a message appears, RESULT_OK is set and the
 * screen closes.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.EmployeeSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.BaseEmployee
import mobile.saku.laundry.models.Order

class SetFinishOrderActivity : BaseActivity() {

    /**
     * Sent as "finish_by". It stays 0 until onCreate reads the preference or a selection returns,
     * so submitting before a worker is picked sends 0.
     */
    var createdByID = 0

    /**
     * Assigned in onCreate; createdByOnClick reads it, which works because click handlers only run
     * after onCreate.
     */
    lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_finish_order)

        preferences = Preferences(this)

        // With the flag off, the logged-in employee is used without prompting. With it on, the
        // label keeps its layout text until a selection arrives.
        if (! preferences.getBoolean("employeeChooseWorker")) {
            createdByID = preferences.getInt("employeeID")

            val createdBy: TextView = this.findViewById(R.id.createdByTextView)
            // The !! throws if no BaseEmployee matches the stored id.
            createdBy.text = BaseEmployee.get(createdByID)!!.name
        }
    }

    fun submitButtonOnClick(view: View) {
        val params = API.getJSONParams(this)
        // A missing "id" extra sends order 0.
        params.addProperty("order", intent.getIntExtra("id", 0))
        params.addProperty("finish_by", createdByID)

        val loadingDialog = LoadingDialog(this)
        // Dismissed at the start of the callback, before the response is handled, whatever the
        // outcome.
        loadingDialog.show()

        val request = API.createPostRequest(this, "orders/set-finish/", params)
        // The !! throws if createPostRequest returns null.
        request!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                loadingDialog.dismiss()

                API.handleIonResponse(
                        this@SetFinishOrderActivity,
                        result,
                        object : API.responseHandler {
                            override fun onSuccess(json: JsonObject) {
                                val realm = Realm.getDefaultInstance()
                                realm.executeTransaction(object : Realm.Transaction {
                                    override fun execute(transactionRealm: Realm?) {
                                        // Writes the order JSON returned by the server into Realm.
                                        Order.fromJSON(realm, json)

                                        Toast.makeText(
                                                this@SetFinishOrderActivity,
                                                getResourcesString(
                                                        this@SetFinishOrderActivity,
                                                        R.string.finish_order_success_message
                                                ),
                                                Toast.LENGTH_LONG
                                        ).show()

                                        // Tells a caller that started this screen for a result
                                        // that the order changed.
                                        setResult(Activity.RESULT_OK)

                                        finish()
                                    }
                                })
                            }
                        }
                )
            }
        })
    }

    fun createdByOnClick(view: View) {
        // Tapping the label does nothing unless choosing a worker is enabled.
        if (preferences.getBoolean("employeeChooseWorker")) {
            val intent = Intent(this, EmployeeSelectionActivity::class.java)
            // Request code 1 is never checked in onActivityResult, so any RESULT_OK result is read
            // as an employee selection.
            startActivityForResult(intent, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // Takes the picked employee's id from the "id" extra, defaulting to 0.
            createdByID = data!!.getIntExtra("id", 0)

            val createdBy: TextView = this.findViewById(R.id.createdByTextView)
            createdBy.text = BaseEmployee.get(createdByID)!!.name
        }
    }
}
