/*
 * Records an ironing step for one item by posting the item id from the launching intent, an
 * employee id and free-text notes to "items/set-start-iron/". The employee comes from the saved
 * "employeeID" preference, or, when "employeeChooseWorker" is set, is picked in
 * EmployeeSelectionActivity and returned through onActivityResult. Both paths store it in
 * createdByID and show the name. On success the returned JSON goes through Item.fromJSON into
 * Realm, a message is shown, RESULT_OK is set and the screen closes.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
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
import mobile.saku.laundry.models.Item

class SetIronOrderActivity : BaseActivity() {

    /**
     * Sent as "ironed_by". It stays 0 until onCreate or a returned selection sets it, so
     * submitting before a worker is picked sends 0.
     */
    var createdByID = 0

    /**
     * Set in onCreate and read by createdByOnClick, which can only run after it.
     */
    lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_iron_order)

        preferences = Preferences(this)

        // With the flag off, the current employee is filled in and cannot be changed, since
        // createdByOnClick ignores taps.
        if (! preferences.getBoolean("employeeChooseWorker")) {
            createdByID = preferences.getInt("employeeID")

            val createdBy: TextView = this.findViewById(R.id.createdByTextView)
            // The !! throws if the stored id has no BaseEmployee.
            createdBy.text = BaseEmployee.get(createdByID)!!.name
        }
    }

    fun submitButtonOnClick(view: View) {
        val params = API.getJSONParams(this)
        // Keyed "item", not "order". A missing extra sends 0.
        params.addProperty("item", intent.getIntExtra("id", 0))
        params.addProperty("ironed_by", createdByID)

        val notes : EditText = this.findViewById(R.id.notesEditText)
        // Read at submit time, so an empty field sends an empty string.
        params.addProperty("notes", notes.text.toString())

        val loadingDialog = LoadingDialog(this)
        // Closed at the start of the callback, before success or failure is handled.
        loadingDialog.show()

        val request = API.createPostRequest(this, "items/set-start-iron/", params)
        // The !! throws if createPostRequest returns null.
        request!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                loadingDialog.dismiss()

                API.handleIonResponse(
                        this@SetIronOrderActivity,
                        result,
                        object : API.responseHandler {
                            override fun onSuccess(json: JsonObject) {
                                val realm = Realm.getDefaultInstance()
                                realm.executeTransaction(object : Realm.Transaction {
                                    override fun execute(transactionRealm: Realm?) {
                                        // Saves the item JSON from the response into Realm.
                                        Item.fromJSON(realm, json)

                                        Toast.makeText(
                                                this@SetIronOrderActivity,
                                                getResourcesString(
                                                        this@SetIronOrderActivity,
                                                        R.string.iron_order_success_message
                                                ),
                                                Toast.LENGTH_LONG
                                        ).show()

                                        // Lets the caller that started this screen for a result
                                        // refresh its view.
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
        if (preferences.getBoolean("employeeChooseWorker")) {
            val intent = Intent(this, EmployeeSelectionActivity::class.java)
            // Request code 1 is not compared in onActivityResult; any OK result is taken as a
            // selection.
            startActivityForResult(intent, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // Reads the chosen employee id from the "id" extra, defaulting to 0, and updates the
            // label.
            createdByID = data!!.getIntExtra("id", 0)

            val createdBy: TextView = this.findViewById(R.id.createdByTextView)
            createdBy.text = BaseEmployee.get(createdByID)!!.name
        }
    }
}
