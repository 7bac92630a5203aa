/*
 * Serves as the courier's home screen: it either forwards straight to a pickup's details when
 * launched for an unconfirmed pickup, or starts location reporting and the alarm and then offers
 * buttons into the pickup, delivery, order and password screens. Each time it resumes it refetches
 * the courier's store from the server and writes the store, and the payment methods when sent,
 * into Realm. The exit flag ties onResume and onBackPressed together, so leaving the app takes two
 * back presses with no resume in between.
 */
package mobile.saku.laundry.activities.menu

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseSendLocationActivity
import mobile.saku.laundry.activities.auth.ChangePasswordActivity
import mobile.saku.laundry.activities.courier.CourierPickupDetailsActivity
import mobile.saku.laundry.activities.courier.DeliveryListActivity
import mobile.saku.laundry.activities.courier.PickupListActivity
import mobile.saku.laundry.activities.staff.orders.StaffOrderActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.PaymentMethod
import mobile.saku.laundry.models.Store
import mobile.saku.laundry.receivers.AlarmReceiver

class MainCourierActivity : BaseSendLocationActivity() {
    /**
     * Set by the first back press and cleared in onResume; while it is true, the next back press
     * goes to the default handler.
     */
    var exit = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_courier)
        // Defaults to 0 when the extra is missing, and is only used in the unconfirmed branch
        // below.
        val orderID = intent.getIntExtra("orderID", 0)
        // Opened from a notification about an unconfirmed pickup: jump straight to its details
        if (intent.getStringExtra("type") == "unconfirmed") {
            // This local shadows the activity's own intent property for the rest of the block.
            val intent = Intent(this, CourierPickupDetailsActivity::class.java)
            intent.putExtra("id", orderID)
            intent.putExtra("shortcut", true)
            Utils.startOrderActivity(this, intent, orderID)
            // Returning here skips Utils.setSendLocation and AlarmReceiver.setAlarm, so those run
            // only on a normal launch.
            return
        }
        Utils.setSendLocation(this)
        AlarmReceiver.setAlarm(this)
    }

    fun pickupOnClick(view: View) {
        startActivity(Intent(this, PickupListActivity::class.java))
    }

    fun deliveryOnClick(view: View) {
        startActivity(Intent(this, DeliveryListActivity::class.java))
    }

    fun transactionOnClick(view: View) {
        startActivity(Intent(this, StaffOrderActivity::class.java))
    }

    fun changePasswordOnClick(view: View) {
        startActivity(Intent(this, ChangePasswordActivity::class.java))
    }

    fun logoutButtonOnClick(view: View) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Anda yakin akan keluar?")
        builder.setPositiveButton("Ya") { dialog, which -> Utils.logout(this@MainCourierActivity) }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    fun logoOnClick(view: View) {
        val preferences = Preferences(this)
        // Only reads the stored sendLocation flag and sendLocationCount counter to build the
        // toast; nothing is changed.
        if (preferences.getBoolean("sendLocation")) Toast.makeText(this, "Aktif melapor lokasi (" + preferences.getInt("sendLocationCount") + ")", Toast.LENGTH_SHORT).show() else Toast.makeText(this, "Sedang tidak melapor lokasi", Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        exit = false
        // Runs on every resume, so the store data is refreshed whenever this menu comes back into
        // view.
        getStoreDetails()
    }

    override fun onBackPressed() {
        if (exit) super.onBackPressed() else {
            Toast.makeText(this, "Tekan sekali lagi untuk keluar aplikasi", Toast.LENGTH_LONG).show()
            exit = true
        }
    }

    fun getStoreDetails() {
        val dialog = LoadingDialog(this)
        dialog.show()
        val jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("id", Preferences(this).getInt("employeeStoreID"))
        // The !! throws if createGetRequest returns null; the dialog is dismissed before the
        // response is checked, so it closes whether or not the request succeeded.
        API.createGetRequest(this, "stores/details", jsonParams)!!.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this@MainCourierActivity, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val r = Realm.getDefaultInstance()
                    r.executeTransaction {
                        Store.fromJSON(r, response["store"].asJsonObject)
                        // Payment methods are replaced wholesale only when the store carries
                        // payment_method_setting: all stored PaymentMethod rows are deleted and
                        // rebuilt from the array in the same transaction as the store, and when
                        // the key is absent the old rows stay.
                        if (response["store"].asJsonObject.has("payment_method_setting")) {
                            r.where(PaymentMethod::class.java).findAll().deleteAllFromRealm()
                            PaymentMethod.fromJSONArray(r, response["store"].asJsonObject["payment_method_setting"].asJsonArray)
                        }
                    }
                }
            })
        }
    }
}
