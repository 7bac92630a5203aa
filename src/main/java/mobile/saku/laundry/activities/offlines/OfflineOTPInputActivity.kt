/*
 * Fetches an OTP code and its expiry time from the offline auth URL when the screen opens, then
 * checks the code typed into the pin view against it. A matching, unexpired code stores the expiry
 * in epoch milliseconds as "offlineExpiredTime", which the offline menu counts down to, and opens
 * the offline login screen.
 */
package mobile.saku.laundry.activities.offlines

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.goodiebag.pinview.Pinview
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion

import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils

class OfflineOTPInputActivity : BaseActivity() {

    /**
     * Both stay null until the request succeeds, and submitButtonOnClick refuses to validate until
     * both are set.
     */
    var code: String? = null
    var expiredTime: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_otp_input)
        this.getData()
    }

    fun getData() {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        // Waits up to 30000 ms and skips the cache so each visit gets a fresh code; the loading
        // dialog is dismissed in the callback before the response is handled.
        val future = Ion.with(this)
            .load(getString(R.string.offline_auth_url))
            .setTimeout(30000)
            .noCache()
            .asJsonObject()
            .withResponse()
        future.setCallback { e, result ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(this, result, object: API.responseHandler {
                override fun onSuccess(data: JsonObject) {
                    this@OfflineOTPInputActivity.code = data.get("code").asString
                    val timeString = data.get("time").asString
                    // The expiry arrives as a "yyyy-MM-dd HH:mm:ss" string and is parsed to a Date
                    // for the comparison on submit.
                    this@OfflineOTPInputActivity.expiredTime = DateUtils.fromDateString(timeString, "yyyy-MM-dd HH:mm:ss")
                }
            })
        }
    }

    fun submitButtonOnClick(view: View) {
        if ((this@OfflineOTPInputActivity.code != null) && (this@OfflineOTPInputActivity.expiredTime != null)) {
            val pinView = this@OfflineOTPInputActivity.findViewById<Pinview>(R.id.pinview)
            // The code is checked before the expiry, so a wrong code is reported even when it has
            // also expired.
            if (pinView.value.toString() != this@OfflineOTPInputActivity.code) {
                Alert.dialog(this@OfflineOTPInputActivity, "Invalid OTP code")
            } else if (this@OfflineOTPInputActivity.expiredTime!! < Date()) {
                Alert.dialog(this@OfflineOTPInputActivity, "OTP code expired")
            } else {
                Preferences(this@OfflineOTPInputActivity).set("offlineExpiredTime", this@OfflineOTPInputActivity.expiredTime!!.time)
                this@OfflineOTPInputActivity.startActivity(Intent(this@OfflineOTPInputActivity, OfflineLoginActivity::class.java))
            }
        } else {
            Toast.makeText(this@OfflineOTPInputActivity, "Maaf ada kesalahan teknis, silahkan hubungi call center", Toast.LENGTH_LONG).show()
        }
    }
}
