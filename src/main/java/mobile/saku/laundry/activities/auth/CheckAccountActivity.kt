/*
 * Uses a mobile number to decide whether a person must register or finish an existing profile.
 * registerButtonOnClick validates the number and then sends it to users/get-by-phone/ behind a
 * loading dialog. In onSuccess it branches on the "user" field. A JSON null opens
 * StoreSelectionForAuthActivity with the number. Any other value opens CompleteProfileActivity
 * with that user object serialized as a string. This screen is not finished, so Back returns to
 * it.
 */
package mobile.saku.laundry.activities.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import kotlinx.android.synthetic.main.activity_check_account.*
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.Validator

class CheckAccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_account)
    }

    /* button on click */
    fun registerButtonOnClick(view: View) {
        val mobileNumber = mobile_number
        // A number that Validator.validateMinLength rejects with limit 3 stops here with a dialog,
        // and no request is sent.
        if (!Validator.validateMinLength(mobileNumber, 3)) {
            Alert.dialog(this, "Mohon masukan no HP")
            return
        }

        val context = this
        val params = API.getJSONParams(context)
        params.addProperty("mobile_number", mobile_number.text.toString())
        val dialog = LoadingDialog(context)
        dialog.show()
        val future = API.createGetRequest(context, "users/get-by-phone/", params)
        future!!.setCallback(object : FutureCallback<com.koushikdutta.ion.Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: com.koushikdutta.ion.Response<JsonObject>?) {
                Utils.dismissDialog(dialog)

                API.handleIonResponse(context, response, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // a null user means the number is not registered yet
                        val result = response.get("user")
                        if (result.isJsonNull) {
                            val intent = Intent(this@CheckAccountActivity, StoreSelectionForAuthActivity::class.java)
                            // The typed number is forwarded so the registration flow doesn't ask
                            // for it again.
                            intent.putExtra("mobileNumber", mobile_number.text.toString())
                            startActivity(intent)
                        } else {
                            val intent = Intent(this@CheckAccountActivity, CompleteProfileActivity::class.java)
                            // The user object travels as JSON text in the extra, so
                            // CompleteProfileActivity has to parse it back.
                            intent.putExtra("user", response.get("user").asJsonObject.toString())
                            startActivity(intent)
                        }
                    }
                })
            }
        })
    }

    /**
     * Login opens on top of this screen without finishing it.
     */
    fun labelLoginOnClick(view: View) {
        startActivity(Intent(this, LoginActivity::class.java))
    }


}
