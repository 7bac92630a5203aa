/*
 * Changes the signed-in user's password by posting the old password, the new password and its
 * confirmation to auth/change-password/. submitOnClick checks that each field is non-empty and
 * then shows a loading dialog. It sends the request, and the callback dismisses the dialog and
 * passes the response to API.handleIonResponse. Only onSuccess is implemented here: it shows a
 * toast and finishes with RESULT_OK. The new password and its confirmation are not compared on the
 * device; both are sent, as new_password1 and new_password2.
 */
package mobile.saku.laundry.activities.auth

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import kotlinx.android.synthetic.main.activity_change_password.*
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString

class ChangePasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
    }

    /**
     * Finishing without setResult leaves the caller with the default RESULT_CANCELED.
     */
    fun backIconOnClick(view: View) {
        finish()
    }

    fun submitOnClick(view: View) {
        // Fields are checked in screen order and the method stops at the first empty one. The text
        // is not trimmed, so whitespace alone counts as filled.
        if (oldPassword.text.toString() == "") {
            Alert.dialog(this, getResourcesString(this, R.string.change_password_old_password_required_message))
            return
        }

        if (newPassword.text.toString() == "") {
            Alert.dialog(this, getResourcesString(this, R.string.change_password_new_password_required_message))
            return
        }

        if (confirmNewPassword.text.toString() == "") {
            Alert.dialog(this, getResourcesString(this, R.string.change_password_confirm_new_password_required_message))
            return
        }

        val context = this
        val params = API.getJSONParams(context)
        params.addProperty("old_password", oldPassword.text.toString())
        params.addProperty("new_password1", newPassword.text.toString())
        params.addProperty("new_password2", confirmNewPassword.text.toString())

        val dialog = LoadingDialog(context)
        dialog.show()

        val future = API.createPostRequest(context, "auth/change-password/", params)
        future!!.setCallback(object : FutureCallback<com.koushikdutta.ion.Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: com.koushikdutta.ion.Response<JsonObject>?) {
                // The dialog is dismissed before the response is handled, so the spinner closes on
                // both the success and the error paths.
                Utils.dismissDialog(dialog)

                API.handleIonResponse(context, response,object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        Toast.makeText(
                            this@ChangePasswordActivity,
                            getResourcesString(this@ChangePasswordActivity, R.string.change_password_success_message),
                            Toast.LENGTH_LONG
                        ).show()
                        // RESULT_OK lets the launching screen tell a successful change apart from
                        // a back press.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })
            }
        })
    }
}
