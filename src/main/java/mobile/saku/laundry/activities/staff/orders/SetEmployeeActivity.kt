/*
 * Records which employee washed or dried laundry, chosen by the "id" and "type" extras: either an
 * extra wash or dry for a whole order, or the start of a wash or dry machine for one item. The
 * employee is the logged-in one when the "employeeChooseWorker" preference is off. Otherwise the
 * employee is picked in EmployeeSelectionActivity, which is started with the CREATED_BY request
 * code and read back in onActivityResult. Submitting posts to one of four endpoints, checks the
 * response status itself, stores a returned item in Realm and closes with RESULT_OK.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.ion.Response

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.EmployeeSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.BaseEmployee
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.Order

class SetEmployeeActivity : BaseActivity() {
    lateinit var loadingDialog : LoadingDialog
    lateinit var preferences : Preferences

    /**
     * 0 means no employee has been chosen yet, and submitting is refused until it changes.
     */
    var createdByID = 0
    var type = 0 // washing = 1, anything else = drying
    /**
     * 0 selects the order-level extra wash or dry endpoints; any other value is the item id sent
     * to the machine-start endpoints.
     */
    var itemID = 0
    lateinit var order : Order

    /**
     * Request code for the employee picker, matched in onActivityResult.
     */
    val CREATED_BY = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_employee)

        this.type = intent.getIntExtra("type", 0)
        this.itemID = intent.getIntExtra("id", 0)
        // The order is loaded even when an item is being updated; if Order.get finds nothing, the
        // !! throws.
        this.order = Order.get(intent.getIntExtra("order", 0))!!

        if (this.type == 1) {
            val title = findViewById<TextView>(R.id.titleTextView)
            title.text = getResourcesString(this, R.string.employee_selection_for_wash_title)
        } else {
            val title = findViewById<TextView>(R.id.titleTextView)
            title.text = getResourcesString(this, R.string.employee_selection_for_dry_title)
        }

        this.loadingDialog = LoadingDialog(this)

        this.preferences = Preferences(this)

        // With the preference on, createdByID stays 0 here and must be filled through the picker.
        if (!this.preferences.getBoolean("employeeChooseWorker")) {
            /*
                If we shouldn't get the employees selected, set the employee id
                to the logged in one.
            */
            this.createdByID = this.preferences.getInt("employeeID")

            val createdByTextView = findViewById<TextView>(R.id.createdByTextView)

            // The logged in employee is expected to be in the local DB
            val employee = BaseEmployee.get(createdByID)
            createdByTextView.text = employee!!.name
        }
    }

    fun submitButtonOnClick(view: View) {
        if (this.createdByID == 0) {
            Toast.makeText(this, getResourcesString(this, R.string.employee_selection_created_required_message), Toast.LENGTH_SHORT).show()
            return
        }

        this.loadingDialog.show()

        val jsonParams = API.getJSONParams(this)

        var url : String
        // For example, itemID 0 with type 1 posts to orders/extra-wash/ with the order id, while
        // itemID 7 with type 2 posts to items/set-start-dry-machine/ with item 7.
        if (this.itemID == 0) {
            url = if (this.type == 1) {
                "orders/extra-wash/"
            } else {
                "orders/extra-dry/"
            }
            // we specify the order
            jsonParams.addProperty("id", this.order.id)

            // Notes come from the launching intent, not from this screen.
            val notes = intent.getStringExtra("notes")
            if (notes != null) {
                // define notes only if exists
                jsonParams.addProperty("notes", notes)
            }
        } else {
            url = if (this.type == 1) {
                "items/set-start-wash-machine/"
            } else {
                "items/set-start-dry-machine/"
            }
            // We specify the item to update
            jsonParams.addProperty("item", this.itemID)
        }

        // Any type other than 1 is treated as drying and sends dried_by.
        if (this.type == 1) {
            jsonParams.addProperty("washed_by", this.createdByID)
        } else {
            jsonParams.addProperty("dried_by", this.createdByID)
        }

        val future : Future<Response<JsonObject>> = API.createPostRequest(this, url, jsonParams)!!
        future.setCallback { e, result ->
            this.loadingDialog.dismissIfNeeded()

            // A null response and a null body both show the generic server error.
            if (result == null) {
                Alert.dialog(this, getResourcesString(this, R.string.server_error_response_message))
                return@setCallback
            }

            if (result.result == null ) {
                Alert.dialog(this, getResourcesString(this, R.string.server_error_response_message))
                return@setCallback
            }

            val responseCode = result.headers.code()
            // 403 prompts for login; every other non-200 code goes to API.handleErrorResponse.
            if (responseCode == 403) {
                API.promptForLogin(this)
                return@setCallback
            }

            if (responseCode != 200) {
                API.handleErrorResponse(this, responseCode, result.result)
                return@setCallback
            }

            val json = result.result

            // Only the item endpoints' responses are stored. The whole body is parsed as the item,
            // with no wrapping key.
            if (this.itemID != 0) {
                // the response holds the updated item
                val realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    Item.fromJSON(realm, json)
                }
            }

            Toast.makeText(this, getResourcesString(this, R.string.employee_selection_success_submit_message), Toast.LENGTH_SHORT).show()

            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed pick leaves the previous createdByID unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.CREATED_BY) {

                this.createdByID = data!!.getIntExtra("id", 0)

                val createdByTextView = findViewById<TextView>(R.id.createdByTextView)
                createdByTextView.text = BaseEmployee.get(this.createdByID)!!.name
            }
        }
    }

    fun createdByOnClick(view: View) {
        // When the preference is off, the logged-in employee set in onCreate cannot be replaced.
        if (!preferences.getBoolean("employeeChooseWorker")) {
            // we don't select the worker if disabled
            return
        }
        startActivityForResult(Intent(this, EmployeeSelectionActivity::class.java), this.CREATED_BY)
    }
}
