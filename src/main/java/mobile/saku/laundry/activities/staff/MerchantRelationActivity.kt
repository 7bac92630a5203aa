/*
 * Shows a support contact saved in preferences and two fixed hotline numbers, and opens a chat
 * link or a fixed map link in another app when the user taps them. onCreate reads the stored
 * support name, phone and photo URL, and hides the whole contact panel when the name is empty. The
 * click handlers pass a phone number to openWhatsapp, which turns it into a chat URL and hands it
 * to the system.
 */
package mobile.saku.laundry.activities.staff

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Preferences

class MerchantRelationActivity : BaseActivity() {

    lateinit var preferences: Preferences
    val hotline1 = "+6281200000001"
    val hotline2 = "+6281200000002"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant_relation)

        preferences = Preferences(this)

        // Only the name decides whether the panel shows; the phone and photo URL are displayed
        // without their own emptiness check.
        if (preferences.getString("trainerSupportName").isNotEmpty()) {
            findViewById<TextView>(R.id.nameTextView).text = preferences.getString("trainerSupportName")
            findViewById<TextView>(R.id.phoneTextView).text = preferences.getString("trainerSupportPhone")
            findViewById<SimpleDraweeView>(R.id.photo).setImageURI(preferences.getString("trainerSupportPhotoUrl"))
            findViewById<RelativeLayout>(R.id.merchantRelationLayout).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.merchantRelationLayout).visibility = View.GONE
        }

        findViewById<TextView>(R.id.hotline1TextView).text = hotline1
        findViewById<TextView>(R.id.hotline2TextView).text = hotline2
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * Reads the stored phone again at tap time rather than using the text shown on screen.
     */
    fun relationOnClick(view: View) {
        openWhatsapp(preferences.getString("trainerSupportPhone"))
    }

    fun hotline1OnClick(view: View) {
        openWhatsapp(hotline1)
    }

    fun hotline2OnClick(view: View) {
        openWhatsapp(hotline2)
    }

    /**
     * The number is appended to the URL unchanged, so it must already be in the form the chat
     * service accepts; ACTION_VIEW leaves it to the system to pick a browser or an app for the
     * link.
     */
    private fun openWhatsapp(phoneNumber:String) {
        val url = "https://api.whatsapp.com/send/?phone=" + phoneNumber
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    fun mapOnClick(view: View) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse("https://maps.app.goo.gl/ExampleMapLink")
        startActivity(i)
    }
}
