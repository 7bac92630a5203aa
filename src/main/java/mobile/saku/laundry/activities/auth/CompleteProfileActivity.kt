/*
 * Shows a profile-completion form filled in from a user JSON passed in the launching intent,
 * checks what the user entered, and posts it to the server. onCreate parses the "user" extra into
 * userJSON and fills the phone, name, address and store fields. registerButtonOnClick depends on
 * that, because it reads the user id from userJSON. Checks stop at the first failing field with an
 * alert. Only when all pass is a loading dialog shown and a POST sent to "auth/complete-profile/",
 * whose successful JSON goes to Session.bootstrap.
 */
package mobile.saku.laundry.activities.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.Validator

class CompleteProfileActivity : BaseActivity() {
    /**
     * Set once in onCreate and read again on submit; the parsing there expects keys "id",
     * "mobile_number", "name", "address" and "store_preference", with address allowed to be JSON
     * null.
     */
    lateinit var userJSON: JsonObject


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_profile)

        val userJSONString = intent.getStringExtra("user")
        val jsonParser = JsonParser()
        val jsonElement = jsonParser.parse(userJSONString)
        this.userJSON = jsonElement.asJsonObject

        val phone = findViewById<EditText>(R.id.phone)
        phone.setText(this.userJSON.get("mobile_number").asString)

        val name = findViewById<EditText>(R.id.name)
        name.setText(this.userJSON.get("name").asString)

        // Gson's asString throws on a JsonNull, so a null address is skipped and the field keeps
        // its layout default.
        if (!this.userJSON.get("address").isJsonNull) {
            val address = findViewById<EditText>(R.id.address)
            address.setText(this.userJSON.get("address").asString)
        }

        // store_preference must be a JSON object; only its "name" is shown, and the store field is
        // not sent on submit.
        val storePreference = this.userJSON.get("store_preference").asJsonObject
        val store = findViewById<EditText>(R.id.store)
        store.setText(storePreference.get("name").asString)

    }

    fun registerButtonOnClick(view: View) {
        val nameInput = findViewById<EditText>(R.id.name)
        // Checks run in the order name, email, address, password, so the user sees one alert at a
        // time for the earliest bad field and no request is made.
        if (!Validator.validateMinLength(nameInput, 3)) {
            Alert.dialog(this, "Mohon masukan nama sesuai KTP")
        } else {
            val emailInput = findViewById<EditText>(R.id.email)
            if (!Validator.validateEmail(emailInput)) {
                Alert.dialog(this, "Mohon masukan email yang valid")
            } else {
                val addressInput = findViewById<EditText>(R.id.address)
                // Address and password are refused only when exactly empty; a value of spaces
                // passes.
                if (addressInput.text.toString() == "") {
                    Alert.dialog(this, "Mohon masukan Alamat Anda")
                } else {
                    val passwordInput = findViewById<EditText>(R.id.password)
                    if (passwordInput.text.toString() == "") {
                        Alert.dialog(this, "Mohon masukan password Anda")
                    } else {
                        val context: Context = this
                        val paramsJSON: JsonObject =
                            API.getJSONParams(context)
                        // The user id comes from the intent JSON, while the phone number is read
                        // back from its field, so any edit to it is what gets sent.
                        paramsJSON.addProperty("user", this.userJSON.get("id").asInt)
                        paramsJSON.addProperty("name", findViewById<EditText>(R.id.name).text.toString())
                        paramsJSON.addProperty("email", findViewById<EditText>(R.id.email).text.toString())
                        paramsJSON.addProperty("mobile_number", findViewById<EditText>(R.id.phone).text.toString())
                        paramsJSON.addProperty("address", findViewById<EditText>(R.id.address).text.toString())
                        paramsJSON.addProperty("password", findViewById<EditText>(R.id.password).text.toString())
                        val loadingDialog = LoadingDialog(context)
                        loadingDialog.show()
                        val future = API.createPostRequest(
                            context,
                            "auth/complete-profile/",
                            paramsJSON
                        )
                        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
                            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                                // The dialog is dismissed first, whatever the outcome, before
                                // handleIonResponse gets the result and a handler whose onSuccess
                                // passes the returned JSON to Session.bootstrap.
                                Utils.dismissDialog(loadingDialog)
                                API.handleIonResponse(
                                    this@CompleteProfileActivity,
                                    result,
                                    object : API.responseHandler {
                                        override fun onSuccess(result: JsonObject) {
                                            Session.bootstrap(this@CompleteProfileActivity, result)
                                        }
                                    })
                            }
                        })
                    }
                }
            }
        }
    }

    fun labelLoginOnClick(view: View) {
        // Starts LoginActivity without finishing this one, so Back returns to this form.
        val loginPage = Intent(this, LoginActivity::class.java)
        startActivity(loginPage)
    }
}
