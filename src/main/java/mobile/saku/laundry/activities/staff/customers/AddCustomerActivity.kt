/*
 * Lets staff register a customer from a form, or move an existing one to this store.
 * submitButtonOnClick validates the name and address, then submitData reads the fields again, adds
 * the saved employee store id and posts the JSON while a loading dialog shows. On a 200 reply the
 * callback stores the returned user in Realm and finishes with RESULT_OK, carrying the new id and
 * name. A duplicate_user error on a plain create opens dialogForChangeStore. Its Yes button calls
 * submitData(true), so a change-merchant request is only sent after the user confirms.
 */
package mobile.saku.laundry.activities.staff.customers

import android.app.Activity
import android.content.pm.PackageManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonElement

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.Validator
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.User

class AddCustomerActivity : BaseActivity() {

    //region Activity Override Methods
    public override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_customer)
    }
    //endregion

    //region EventHandlers

    fun backIconOnClick(view:View){
        // Nothing is passed to setResult here, so the caller gets Android's default
        // RESULT_CANCELED.
        finish()
    }

    //endregion


    //region Views
    public fun dialogForChangeStore() {
        // The Yes button resends whatever the fields hold at that moment. Dismiss only closes the
        // dialog and leaves the form filled in.
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Nomor telepon yang anda masukan telah terdafar di merchant lain, Apakah ingin dipindahkan ke lokasi ini?")
        builder.setPositiveButton("Ya") { _, _ ->
            submitData(true)
        }
        builder.setNegativeButton(getResourcesString(this@AddCustomerActivity, R.string.dismiss), null)
        builder.show()
    }

    //endregion

    //region Delegates

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty array (a cancelled request) counts as denied. Only the first result decides
        // whether the submit goes ahead.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            submitData()
        } else {
            Toast.makeText(
                this@AddCustomerActivity,
                getResourcesString(this@AddCustomerActivity, R.string.customer_add_contact_permission_required_message),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    //endregion

    fun submitButtonOnClick(view: View) {
        val nameEditText: EditText = findViewById(R.id.nameEditText)

        // Checks stop at the first field that fails, so only one alert shows per tap. Name uses a
        // minimum of 3 and address a minimum of 1.
        if (!Validator.validateMinLength(nameEditText, 3)) {
            Alert.dialog(
                this@AddCustomerActivity,
                getResourcesString(this@AddCustomerActivity, R.string.customer_add_name_required_message)
            )
            return
        }

        val addressEditText: EditText = findViewById(R.id.addressEditText)

        if (!Validator.validateMinLength(addressEditText, 1)) {
            Alert.dialog(
                this@AddCustomerActivity,
                getResourcesString(this@AddCustomerActivity, R.string.customer_add_address_required_message)
            )
            return
        }
       // The default changeMerchant=false sends the request to users/create/.
       submitData()
    }

    fun submitData(changeMerchant: Boolean = false) {
        // Fields are read from the views here again instead of being passed in, because the
        // change-merchant retry and the permission callback also enter at this point.
        val params = API.getJSONParams(this@AddCustomerActivity)
        val nameEditText: EditText = findViewById(R.id.nameEditText)
        params.addProperty("name", nameEditText.text.toString())
        val addressEditText: EditText = findViewById(R.id.addressEditText)
        params.addProperty("address", addressEditText.text.toString())

        // Links the customer to the store id saved under employeeStoreID in Preferences.
        params.addProperty(
            "store_preference",
            Preferences(this@AddCustomerActivity).getInt("employeeStoreID")
        )

        val mobileNumberEditText: EditText = findViewById(R.id.mobileNumberEditText)

        // A blank mobile field leaves the mobile_number key out entirely instead of sending an
        // empty string.
        if (mobileNumberEditText.text.toString().length > 0) {
            params.addProperty("mobile_number", mobileNumberEditText.text.toString())
        }

        val loadingDialog = LoadingDialog(this@AddCustomerActivity)
        loadingDialog.show()

        // For example, changeMerchant=true posts to users/change-merchant/ and false posts to
        // users/create/.
        val path = if (changeMerchant) "users/change-merchant/" else "users/create/"
        val request = API.createPostRequest(this@AddCustomerActivity, path, params)!!

        // The loading dialog is dismissed first, so no branch below leaves it on screen.
        request.setCallback { _, result ->
            Utils.dismissDialog(loadingDialog)

            if (result == null) {
                Alert.dialog(
                    this@AddCustomerActivity,
                    getResourcesString(
                        this@AddCustomerActivity,
                        R.string.server_error_response_message
                    )
                )
                return@setCallback
            }

            // A missing body gets the same server-error alert as a missing result.
            if (result.result == null) {
                Alert.dialog(
                    this@AddCustomerActivity,
                    getResourcesString(
                        this@AddCustomerActivity,
                        R.string.server_error_response_message
                    )
                )
                return@setCallback
            }

            val responseJson = result.result
            // The status comes from the response headers. The branches below treat 0 as no
            // response from the server.
            val respCode = result.headers.code()

            if (respCode == 403) {
                API.promptForLogin(this@AddCustomerActivity)
            }

            if (respCode == 200) {
                val realm = Realm.getDefaultInstance()

                // User.fromJSON writes the returned user inside a Realm transaction, so the record
                // is committed before the activity finishes.
                realm.executeTransaction {
                    User.fromJSON(realm, responseJson)
                }

                val successMessage = getResourcesString(
                    this@AddCustomerActivity,
                    R.string.customer_add_success_message
                )

                Toast.makeText(this@AddCustomerActivity, successMessage, Toast.LENGTH_LONG).show()
                val intent = Intent()
                // The caller reads the userID and userName extras, so the 200 body must include id
                // and name fields.
                intent.putExtra("userID", responseJson["id"].asInt)
                intent.putExtra("userName", responseJson["name"].asString)
                setResult(Activity.RESULT_OK, intent)

                finish()

            } else if (respCode == 0) {
                Alert.dialog(
                    this@AddCustomerActivity,
                    getResourcesString(
                        this@AddCustomerActivity,
                        R.string.server_not_response_message
                    )
                )
            } else {
                // The duplicate check runs only when error_code is present. On a change-merchant
                // call it never opens the dialog, so the request cannot loop.
                if (responseJson.has("error_code")) {
                    // The number already belongs to another merchant: ask before moving it here
                    if (responseJson["error_code"].asString == "duplicate_user" && !changeMerchant) {
                          // dialogForChangeStore asks first and then calls the change-merchant
                          // endpoint. An answer from that endpoint falls through to the error text.
                          dialogForChangeStore()

                        return@setCallback
                    }
                }

                // Gson returns null for a missing key. If both keys are present, error_message
                // replaces error_description. If neither is present, the generic no-response text
                // is shown.
                var errorMessage: JsonElement? = responseJson["error_description"]

                if (responseJson.has("error_message")) {
                    errorMessage = responseJson["error_message"]
                }

                if (errorMessage != null) {
                    Alert.dialog(this@AddCustomerActivity, errorMessage.asString)
                } else {
                    Alert.dialog(
                        this@AddCustomerActivity,
                        getResourcesString(
                            this@AddCustomerActivity,
                            R.string.server_not_response_message
                        )
                    )
                }
            }
        }
    }
}
