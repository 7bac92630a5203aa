/*
 * Adds a settings click handler that opens UserSettingsActivity to the shared base activity.
 */
package mobile.saku.laundry.activities.customers

import android.content.Intent
import android.view.View

open class BaseActivity : mobile.saku.laundry.activities.BaseActivity() {

    fun settingsIconOnClick(view: View) {
        val intent = Intent(this, UserSettingsActivity::class.java)
        startActivity(intent)
    }

}
