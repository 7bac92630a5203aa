/*
 * Login screen for the self-service flow. It shows active Realm banners in a pager, requires
 * non-empty phone and password fields, posts them to auth/login/, and on success bootstraps the
 * session and opens MainOldSelfServiceActivity. A forgot-password dialog posts an email to
 * auth/reset-password/, and another button opens registration. Both network calls follow the same
 * sequence: build params from API.getJSONParams, show a LoadingDialog, dismiss it in the callback,
 * then let API.handleIonResponse call onSuccess.
 */
package mobile.saku.laundry.activities.old_self_services

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_login_self_service.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.customers.ImageAdapter
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Banner

class LoginSelfServiceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_self_service)
        setupUI()
    }

    private fun setupUI() {
        val realm = Realm.getDefaultInstance()
        val banners = realm.where(Banner::class.java).equalTo("isActive", true).findAll()

        // With no active banners the whole banner area is removed from the layout, not just left
        // empty.
        if (banners.isEmpty()) {
            bannerLayout.visibility = View.GONE
        } else {
            bannerLayout.visibility = View.VISIBLE
            val imagePathList = arrayListOf<String>()
            for (item in banners) {
                // Each active banner must carry a pictureUrl, because a null one throws at the
                // non-null assertion.
                imagePathList.add(item.pictureUrl!!)
            }

            val myViewPagerAdapter = ImageAdapter(this, imagePathList)
            viewPager.adapter = myViewPagerAdapter
            circleIndicator.setViewPager(viewPager)
        }

    }

    fun forgotPasswordOnClick(view: View) {
        val builder = AlertDialog.Builder(this)
        val v = layoutInflater.inflate(R.layout.input_dialog, null)
        builder.setView(v)

        val inputEditText = v.findViewById<View>(R.id.input) as EditText
        builder.setTitle("Masukan email anda")
        // The typed text is sent as is, including an empty string; only the positive button
        // triggers the request.
        builder.setPositiveButton("Submit", DialogInterface.OnClickListener { dialogInterface, i ->
            val email = inputEditText.text.toString()
            forgotPassword(email)
        })

        val dialog = builder.create()
        dialog.show()
    }

    fun buttonLoginOnClick(view: View) {
        // Only an exactly empty field is rejected here, so a value of spaces passes on to the
        // request.
        if (username.text.toString() == "") {
            Alert.dialog(this, "Harap masukan nomor handphone Anda.")
            return
        }

        if (password.text.toString() == "") {
            Alert.dialog(this, "Harap masukan password Anda.")
            return
        }

        // The activity is held as context so the callback and the handler object below can use it
        // after this method returns.
        val context = this
        val params = API.getJSONParams(context).apply {
            addProperty("username", username.text.toString())
            addProperty("password", password.text.toString())
        }

        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()
        val request = API.createPostRequest(context, "auth/login/", params)
        request!!.setCallback { e, response ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(result: JsonObject) {
                    // The fields are cleared before leaving, so returning to this screen shows an
                    // empty form.
                    username.setText("")
                    password.setText("")
                    // The session is set up from the login result before the main screen starts,
                    // so that screen opens with it in place.
                    Session.bootstrap(this@LoginSelfServiceActivity, result, false)

                    val intent = Intent(this@LoginSelfServiceActivity, MainOldSelfServiceActivity::class.java)
                    startActivity(intent)
                }
            })
        }
    }

    fun registerButtonOnClick(view: View) {
        startActivity(Intent(this, RegisterSelfServiceActivity::class.java))
    }

    private fun forgotPassword(email: String) {
        val context = this
        val params = API.getJSONParams(context).apply {
            addProperty("email", email)
        }

        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()
        // The request is asserted non-null, so createPostRequest must return a request for this
        // path.
        val request = API.createPostRequest(context, "auth/reset-password/", params)
        request!!.setCallback { e, response ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(result: JsonObject) {
                    // The toast repeats the submitted email so the user can see where the link
                    // went.
                    Toast.makeText(
                        this@LoginSelfServiceActivity,
                        "Link untuk merest password telah dikirimkan ke email " + email,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }
    }
}
