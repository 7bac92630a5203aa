/*
 * Serves as the workshop staff's home screen, whose handlers open the workshop transaction list,
 * the password change screen, or a logout confirmation.
 */
package mobile.saku.laundry.activities.menu

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.auth.ChangePasswordActivity
import mobile.saku.laundry.activities.workshops.WorkshopTransactionListActivity
import mobile.saku.laundry.core.Utils

class MainWorkshopActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_workshop)
    }

    fun transferOnClick(view: View) {
        val i = Intent(this, WorkshopTransactionListActivity::class.java)
        // Marks the list as opened for the workshop; how the flag is read is up to
        // WorkshopTransactionListActivity.
        i.putExtra("forWorkshop", true)
        startActivity(i)
    }

    fun changePasswordOnClick(view: View) {
        startActivity(Intent(this, ChangePasswordActivity::class.java))
    }

    fun logoutButtonOnClick(view: View) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Anda yakin akan keluar?")
        // Logout happens only on the positive button; the negative button has no listener, so it
        // just closes the dialog.
        builder.setPositiveButton("Ya") { dialog, which -> Utils.logout(this@MainWorkshopActivity) }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }
}
