/*
 * Lets staff approve a bypass log with an expiry time. The time picker writes the hour and minute
 * into expiredTime and shows the chosen time in a label. Submit requires that label to be filled
 * in. It then posts the log id from the "logId" extra and the formatted expiry to either the
 * approve or the approve-all endpoint, chosen by the "all" extra, and finishes on success.
 */
package mobile.saku.laundry.activities.staff.bypass

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_approve_bypass.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils

class ApproveByPassActivity : BaseActivity() {

    /**
     * Starts as the moment the activity was created, and only its hour, minute and second are
     * changed, so the date stays that day. For example, opened on 10 March and set to 17:30, it
     * becomes 10 March 17:30:00.
     */
    var expiredTime: Calendar = Calendar.getInstance()
    lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approve_bypass)

        loadingDialog = LoadingDialog(this)
    }

    fun expiredTimeOnClick(view: View) {
        // The picker opens at expiredTime's current hour and minute and uses a 12-hour clock,
        // because is24HourView is false.
        TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { picker, hour, minute ->
            expiredTime.set(Calendar.HOUR_OF_DAY, hour)
            expiredTime.set(Calendar.MINUTE, minute)
            expiredTime.set(Calendar.SECOND, 0)
            expiredTimeTextView.text = DateUtils.toTimeString(expiredTime.time)
        }, expiredTime.get(Calendar.HOUR_OF_DAY), expiredTime.get(Calendar.MINUTE), false).show()

    }

    fun submitButtonOnClick(view: View) {
        // The label stays empty until the picker sets it, so an empty label means no time has been
        // chosen.
        if (expiredTimeTextView.text.toString().isEmpty()) {
            Alert.dialog(this, "Silahkan pilih expired time")
            return
        }

        val params = API.getJSONParams(this)
        // If the "logId" extra is missing, 0 is sent as the log id.
        params.addProperty("log", intent.getIntExtra("logId", 0))
        params.addProperty("expired_time", DateUtils.toDateTimeString(expiredTime.time))

        val endpoint: String
        // If the "all" extra is absent, it defaults to false and the single-log approve endpoint
        // is used.
        if (intent.getBooleanExtra("all", false)) {
            endpoint = "bypass-machines/approve-all/"
        } else {
            endpoint = "bypass-machines/approve/"
        }

        loadingDialog.show()
        val future = API.createPostRequest(this, endpoint, params)!!
        future.setCallback { e, result ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    Toast.makeText(this@ApproveByPassActivity, "Bypass Iot berhasil diapprove", Toast.LENGTH_LONG).show()
                    finish()
                }
            })
        }
    }
}
