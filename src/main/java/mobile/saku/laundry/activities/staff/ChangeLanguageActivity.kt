/*
 * Lets staff switch the app language between English and Bahasa. Tapping the language already
 * stored in preferences just closes the screen. Otherwise the new code is saved, the locale is
 * applied, and the app restarts at the splash screen.
 */
package mobile.saku.laundry.activities.staff

import android.content.Intent
import android.os.Bundle
import android.view.View
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.SplashScreenActivity
import mobile.saku.laundry.core.LocaleHelper
import mobile.saku.laundry.core.Preferences

class ChangeLanguageActivity : BaseActivity() {
    companion object {
        const val ENGLISH_CODE = "en"
        /**
         * Bahasa uses the code "in", and the click handlers compare the stored "language" value
         * against this constant.
         */
        const val BAHASA_CODE = "in"
    }

    lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)

        preferences = Preferences(this)
    }

    fun englishOnClick(view: View) {
        // Choosing the current language does nothing beyond closing the screen, which avoids an
        // unneeded restart.
        if (preferences.getString("language") == ENGLISH_CODE) {
            finish()
        } else {
            changeLanguage(ENGLISH_CODE)
        }
    }

    fun bahasaOnClick(view: View) {
        if (preferences.getString("language") == BAHASA_CODE) {
            finish()
        } else {
            changeLanguage(BAHASA_CODE)
        }
    }

    fun changeLanguage(code: String) {
        // The code is saved before the restart, so the choice persists across it.
        preferences.set("language", code)
        LocaleHelper.setLocale(this, code)

        val intent = Intent(this, SplashScreenActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every existing activity, so each screen is
        // rebuilt under the new locale starting from the splash screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
