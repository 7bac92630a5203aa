/*
 * Asks the server to reset a password for the identifier typed into the key field. An empty field
 * stops with a dialog before any request. Otherwise it posts the key to auth/reset-password/ under
 * a loading dialog. On success it shows a toast naming the identifier, masked if the server
 * returned an email, and closes the screen.
 */
package mobile.saku.laundry.activities.auth

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString

class ResetPasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
    }

    fun buttonSubmitOnClick(view: View) {
        // Only emptiness is checked; the server decides whether the key matches an account.
        if ((findViewById<View>(R.id.key) as EditText).text.toString() == "") {
            Alert.dialog(this, getResourcesString(this, R.string.reset_password_email_required_message))
            return
        }

        val jsonObject = API.getJSONParams(this)
        jsonObject.addProperty("key", (findViewById<View>(R.id.key) as EditText).text.toString())

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val ionRequest = API.createPostRequest(this, "auth/reset-password/", jsonObject)
        ionRequest!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // Dismissed first so the dialog closes on both success and failure.
                Utils.dismissDialog(loadingDialog)
                API.handleIonResponse(this@ResetPasswordActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // The key is read again when the response arrives, so an edit made while
                        // the request was pending shows in the toast.
                        var identifier = (findViewById<View>(R.id.key) as EditText).text.toString()

                        // When the response carries an email, its masked form replaces the typed
                        // key in the message.
                        if (response.has("email")) {
                            identifier = Utils.maskEmailAddress(response.get("email").asString)
                        }

                        Toast.makeText(this@ResetPasswordActivity, getString(R.string.reset_password_success_message, identifier), Toast.LENGTH_LONG).show()
                        // Finishing returns the user to the previous screen after a successful
                        // request.
                        finish()
                    }
                })
            }
        })
    }
}
