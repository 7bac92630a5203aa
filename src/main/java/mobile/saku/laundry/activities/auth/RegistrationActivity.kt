/*
 * Collects the details for a new account and sends them to the server to register. The phone and
 * store-name fields are prefilled from intent extras in onCreate. The register handler checks
 * name, email, address and password in that order. The first failed check shows a dialog and
 * returns, so no request is sent. Otherwise it builds a JSON body, shows a loading dialog, posts
 * it to auth/registration/ and passes a successful response to Session.bootstrap.
 */
package mobile.saku.laundry.activities.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseValidationMobileNumberActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.Validator

class RegistrationActivity : BaseValidationMobileNumberActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_profile)

        // The prefilled phone field is not validated before sending, so whatever the user leaves
        // there is posted as mobile_number.
        val mobileNumberInput = findViewById<View>(R.id.phone) as EditText
        mobileNumberInput.setText(intent.getStringExtra("mobileNumber"))

        val storeNameInput = findViewById<View>(R.id.store) as EditText
        storeNameInput.setText(intent.getStringExtra("storeName"))

    }

    /* Registration */
    fun registerButtonOnClick(view: View) {
        val nameInput = findViewById<View>(R.id.name) as EditText

        // Each check returns on failure, so the user sees only the first problem, e.g. a bad name
        // and a bad email report only the name.
        if (!Validator.validateMinLength(nameInput, 3)) {
            Alert.dialog(this, "Mohon masukan nama sesuai KTP")
            return
        }

        val emailInput = findViewById<View>(R.id.email) as EditText

        if (!Validator.validateEmail(emailInput)) {
            Alert.dialog(this, "Mohon masukan email yang valid")
            return
        }

        val addressInput = findViewById<View>(R.id.address) as EditText

        // This is an exact empty-string test, so an address of only spaces passes; the password
        // check below works the same way.
        if (addressInput.text.toString() == "") {
            Alert.dialog(this, "Mohon masukan Alamat Anda")
            return
        }

        val passwordInput = findViewById<View>(R.id.password) as EditText

        if (passwordInput.text.toString() == "") {
            Alert.dialog(this, "Mohon masukan password Anda")
            return
        }

        // Field values are read again from the views here rather than reused from the checks
        // above, so all fields reflect the screen at the moment of sending.
        val jsonObject = API.getJSONParams(this)

        jsonObject.addProperty("name", (findViewById<View>(R.id.name) as EditText).text.toString())
        jsonObject.addProperty("email", (findViewById<View>(R.id.email) as EditText).text.toString())
        jsonObject.addProperty("mobile_number", (findViewById<View>(R.id.phone) as EditText).text.toString())
        jsonObject.addProperty("address", (findViewById<View>(R.id.address) as EditText).text.toString())
        jsonObject.addProperty("password", (findViewById<View>(R.id.password) as EditText).text.toString())
        // The store id comes from an intent extra rather than a field, and defaults to 0 when the
        // extra is absent.
        jsonObject.addProperty("store_preference", intent.getIntExtra("storeId", 0))

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val ionRequest = API.createPostRequest(this, "auth/registration/", jsonObject)
        ionRequest!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // The dialog is dismissed before the result is handled, so it closes whether the
                // call succeeded or failed; the exception e is not read here.
                Utils.dismissDialog(loadingDialog)
                API.handleIonResponse(this@RegistrationActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // Only the success path is handled here; the whole response object is
                        // handed over for the session to start.
                        Session.bootstrap(this@RegistrationActivity, response)
                    }
                })
            }
        })
    }

    /**
     * Opens the login screen without finishing this one, so Back returns to the registration form.
     */
    fun labelLoginOnClick(view: View) {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }
}
