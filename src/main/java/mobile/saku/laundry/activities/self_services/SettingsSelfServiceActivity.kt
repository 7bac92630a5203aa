/*
 * Shows the app version and lets the user log out only after confirming their password. Tapping
 * logout opens a masked password dialog, and submitting it sends the password to the server with
 * the base request parameters. Utils.logout runs only from the success handler of that request.
 * The loading dialog is shown before the request and dismissed when it completes.
 */
package mobile.saku.laundry.activities.self_services

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString

class SettingsSelfServiceActivity : BaseActivity() {
    lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_self_service)

        preferences = Preferences(this)
        // The label is the localized version string, a single space, then whatever is stored under
        // "appVersion" in Preferences.
        findViewById<TextView>(R.id.versionTextView).text = getResourcesString(this, R.string.settings_version) + " " + preferences.getString("appVersion")
    }

    fun logoutOnClick(view: View) {
        val builder = AlertDialog.Builder(this)
        // This local view is the inflated dialog layout and shadows the clicked view parameter, so
        // inputEditText comes from the dialog.
        val view = layoutInflater.inflate(R.layout.input_dialog, null)
        builder.setView(view)
        val inputEditText = view.findViewById<EditText>(R.id.input)
        // The password variation masks the typed characters.
        inputEditText.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD

        builder.setTitle("Masukan password anda")
        // The dialog offers only a submit button, and whatever text is in the field, even an empty
        // string, is passed on to checkPassword.
        builder.setPositiveButton(getResourcesString(this, R.string.submit), object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                val password = inputEditText.text.toString()
                checkPassword(password)
            }
        })

        val dialog = builder.create()
        dialog.show()
    }

    fun checkPassword(password: String) {
        // The password is added to the shared parameter object from API.getJSONParams before
        // posting.
        var jsonObject = API.getJSONParams(this)
        jsonObject.addProperty("password", password)

        val progressDialog = LoadingDialog(this)
        progressDialog.show()

        val future = API.createPostRequest(this, "auth/check-password/", jsonObject)
        // The !! throws if createPostRequest returns null, so the callback is never attached in
        // that case.
        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // The dialog is dismissed before the response is handled, so it closes on both
                // failure and success.
                progressDialog.dismiss()
                API.handleIonResponse(
                    this@SettingsSelfServiceActivity,
                    result,
                    object : API.responseHandler {
                        override fun onSuccess(response: JsonObject) {
                            // Logout happens only here, after the response handler reports
                            // success.
                            Utils.logout(this@SettingsSelfServiceActivity)
                        }
                    })
            }
        })
    }
}
