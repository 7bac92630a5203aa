/*
 * Shows when offline data was last synced, read from the stored "lastSyncData" millisecond value,
 * and lets the user continue to OTP entry or close this screen.
 */
package mobile.saku.laundry.activities.offlines

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.models.DateUtils

class OfflineIntroductionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_introduction)
        // A stored value of 0 is treated as no recorded sync, so "-" is shown instead of a
        // converted date.
        val lastSyncDate: String =
            if (Preferences(this).getLong("lastSyncData") == 0L) {
                "-"
            } else {
                val date = DateUtils.fromLongTime(Preferences(this).getLong("lastSyncData"))
                DateUtils.toFullString(date)
            }
        val textview = findViewById<TextView>(R.id.lastSyncTextView)
        textview.text = "Last Sync: $lastSyncDate"
    }

    fun nextOnClick(view: View) {
        startActivity(Intent(this, OfflineOTPInputActivity::class.java))
    }

    fun offlineModeOnClick(view: View) {
        // Closing only finishes this screen and changes no preference.
        finish()
    }
}
