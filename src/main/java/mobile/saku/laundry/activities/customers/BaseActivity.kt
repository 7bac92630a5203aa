package mobile.saku.laundry.activities.customers

import android.content.Intent
import android.view.View

import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts a settings icon click handler so customer screens that extend it share it.
 */
open class BaseActivity : AppCompatActivity() {

    fun settingsIconOnClick(view: View) {
        val intent = Intent(this, UserSettingsActivity::class.java)
        startActivity(intent)
    }

}
