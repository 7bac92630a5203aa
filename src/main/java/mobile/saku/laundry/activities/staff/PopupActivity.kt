/*
 * Shows an image from the "url" extra, records when it was shown, and can offer a detail button.
 * Tapping that button returns RESULT_OK so the caller can act on it; closing simply finishes.
 */
package mobile.saku.laundry.activities.staff

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.facebook.drawee.view.SimpleDraweeView

import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Preferences

class PopupActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_popup)

        val url = intent.getStringExtra("url")
        findViewById<SimpleDraweeView>(R.id.imageView).setImageURI(url)

        // Saves the current time in epoch milliseconds under "lastSyncPopup" every time the popup
        // opens.
        Preferences(this).set("lastSyncPopup", Date().time)

        // The detail button keeps its layout visibility unless withRedirect is true.
        if (intent.getBooleanExtra("withRedirect", false)) {
            findViewById<Button>(R.id.detailButton).visibility = View.VISIBLE
        }
    }

    fun getDetailOnClick(view: View) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    fun closeOnClick(view: View) {
        finish()
    }
}
