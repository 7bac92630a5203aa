/*
 * Shows the old self-service sign-up screen: a carousel of the active banners stored in Realm,
 * above a form that posts a new account to the registration endpoint. On success the reply
 * bootstraps the session, the app moves to MainOldSelfServiceActivity and this screen closes. The
 * login label closes it without registering.
 */
package mobile.saku.laundry.activities.old_self_services

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.koushikdutta.ion.Response

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_register_self_service.*

import me.relex.circleindicator.CircleIndicator

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.customers.ImageAdapter
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.HeightWrappingViewPager
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Banner

class RegisterSelfServiceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_self_service)

        setupUI()
    }

    private fun setupUI() {
        // Only banners with isActive true are shown; with none, the whole banner area is hidden
        // instead of showing an empty pager.
        val result = Realm.getDefaultInstance().where(Banner::class.java).equalTo("isActive", true).findAll()
        if (result.isEmpty()) {
            bannerLayout.visibility = View.GONE
        } else {
            bannerLayout.visibility = View.VISIBLE
            val banners = ArrayList<String>()
            for (banner in result) {
                // Each active banner must have a pictureUrl, or the !! throws here.
                banners.add(banner.pictureUrl!!)
            }
            val adapter = ImageAdapter(this, banners)
            viewPager.adapter = adapter
            // The indicator is attached after the adapter is set, so it gets one dot per banner.
            circleIndicator.setViewPager(viewPager)
        }
    }

    fun registerButtonOnClick(view: View) {
        // The fields are checked in this order and only the first empty one is reported; a field
        // of only spaces is not equal to "", so it passes.
        if (name.text.toString() == "") {
            Alert.dialog(this, "Harap masukan nama Anda.")
            return
        }

        if (phone.text.toString() == "") {
            Alert.dialog(this, "Harap masukan nomor handphone Anda.")
            return
        }

        if (email.text.toString() == "") {
            Alert.dialog(this, "Harap masukan email Anda.")
            return
        }

        if (password.text.toString() == "") {
            Alert.dialog(this, "Harap masukan password Anda.")
            return
        }

        val parameters: JsonObject = API.getJSONParams(this)

        parameters.addProperty("name", name.text.toString())
        parameters.addProperty("email", email.text.toString())
        // The store preference is the int saved under employeeStoreID.
        parameters.addProperty("store_preference", Preferences(this).getInt("employeeStoreID"))
        parameters.addProperty("mobile_number", phone.text.toString())
        parameters.addProperty("password", password.text.toString())

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val request = API.createPostRequest(this, "auth/registration/", parameters)

        // The loading dialog is dismissed first, whatever the outcome.
        request!!.setCallback { error: Exception?, response: Response<JsonObject> ->
            Utils.dismissDialog(loadingDialog)

            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    Session.bootstrap(this@RegisterSelfServiceActivity, response, false)
                    val intent = Intent(this@RegisterSelfServiceActivity, MainOldSelfServiceActivity::class.java)
                    startActivity(intent)

                    // Finishing removes this screen, so Back from the main screen does not return
                    // here.
                    finish()
                }
            })
        }
    }

    fun labelLoginOnClick(view: View) {
        finish()
    }
}
