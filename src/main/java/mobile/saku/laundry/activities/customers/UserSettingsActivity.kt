/*
 * Shows the signed-in user's profile from stored preferences, together with a QR code built from
 * Utils.getQrCodeValue. It links to the QR display, profile editing, password change, contact and
 * logout. Screens opened for a result refresh the views when they return RESULT_OK.
 */
package mobile.saku.laundry.activities.customers

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.auth.ChangePasswordActivity
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils

import net.glxn.qrgen.android.QRCode

class UserSettingsActivity : BaseActivity() {
    lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_settings)

        preferences = Preferences(this)

        setupViews()
    }

    /**
     * The request code is not checked, and every child here is started with 0, so any child
     * returning RESULT_OK rereads preferences into the views.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            setupViews()
        }
    }

    /**
     * Runs on create and again after a successful child activity; each call rereads the stored
     * values and rebuilds the QR bitmap.
     */
    fun setupViews() {
        val userNameText = findViewById<TextView>(R.id.name)
        userNameText.text = preferences.getString("name")

        val emailText = findViewById<TextView>(R.id.email)
        emailText.text = preferences.getString("email")

        val userMobileNumber = findViewById<TextView>(R.id.mobile_number)
        userMobileNumber.text = preferences.getString("mobileNumber")

        val qrCode = findViewById<ImageView>(R.id.qrCode)
        val qrCodeValue = Utils.getQrCodeValue(this)
        qrCode.setImageBitmap(QRCode.from(qrCodeValue).bitmap())
    }

    fun qrCodeOnClick(view: View) {
        startActivity(Intent(this, QrCodeDisplayActivity::class.java))
    }

    fun editProfileOnClick(view: View) {
        startActivityForResult(Intent(this, EditProfileActivity::class.java), 0)
    }

    fun changePasswordOnClick(view: View) {
        val intent = Intent(this, ChangePasswordActivity::class.java)
        intent.putExtra("hideLabelStaff", true)
        startActivityForResult(intent, 0)
    }

    fun contactUsOnClick(view: View) {
        startActivityForResult(Intent(this, ContactUsActivity::class.java), 0)
    }

    /**
     * Logout runs only after the user confirms with Ya; Tidak has no listener and just closes the
     * dialog.
     */
    fun logoutOnClick(view: View) {
        val builder = AlertDialog.Builder(this)

        builder.setMessage("Yakin akan keluar?")

        builder.setPositiveButton("Ya", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                Utils.logout(this@UserSettingsActivity)
            }
        })

        builder.setNegativeButton("Tidak", null)

        builder.show()
    }
}
