/*
 * Lets staff edit a stored customer's name, address and mobile number and send the change to the
 * server. onCreate loads the User from the local Realm by the "id" extra and fills the three
 * fields. submitButtonOnClick checks the fields in order, posts them to "users/edit-user/" behind
 * a loading dialog and, on success, writes the returned JSON back into Realm. It then finishes
 * with RESULT_OK, carrying "userID" and "userName" for the caller.
 */
package mobile.saku.laundry.activities.staff.customers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.google.gson.JsonObject
import io.realm.Realm
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.Validator
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.User

class EditCustomerActivity : BaseActivity() {
    
    lateinit var user: User
    
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_customer)
        
        // Initialize Variable
        user = User.get(intent.getIntExtra("id", 0))!!
        
        // Render Layout
        (findViewById<View>(R.id.nameEditText) as EditText).setText(user.name)
        (findViewById<View>(R.id.addressEditText) as EditText).setText(user.address)
        (findViewById<View>(R.id.mobileNumberEditText) as EditText).setText(user.mobileNumber!!)
    }
    
    fun backIconOnClick(view: View) {
        finish()
    }
    
    fun submitButtonOnClick(view: View) {
        // Validate
        if (!Validator.validateMinLength((findViewById<View>(R.id.nameEditText) as EditText), 3)) {
            Alert.dialog(this, getResourcesString(this, R.string.customer_add_name_required_message))
            
            return
        }
        if (!Validator.validateMinLength((findViewById<View>(R.id.addressEditText) as EditText), 1)) {
            Alert.dialog(this, getResourcesString(this, R.string.customer_add_address_required_message))
            
            return
        }
        if (!Validator.validateMinLength((findViewById<View>(R.id.mobileNumberEditText) as EditText), 1)) {
            Alert.dialog(this, getResourcesString(this, R.string.customer_add_mobile_number_required_message))
            
            return
        }
        
        // Do API Call
        val params = API.getJSONParams(this)
        // user.id tells the request which record the submitted values belong to; the other fields
        // are read fresh from the inputs, not from the stored User.
        params.addProperty("user", user.id)
        params.addProperty("name", (findViewById<View>(R.id.nameEditText) as EditText).text.toString())
        params.addProperty("address", (findViewById<View>(R.id.addressEditText) as EditText).text.toString())
        params.addProperty("mobile_number", (findViewById<View>(R.id.mobileNumberEditText) as EditText).text.toString())
        
        val dialog = LoadingDialog(this@EditCustomerActivity)
        dialog.show()
        
        API.createPostRequest(this, "users/edit-user/", params)!!.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            
            API.handleIonResponse(
                    this@EditCustomerActivity,
                    result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // Show Toast
                    Toast.makeText(
                            this@EditCustomerActivity,
                            getResourcesString(this@EditCustomerActivity, R.string.customer_edit_success_message),
                            Toast.LENGTH_LONG
                    ).show()
                    
                    // Save User to Database
                    val realm = Realm.getDefaultInstance()
                    // The server's JSON, not the typed inputs, is written to Realm, so the local
                    // copy matches what the server returned.
                    realm.executeTransaction { User.fromJSON(realm, response) }
                    
                    // Set Result
                    val data = Intent()
                    // The caller's result comes from the response body; if "id" or "name" is
                    // absent, get() returns null and asInt or asString throws.
                    data.putExtra("userID", response.get("id").asInt)
                    data.putExtra("userName", response.get("name").asString)
                    setResult(Activity.RESULT_OK, data)
                    
                    finish()
                }
            })
        }
    }
}
