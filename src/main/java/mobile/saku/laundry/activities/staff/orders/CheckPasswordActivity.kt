/*
 * Asks staff to re-enter a password and posts it, with the common fields from API.getJSONParams,
 * to the check-password endpoint. A loading dialog covers the request and is dismissed in the
 * callback. The response then goes to API.handleIonResponse. Only its success path sets RESULT_OK
 * and closes the screen, so the caller sees that result only when the server accepts the password.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils

class CheckPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_password)
    }

    fun submitButtonOnClick(view: View) {
        val ctx = this

        val jsonParams = API.getJSONParams(ctx)
        val passwordEditText = findViewById<EditText>(R.id.passwordEditText)
        jsonParams.addProperty("password", passwordEditText.text.toString())

        val loading = LoadingDialog(ctx)
        loading.show()

        val future = API.createPostRequest(ctx, "stores/check-password/", jsonParams)
        // future!! throws if createPostRequest returned null. The callback's exception e is not
        // read here, and result is handed on unchanged.
        future!!.setCallback(FutureCallback { e, result ->
            Utils.dismissDialog(loading)

            API.handleIonResponse(ctx, result, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
        })
    }
}
