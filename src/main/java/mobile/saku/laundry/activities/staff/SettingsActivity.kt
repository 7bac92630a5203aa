/*
 * Staff settings screen: it shows two stored "disable" flags as switches, shows the app version
 * and loads the store's CS password from the "stores/details" endpoint. Other rows open
 * sub-screens or run confirm-then-act flows: logout, uploading locally stored request logs, and
 * syncing phone contacts. Contact sync runs from the permission check to getContact, which reads
 * the cursor, then to a confirmation dialog, then to bulkCreate, which posts the list. Each
 * network call shows a LoadingDialog and dismisses it in the callback before passing the result to
 * API.handleIonResponse, and only the success branch changes the UI or local data.
 */
package mobile.saku.laundry.activities.staff

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.realm.Realm

import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.auth.ChangePasswordActivity
import mobile.saku.laundry.activities.staff.bypass.ByPassListActivity
import mobile.saku.laundry.activities.staff.print.PrintTestActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.ContactHelper
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.RequestLog

class SettingsActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any switch listener is attached, so the listeners can rely on it
     * being set.
     */
    lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        preferences = Preferences(this)

        // The send-log row is made visible only when this flag is true; otherwise its visibility
        // stays whatever the layout gives it.
        if (preferences.getBoolean("employeeStoreTrackLogRequest")) {
            findViewById<LinearLayout>(R.id.sendLogLayout).visibility = View.VISIBLE
        }

        // The stored keys are negative, so each switch shows the inverse: disableNotification =
        // true shows the notification switch off.
        findViewById<Switch>(R.id.notificationSwitch).isChecked = !preferences.getBoolean("disableNotification")
        findViewById<Switch>(R.id.autoLogoutSwitch).isChecked = !preferences.getBoolean("disableAutoLogout")

        // Listeners are attached after the initial isChecked values are set, so restoring the
        // state does not write the same values back to preferences.
        findViewById<Switch>(R.id.notificationSwitch).setOnCheckedChangeListener { _, isChecked ->
            preferences.set("disableNotification", !isChecked)
        }

        findViewById<Switch>(R.id.autoLogoutSwitch).setOnCheckedChangeListener { _, isChecked ->
            preferences.set("disableAutoLogout", !isChecked)
        }

        findViewById<TextView>(R.id.versionTextView).text = "${getResourcesString(R.string.settings_version)} ${preferences.getString("appVersion")}"

        getStoreDetails()
    }

    fun backIconOnClick(v: View) {
        finish()
    }

    /**
     * Sends the stored employeeStoreID as "id"; on success only forcePasswordTextView changes.
     */
    fun getStoreDetails() {
        val loader = LoadingDialog(this)
        loader.show()

        val params = API.getJSONParams(this)
        params.addProperty("id", Preferences(this).getInt("employeeStoreID"))

        val request = API.createGetRequest(this, "stores/details", params)
        request!!.setCallback { _, result ->
            Utils.dismissDialog(loader)

            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val store = response.getAsJsonObject("store")
                    // Masked placeholder when the store has no CS password set
                    val csPassword = if (store.has("csPassword")) {
                        if (!store.get("csPassword").isJsonNull)
                            store.get("csPassword").asString
                        else "XXXXXX"
                    } else "XXXXXX"

                    findViewById<TextView>(R.id.forcePasswordTextView).text = csPassword
                }
            })
        }
    }

    fun changePasswordOnClick(v: View) {
        startActivity(Intent(this, ChangePasswordActivity::class.java))
    }

    fun changeLanguageOnClick(v: View) {
        startActivity(Intent(this, ChangeLanguageActivity::class.java))
    }

    fun bypassIotOnClick(v: View) {
        startActivity(Intent(this, ByPassListActivity::class.java))
    }

    fun merchantRelationOnClick(v: View) {
        startActivity(Intent(this, MerchantRelationActivity::class.java))
    }

    fun printTestOnClick(v: View) {
        startActivity(Intent(this, PrintTestActivity::class.java))
    }

    /**
     * Nothing is sent unless the user confirms; the dismiss button has a null listener, so it just
     * closes the dialog.
     */
    fun sendLogOnClick(v: View) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getResourcesString(R.string.settings_send_logs_confirmation))

        builder.setPositiveButton(getResourcesString(R.string.yes)) { _, _ ->
            sendLogRequest()
        }

        builder.setNegativeButton(getResourcesString(R.string.dismiss), null)
        builder.show()
    }

    /**
     * Utils.logout runs only from the positive button; dismissing leaves the session untouched.
     */
    fun logoutOnClick(v: View) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getResourcesString(R.string.settings_logout_confirmation))

        builder.setPositiveButton(getResourcesString(R.string.yes)) { _, _ ->
            Utils.logout(this)
        }

        builder.setNegativeButton(getResourcesString(R.string.dismiss), null)
        builder.show()
    }

    fun syncContactOnClick(v: View) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            val permission = arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
            // Request code 1 is not compared again in onRequestPermissionsResult, which reacts to
            // any request result the same way.
            ActivityCompat.requestPermissions(this, permission, 1)
        } else {
            getContact()
        }
    }

    /**
     * Reads every contact that ContactHelper returns for an empty filter, taking column 1 as the
     * name and column 2 as the number, and asks for confirmation before anything is uploaded.
     */
    fun getContact() {
        val contacts = mutableListOf<Contact>()

        val cursor = ContactHelper.getContactCursor(contentResolver, "")

        if (cursor != null) {
            // The loop starts from wherever the helper left the cursor and stops at isAfterLast
            // without calling moveToFirst itself.
            while (!cursor.isAfterLast) {
                val name = cursor.getString(1)
                val no = cursor.getString(2)

                contacts.add(Contact(name, no))

                cursor.moveToNext()
            }

            // A null cursor skips both branches, so the user gets neither this toast nor a dialog;
            // with 25 contacts the dialog asks about uploading 25 contacts.
            if (contacts.size == 0) {
                Toast.makeText(this, "Tidak ada kontak terbaca", Toast.LENGTH_LONG).show()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Yakin akan mengupload ${contacts.size} kontak ke cloud?")

                builder.setPositiveButton("Ya") { _, _ ->
                    bulkCreate(contacts)
                }

                builder.setNegativeButton("Tidak", null)
                builder.show()
            }
        }
    }

    /**
     * Each Contact becomes {"name", "mobile_number"} in a "customers" array posted to
     * users/bulk-create/.
     */
    private fun bulkCreate(contacts: List<Contact>) {
        val customers = JsonArray()
        for (item in contacts) {
            val data = JsonObject()
            data.addProperty("name", item.name)
            data.addProperty("mobile_number", item.mobileNumber)
            customers.add(data)
        }

        val params = API.getJSONParams(this)
        params.add("customers", customers)

        val loader = LoadingDialog(this)
        loader.show()

        val request = API.createPostRequest(this, "users/bulk-create/", params)
        request!!.setCallback { _, result ->
            Utils.dismissDialog(loader)

            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // The count in the toast comes from the server's "total" field, not from
                    // contacts.size.
                    val total = response.get("total").asInt
                    Toast.makeText(this@SettingsActivity, "${total.toString()} kontak berhasil di upload", Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant is checked. The array order here comes from syncContactOnClick's
        // request, so index 0 is WRITE_CONTACTS, and that alone decides whether contacts are read.
        // An empty result array counts as denied.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getContact()
        } else {
            Toast.makeText(this, "Butuh permission untuk sync kontak", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds one text block from all stored RequestLog entries, sorted by date, and posts it with
     * the store ID and the current time in ISO form.
     */
    private fun sendLogRequest() {
        val realm = Realm.getDefaultInstance()
        val logs = realm.where(RequestLog::class.java).findAll().sort("date")

        // An empty log store stops here with a short toast, and no request or loader is created.
        if (logs.size == 0) {
            Toast.makeText(this, getResourcesString(R.string.settings_logs_is_empty), Toast.LENGTH_SHORT).show()
            return
        }

        // Each detail gets a trailing newline: two logs "A" and "B" give "A\nB\n".
        var detail = ""
        for (log in logs) {
            detail += "${log.detail}\n"
        }

        val params = API.getJSONParams(this)
        params.addProperty("store", Preferences(this).getInt("employeeStoreID"))
        params.addProperty("detail", detail)
        params.addProperty("date", DateUtils.toISOString(Date()))

        val loader = LoadingDialog(this)
        loader.show()

        val request = API.createPostRequest(this, "logs/add/", params)
        request!!.setCallback { _, result ->
            Utils.dismissDialog(loader)

            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // Logs are deleted only after the server reports success, so a failed upload
                    // keeps them for another attempt.
                    realm.executeTransaction {
                        logs.deleteAllFromRealm()
                    }

                    Toast.makeText(this@SettingsActivity, getResourcesString(R.string.settings_logs_successfully_send), Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /**
     * A holder for one cursor row: the display name and the raw number string, with no formatting
     * applied.
     */
    class Contact(val name: String, val mobileNumber: String)
}
