/*
 * Checks for a required update and refreshes cached data on launch, then sends the user to the
 * right start screen. The data/sync callback passes the Ion response to handleResponse. If the
 * server reports a newer version code, handleResponse shows a blocking update dialog. Otherwise it
 * writes the returned stores and banners to Realm and calls openPage. A null response, a missing
 * body or a non-200 status skips both the update check and the Realm write and goes straight to
 * openPage. openPage reads the saved preferences and session, starts one destination and finishes
 * the splash.
 */
package mobile.saku.laundry.activities

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import io.realm.Realm
import java.net.HttpURLConnection
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.auth.LoginActivity
import mobile.saku.laundry.activities.menu.MainCourierActivity
import mobile.saku.laundry.activities.menu.MainCustomerActivity
import mobile.saku.laundry.activities.menu.MainStaffActivity
import mobile.saku.laundry.activities.menu.MainStaffIotMerchantActivity
import mobile.saku.laundry.activities.menu.MainWorkshopActivity
import mobile.saku.laundry.activities.offlines.OfflineMenuActivity
import mobile.saku.laundry.activities.self_services.MainSelfServiceActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Banner
import mobile.saku.laundry.models.Store
import mobile.saku.laundry.models.User

class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)

        val context = this
        val params = API.getJSONParams(context)
        val future = API.createGetRequest(context, "data/sync", params)
        // Only the response is passed on, and handleResponse's null and status checks decide
        // whether to sync or just move on.
        future!!.setCallback(object : FutureCallback<com.koushikdutta.ion.Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: com.koushikdutta.ion.Response<JsonObject>?) {
                handleResponse(response);
            }
        })
    }

    fun handleResponse(result: com.koushikdutta.ion.Response<JsonObject>?) {
        if (result == null) return openPage()
        if (result.result == null) return openPage()
        val code = result.headers.code()
        val response = result.result
        // A failed sync still opens the next page, so the app stays usable with whatever stores
        // and banners Realm already holds.
        if (code != HttpURLConnection.HTTP_OK) return openPage()
        if (response.has("version_code")) {
            val packageInfo = this.packageManager.getPackageInfo(this.packageName, 0)
            val versionCode = response.get("version_code").asInt
            // Example: the server sends version_code 42 and the installed build is 41, so the
            // dialog appears and the method returns without syncing or navigating. Equal or lower
            // codes fall through to the Realm write.
            if (versionCode > packageInfo.versionCode) {
                var description = getResourcesString(this, R.string.splashscreen_description)
                // A force_update_message from the server replaces the bundled resource text.
                if (response.has("force_update_message")) {
                    description = response.get("force_update_message").asString
                }

                val builder = AlertDialog.Builder(this)
                builder.setMessage(description)

                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "mobile.saku.laundry")))
                            } catch (e: ActivityNotFoundException) {
                                startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + "mobile.saku.laundry")))
                            }
                        }
                    })

                // The dialog has only an OK button and the method returns right after showing it,
                // so the app stays on the splash screen until the user updates.
                val dialog = builder.create()
                dialog.show()
                return
            }
        }

        var realm = Realm.getDefaultInstance()
        // Stores and banners are written in one transaction, so if parsing either array throws,
        // Realm cancels the whole write. The "stores" and "banners" keys are read without has()
        // checks. openPage is called from inside the transaction body, before the commit.
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val stores = response.get("stores").asJsonArray
                Store.fromJSONArray(realm, stores)

                val banners = response.get("banners").asJsonArray
                Banner.fromJSONArray(realm, banners)

                openPage()
            }
        })
    }

    /**
     * Offline mode takes priority over everything else. Otherwise an authenticated session goes to
     * a home screen picked by user type, and anyone without a session goes to login.
     */
    fun openPage() {
        val context = this
        val preferences = Preferences(context)
        val offlineMode = preferences.getBoolean("offlineMode")
        // offline mode checking
        if (offlineMode) {
            startActivity(Intent(context, OfflineMenuActivity::class.java))
            finish()
            return
        }
        // end offline mode checking
        val intent = if (Session.isAuthenticated(context)) {
            // selfServiceMode is checked before the type and overrides it. The other branches
            // compare the stored int with User.Type ordinals, so it must follow the enum's
            // declaration order. Any value that matches no branch falls through to
            // MainCourierActivity.
            val userType = preferences.getInt("type")
            if (preferences.getBoolean("selfServiceMode")) {
                Intent(context, MainSelfServiceActivity::class.java)
            } else if (userType == User.Type.CUSTOMER.ordinal) {
                Intent(context, MainCustomerActivity::class.java)
            } else if (userType == User.Type.EMPLOYEE.ordinal) {
                Intent(context, MainStaffActivity::class.java)
            } else if (userType == 12) {
                Intent(context, MainStaffIotMerchantActivity::class.java)
            } else if (userType == User.Type.WORKSHOP.ordinal) {
                Intent(context, MainWorkshopActivity::class.java)
            } else {
                Intent(context, MainCourierActivity::class.java)
            }
        } else {
            Intent(context, LoginActivity::class.java)
        }
        // Finishing removes the splash from the back stack, so Back from the destination does not
        // rerun the sync.
        startActivity(intent)
        finish()
    }

}
