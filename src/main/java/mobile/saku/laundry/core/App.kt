/*
 * Starts the libraries and saved settings once per process. Realm and Fresco are set up before any
 * screen uses them, the running version name is stored in pref appVersion, and a language saved
 * earlier is applied. The companion holds the payment method names and refreshes the push token.
 */
package mobile.saku.laundry.core

import android.app.Application
import android.content.Context

import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.messaging.FirebaseMessaging

import io.realm.Realm

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Fresco.initialize(this)

        val preferences = Preferences(this)
        preferences.set("appVersion", packageManager.getPackageInfo(packageName, 0).versionName)

        // The language picked in ChangeLanguageActivity
        val language = preferences.getString("language")
        if (language.isNotEmpty()) LocaleHelper.setLocale(this, language)
    }

    companion object {

        /** Payment method names; index = method id - 1 */
        @JvmField
        val paymentMethods = arrayOf(
            "Tunai", "QRIS", "Transfer Bank", "Kartu Debit", "Kartu Kredit", "OVO", "GoPay", "DANA",
            "Voucher", "Saldo", "Kredit", "Cashback", "Multipayment"
        )

        fun getPaymentMethods() = paymentMethods

        /* Keeps pref fcmToken current; login sends it as push_notification_key */
        fun refreshFcmToken(context: Context) {
            // The token arrives asynchronously. A failed task leaves the earlier token in place.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) Preferences(context).set("fcmToken", task.result)
            }
        }
    }
}
