/*
 * Logs an employee in against the locally stored Realm records with no network call, or replaces
 * local data with a generated default set. Both paths end in loginOfflineMode, which sets the
 * "offlineMode" preference and opens the offline menu as the only activity in a fresh task. The
 * default path also sets "offlineModeWithDefault", wipes employees and machines, and seeds twenty
 * machines first.
 */
package mobile.saku.laundry.activities.offlines

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.BaseEmployee
import mobile.saku.laundry.models.Employee
import mobile.saku.laundry.models.Machine

class OfflineLoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_login)
    }

    /**
     * Both fields are checked before any query, so empty input never reaches Realm; each failure
     * shows an alert and stops.
     */
    fun buttonLoginOnClick(view: View) {
        val usernameEditText = this.findViewById<EditText>(R.id.username)
        if (usernameEditText.text.toString() == "") {
            Alert.dialog(this, getResourcesString(this, R.string.login_page_username_required_message))
            return
        }
        val passwordEditText = this.findViewById<EditText>(R.id.password)
        if (passwordEditText.text.toString() == "") {
            Alert.dialog(this, getResourcesString(this, R.string.login_page_password_required_message))
            return
        }
        val username = this.findViewById<EditText>(R.id.username).text.toString()
        val password = this.findViewById<EditText>(R.id.password).text.toString()
        val realm = Realm.getDefaultInstance()
        // The username lookup is separate from the password check so that a missing user and a
        // wrong password get different alerts.
        val user = realm.where(Employee::class.java).equalTo("username", username).findAll()
        if (user.size == 0) {
            Alert.dialog(this, "Username tidak ditemukan")
            return
        }
        // Narrows the username matches, not all employees, to a record whose authKey equals the
        // typed password; any one match is enough.
        val userData = user.where().equalTo("authKey", password).findFirst()
        if (userData != null) {
            this.loginOfflineMode()
        } else {
            Alert.dialog(this,"Password tidak sesuai")
        }
    }

    fun loginOfflineMode() {
        val pref = Preferences(this)
        pref.set("offlineMode", true)
        val intent = Intent(this, OfflineMenuActivity::class.java)
        // Clearing the task removes the OTP and login screens from the back stack, so Back from
        // the menu cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    fun defaultModeOnClick(view: View) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Apakah kamu yakin mau masuk dengan default mode?")
        builder.setPositiveButton("Ya") { dialog, _ ->
            this.setDefaultMode()
        }
        builder.setNegativeButton("Tidak", null)
        builder.show()
    }

    fun setDefaultMode() {
        val pref = Preferences(this)
        pref.set("offlineModeWithDefault", true)
        val realm = Realm.getDefaultInstance()
        // The wipe is committed in its own transaction before seeding starts, so the seed writes
        // into empty machine, employee and base employee tables.
        realm.beginTransaction()
        realm.where(Employee::class.java).findAll().deleteAllFromRealm()
        realm.where(BaseEmployee::class.java).findAll().deleteAllFromRealm()
        realm.where(Machine::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        // Seeds ten wash machines (type 1) with id and staId 1 to 10 and ten dry machines (type 2)
        // with 11 to 20, all active, zero price, 60 for every duration and integrationType 2; the
        // menu counts machines by these type values.
        realm.executeTransaction { realmTemp ->
            (1..10).forEach { i ->
                val machine = Machine()
                machine.id = i
                machine.staId = i
                machine.name = "Machine Wash $i"
                machine.type = 1
                machine.duration = 60
                machine.washDuration = 60
                machine.dryDuration = 60
                machine.extraWashDuration = 60
                machine.extraDryDuration = 60
                machine.integrationType = 2
                machine.price = 0.00
                machine.isActive = true
                // The last address part is 100 + i here and 110 + i for dry machines, so wash ends
                // run 101 to 110 and dry 111 to 120 without overlap.
                machine.ipAddress = "192.168.1.${(100 + i)}"
                machine.port = "80"
                realmTemp.copyToRealmOrUpdate(machine)
            }
            (1..10).forEach { i ->
                val machine = Machine()
                machine.id = i + 10
                machine.staId = i + 10
                machine.name = "Machine Dry $i"
                machine.type = 2
                machine.duration = 60
                machine.washDuration = 60
                machine.dryDuration = 60
                machine.extraWashDuration = 60
                machine.extraDryDuration = 60
                machine.integrationType = 2
                machine.price = 0.00
                machine.isActive = true
                machine.ipAddress = "192.168.1.${(110 + i)}"
                machine.port = "80"
                realmTemp.copyToRealmOrUpdate(machine)
            }
        }
        this.loginOfflineMode()
    }

}
