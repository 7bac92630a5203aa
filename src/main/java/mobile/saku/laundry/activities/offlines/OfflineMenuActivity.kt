/*
 * Main offline screen: shows wash and dry machine counts from Realm, stores the chosen integration
 * type and optional IP config in preferences, and routes to machine selection or OTP entry. A
 * countdown started on every resume runs until the "offlineExpiredTime" preference saved by the
 * OTP screen. When it ends, logout clears the "offlineMode" flag and restarts at the splash screen
 * in a fresh task.
 */
package mobile.saku.laundry.activities.offlines

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import io.realm.Realm

import java.util.Date
import java.util.concurrent.TimeUnit

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.SplashScreenActivity
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.models.Machine

class OfflineMenuActivity : BaseActivity() {

    lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_menu)
        preferences = Preferences(this)
        val realm = Realm.getDefaultInstance()
        // Type 1 is counted as wash and type 2 as dry, the same values washOnClick and dryOnClick
        // pass as the "type" extra.
        val washTotal = realm.where(Machine::class.java).equalTo("type", 1).count()
        val washTotalTextView = this.findViewById<TextView>(R.id.washTotalTextView)
        washTotalTextView.text = "$washTotal machines"

        val dryTotal = realm.where(Machine::class.java).equalTo("type", 2).count()
        val dryTotalTextView = this.findViewById<TextView>(R.id.dryTotalTextView)
        dryTotalTextView.text = "$dryTotal machines"

        /**
         * Init Spinner
         */
        val integrationArray = arrayOf("Tipe 1", "Tipe 2", "Tipe 3", "Tipe 4")
        val adapter = ArrayAdapter(this, R.layout.simple_spinner, integrationArray)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = this.findViewById<Spinner>(R.id.typeSpinner)
        spinner.adapter = adapter
        val ipConfig = this.findViewById<EditText>(R.id.ipConfigEditText)
        // Every edit rewrites "offlineModeIntegrationIPConfig" with the field's full current text,
        // read back from the view rather than from s.
        ipConfig.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                preferences.set("offlineModeIntegrationIPConfig", this@OfflineMenuActivity.findViewById<EditText>(R.id.ipConfigEditText).text.toString())
            }
        })
        this.findViewById<Spinner>(R.id.typeSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, l: Long) {
                // Spinner positions 0 to 3 are stored as types 1 to 4, so choosing "Tipe 3" stores
                // 3.
                preferences.set("offlineModeIntegration", position + 1)
                // Types 1 and 3 show the IP field and store its current value; types 2 and 4 hide
                // it and delete the stored IP config so no stale value remains.
                if ((position == 0) || (position == 2)) {
                    // IP Config
                    this@OfflineMenuActivity.findViewById<LinearLayout>(R.id.machineLayout).visibility = View.VISIBLE
                    preferences.set("offlineModeIntegrationIPConfig", this@OfflineMenuActivity.findViewById<EditText>(R.id.ipConfigEditText).text.toString())
                } else {
                    this@OfflineMenuActivity.findViewById<LinearLayout>(R.id.machineLayout).visibility = View.GONE
                    preferences.delete("offlineModeIntegrationIPConfig")
                }
            }
            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }
        // Starts on position 1, so with no user choice the stored type is 2 and the IP config
        // preference is removed once the listener fires.
        this.findViewById<Spinner>(R.id.typeSpinner).setSelection(1)
    }

    /**
     * Starting the countdown here recomputes the remaining time from the stored expiry each time
     * the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        this.setupCountDown()
    }

    /**
     * Opens machine selection without a "type" extra, unlike washOnClick and dryOnClick.
     */
    fun stopMachineOnClick(view: View) {
        this.startActivity(Intent(this, OfflineMachineSelectionActivity::class.java))
    }

    fun nextOnClick(view: View) {
        this.startActivity(Intent(this, OfflineOTPInputActivity::class.java))
    }

    fun washOnClick(view: View) {
        val intent = Intent(this, OfflineMachineSelectionActivity::class.java)
        intent.putExtra("type", 1)
        this.startActivity(intent)
    }

    fun dryOnClick(view: View) {
        val intent = Intent(this, OfflineMachineSelectionActivity::class.java)
        intent.putExtra("type", 2)
        this.startActivity(intent)
    }

    fun logoutOnClick(view: View) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Anda yakin akan keluar?")
        builder.setPositiveButton("Ya") { dialog, _ ->
            this.logout()
        }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    /**
     * Removing "offlineMode" undoes the flag set at offline login; the cleared task then starts
     * from the splash screen.
     */
    fun logout() {
        preferences.delete("offlineMode")
        val intent = Intent(this, SplashScreenActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        this.startActivity(intent)
        finish()
    }

    fun setupCountDown() {
        // Remaining time is the stored expiry minus the current time, both in epoch milliseconds.
        val offlineExpiredTime = preferences.getLong("offlineExpiredTime") - Date().time
        object: CountDownTimer(offlineExpiredTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Each unit is taken modulo the next larger one; for example 5,430,000 ms left
                // shows 01:30:30, and a full day or more wraps the hours.
                val hms = java.lang.String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % TimeUnit.DAYS.toHours(1),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1))
                this@OfflineMenuActivity.findViewById<TextView>(R.id.countDownTextView).text = hms
            }
            /**
             * Expiry shows a toast and then runs the same logout as the confirmed dialog, without
             * asking.
             */
            override fun onFinish() {
                Toast.makeText(this@OfflineMenuActivity, "Waktu anda habis", Toast.LENGTH_SHORT).show()
                this@OfflineMenuActivity.logout()
            }
        }.start()
    }
}
