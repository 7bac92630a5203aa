/*
 * Shows a static layout with one exit path: the dismiss button and Back both call closeButton.
 * That opens LoginSelfServiceActivity in a cleared new task, so no earlier screen is left on the
 * back stack.
 */
package mobile.saku.laundry.activities.old_self_services

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import mobile.saku.laundry.R

class StartMachineSuccessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_machine_success)
    }

    fun dismissOnClick(view: View) {
        closeButton()
    }

    /**
     * Back does not return to the previous screen.
     */
    override fun onBackPressed() {
        closeButton()
    }

    private fun closeButton() {
        val intent = Intent(this, LoginSelfServiceActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
