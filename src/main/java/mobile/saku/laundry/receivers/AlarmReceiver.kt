/*
 * Polls the server for an order that still needs confirming and brings it to the user's attention.
 * setAlarm arms a repeating wake-up alarm that sends broadcasts back to onReceive, and the boot
 * broadcast arms it again. On each broadcast with a network connection, onReceive either shows the
 * order whose id is already stored as "unconfirmedOrder", or asks the server for one. A returned
 * order is saved in Realm and its id stored before Utils.unconfirmedOrder is called.
 */
package mobile.saku.laundry.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Order

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Alarms are cleared when the device reboots, so the boot broadcast registers the
        // repeating alarm again and then runs the normal check.
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            setAlarm(context)
        }

        val preferences = Preferences(context)
        if (!Utils.isNetworkConnected(context)) {
            return
        }

        // A nonzero stored id means an order is already known, so it is shown without a request;
        // the server is polled only while the preference is 0.
        if (preferences.getInt("unconfirmedOrder") != 0) {
            Utils.unconfirmedOrder(context)
        }
        else {
            val request = API.createGetRequest(context, "employees/get-unconfirmed-order/", API.getJSONParams(context))
            request!!.setCallback { _, response ->
                API.handleResponseInBackground(response, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val order = response["order"]
                        if (order.isJsonNull) { return }
                        val realm = Realm.getDefaultInstance()
                        try {
                            // The order is parsed and its id stored in one transaction, and the
                            // realm is closed in finally even if parsing throws.
                            realm.executeTransaction {
                                val o = Order.fromJSON(realm, response.getAsJsonObject("order"))
                                preferences.set("unconfirmedOrder", o.id)
                            }
                        } finally {
                            realm.close()
                        }
                        Utils.unconfirmedOrder(context)
                    }
                })
            }
        }
    }

    companion object {
        fun setAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, pendingIntent) /* SET EVERY 1 MINUTE */
        }
    }
}
