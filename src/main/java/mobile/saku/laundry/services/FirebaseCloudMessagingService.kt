/*
 * Turns push messages into notifications for a signed-in user who has not disabled them.
 * onNewToken keeps the latest messaging token in preferences. onMessageReceived picks the activity
 * to open from the message "type" and the stored user type, and records order ids or the payment
 * time in preferences. It then builds and posts the notification. Every message except
 * payment_completed is forced, so it also goes through setForceNotification for a loud sound and
 * long vibration.
 */
package mobile.saku.laundry.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser

import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.menu.MainCourierActivity
import mobile.saku.laundry.activities.menu.MainCustomerActivity
import mobile.saku.laundry.activities.menu.MainStaffActivity
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.models.User

class FirebaseCloudMessagingService : FirebaseMessagingService() {
    /**
     * Used both as the channel id and as the channel's visible name on Android O and later.
     */
    val NOTIFICATION_CHANNEL_ID = "Saku"

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        Preferences(this).set("fcmToken", newToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        val context = this

        val preferences = Preferences(context)

        if (!Session.isAuthenticated(context) || preferences.getBoolean("disableNotification")) {
            return
        }

        val message = data["body"]
        val title = data["title"]

        // Default target, kept for messages without both "type" and "data" and for types not
        // handled below.
        var intent = Intent(context, MainCustomerActivity::class.java)

        var force = true
        if (data.containsKey("type") && data.containsKey("data")) {
            val type = data["type"]
            val userType = preferences.getInt("type")

            // "data" carries a JSON object as a string, and the order-related types read its
            // integer "id".
            val taskData = JsonParser().parse(data["data"]).asJsonObject

            // Only employees and couriers are notified of orders; any other user type returns with
            // nothing posted. The id saved as "unconfirmedOrder" makes AlarmReceiver show that
            // order instead of polling.
            if (type == "order") {
                if (userType == User.Type.EMPLOYEE.ordinal) {
                    intent = Intent(context, MainStaffActivity::class.java)
                }
                else if (userType == User.Type.COURIER.ordinal) {
                    intent = Intent(context, MainCourierActivity::class.java)
                    intent.putExtra("type", "unconfirmed")
                }
                else { return }

                val orderID = taskData["id"].asInt
                preferences.set("unconfirmedOrder", orderID)
                intent.putExtra("orderID", orderID)
            }
            else if (type == "success_delivery" || type == "confirm_pickup") {
                if (userType != User.Type.CUSTOMER.ordinal) {
                    return
                }
                intent = Intent(context, MainCustomerActivity::class.java)
                val orderID = taskData["id"].asInt
                intent.putExtra("orderID", orderID)
            }
            else if (type == "payment_completed") {
                // In self-service mode the intent names no component. Customers keep the default
                // target.
                if (preferences.getBoolean("selfServiceMode")) {
                    intent = Intent()
                }
                else if (userType == User.Type.EMPLOYEE.ordinal) {
                    intent = Intent(context, MainStaffActivity::class.java)
                }
                else if (userType == User.Type.COURIER.ordinal) {
                    intent = Intent(context, MainCourierActivity::class.java)

                }

                // Payments skip the forced alert, and the arrival time in epoch milliseconds is
                // stored as "paymentCompleted".
                force = false
                preferences.set("paymentCompleted", Date().time)
            }
            else if (type == "new_transfer_item") {
                intent = Intent(context, MainStaffActivity::class.java)
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes notifications that open the same activity
        // share one pending intent. Each new message replaces its extras, so earlier notifications
        // carry the latest orderID.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        var notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(title)
            .setColor(6992842)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setPriority(NotificationManager.IMPORTANCE_HIGH)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // Channels exist only from Android O. Creating one that already exists does not reset
        // settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val name = NOTIFICATION_CHANNEL_ID
            val notificationChannel = NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT)

            notificationManager.createNotificationChannel(notificationChannel)

        }

        // Force notification
        if (force) {
            notificationBuilder = setForceNotification(notificationBuilder)
        }

        // The current time in milliseconds, truncated to Int, serves as the id, so each message
        // normally gets its own notification instead of replacing the last one.
        notificationManager.notify(Date().time.toInt(), notificationBuilder.build())
    }

    /**
     * Adds the high_alert sound and a vibration pattern to the builder: wait 1 s, vibrate 5 s,
     * pause 1 s, vibrate 5 s, then 1 s off. On Android O and later the builder's sound and
     * vibration are ignored in favour of the channel's settings, so the method plays the ringtone
     * and runs the pattern once (repeat -1) directly.
     */
    fun setForceNotification(builder : NotificationCompat.Builder) : NotificationCompat.Builder {
        builder.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.high_alert))
            .setVibrate(longArrayOf(1000, 5000, 1000, 5000, 1000))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            val soundUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.high_alert)
            RingtoneManager.getRingtone(applicationContext, soundUri).play()

            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(1000, 5000, 1000, 5000, 1000), -1))
        }
        return builder
    }
}
