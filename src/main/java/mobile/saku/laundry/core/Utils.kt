/*
 * A grab-bag of stateless helpers shared by the app's screens, most of them reading or writing
 * values through Preferences under string keys such as "type", "employeeStoreID" and "id". Several
 * helpers combine this stored state with the local Realm database. Examples are the store check,
 * the courier location flag and the order screen launcher. Others call the server through API
 * request and response helpers and act only in onSuccess. The rest are pure formatting, masking
 * and random-code utilities.
 */
package mobile.saku.laundry.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.net.ConnectivityManager
import android.util.Base64
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.JsonObject

import io.realm.Realm

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.Random

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import mobile.saku.laundry.activities.menu.MainCourierActivity
import mobile.saku.laundry.activities.menu.MainStaffActivity
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Store
import mobile.saku.laundry.models.User

object Utils {

    /**
     * Decrypt AES encrypted text
     * @param encryptedText Encrypted text
     * @return Returns decrypted text */
    fun decryptText(encryptedText: String): String {
        // The key bytes come straight from the API constant, so their length must be a valid AES
        // key size or init throws.
        val key = SecretKeySpec(API.AES_ENCRYPT_KEY.toByteArray(), "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        // The input is Base64-decoded before decryption, padding is stripped by doFinal, and the
        // plain bytes become a String in the platform default charset.
        return String(cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT)))
    }

    /**
     * Add separator in numbers
     *
     * @param value
     * @return Returns a string value of number with separator
     */
    fun addThousandSeparator(value: Double): String {
        // The formatter uses US symbols and the default fraction limit of three digits, so
        // 1234567.891 gives "1,234,567.891" and 1234.5 gives "1,234.5".
        val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
        val symbol = formatter.decimalFormatSymbols
        symbol.groupingSeparator = ','
        formatter.decimalFormatSymbols = symbol
        return formatter.format(value)
    }

    /**
     * Dismiss dialog if it is showing
     *
     * @param dialog
     */
    fun dismissDialog(dialog: Dialog?) {
        dialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    /** Extracts the OTP code.
     * @param message */
    fun extractOTP(message: String): String? {
        // The code is taken as the last space-separated word, so "Your code is 482913" yields
        // "482913".
        val items = message.split(" ")
        if (items.isEmpty()) return null
        return items[items.size - 1]
    }

    /** Checks the logged in store's subscriptionType; type 1 shows a toast and returns false.
     * @param context */
    fun subscriptionTypeIsComplete(context: Context): Boolean {
        val preferences = Preferences(context)
        // The logged-in employee's store must already be in Realm, or the !! throws.
        val store = Store.get(preferences.getInt("employeeStoreID"))!!

        if (store.subscriptionType == 1) {
            Toast.makeText(
                context,
                "Sorry you dont have permission, please contact SAKU HOTLINE to upgrade",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        return true
    }

    /* Generate the bitmap from a vector drawable */
    fun bitmapFromVector(context: Context, vectorResId: Int): Bitmap {
        val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)!!
        // The bounds must be set before drawing, or the drawable renders nothing into the bitmap
        // of its intrinsic size.
        vectorDrawable.setBounds(
            0, 0,
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight
        )
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return bitmap
    }

    /* Check for internet connection */
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A non-null active network only means some network is up, not that the server is
        // reachable.
        return cm.activeNetworkInfo != null
    }

    /** Opens the main activity for the user's type with the unconfirmed order
     * @param context */
    fun unconfirmedOrder(context: Context) {
        val preferences = Preferences(context)

        val type = preferences.getInt("type")
        val unconfirmedOrderID = preferences.getInt("unconfirmedOrder")

        // Only the courier type opens the courier screen, and every other stored type, including a
        // missing one, falls back to the staff screen.
        val intent: Intent = when (type) {
            User.Type.COURIER.ordinal -> {
                Intent(context, MainCourierActivity::class.java)
            }
            else -> {
                Intent(context, MainStaffActivity::class.java)
            }
        }

        intent.putExtra("orderID", unconfirmedOrderID)
        intent.putExtra("type", "unconfirmed")
        // The task is cleared so the chosen main screen becomes the only activity, and NEW_TASK
        // lets a non-activity context start it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }

    /**
     * Starts the screen of an order; an order that is not stored yet (a push names only its id) is first loaded by id
     * (GET orders/details/) and stored.
     */
    fun startOrderActivity(activity: Activity, intent: Intent, orderID: Int) {
        // An order already in Realm needs no request, and the screen is started at once.
        if (Order.get(orderID) != null) {
            activity.startActivity(intent)
            return
        }
        val params = API.getJSONParams(activity)
        params.addProperty("id", orderID)
        API.createGetRequest(activity, "orders/details/", params)!!.setCallback { _, result ->
            API.handleIonResponse(activity, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // The order is written inside a transaction before the screen starts, so the
                    // screen can read it locally; if the request fails, nothing is started.
                    realm.executeTransaction { Order.fromJSON(realm, response.getAsJsonObject("order")) }
                    activity.startActivity(intent)
                }
            })
        }
    }

    /**
     * Check if the device has google play services installed
     * @return boolean
     */
    fun playServicesIsAvailable(activity: Activity): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)

        if (result != ConnectionResult.SUCCESS) {
            // The error dialog is shown only when the user can fix the problem, but false is
            // returned for any non-SUCCESS result.
            if (googleAPI.isUserResolvableError(result)) googleAPI.getErrorDialog(
                activity,
                result,
                123
            ).show()
            return false
        }
        return true
    }

    /** Save the Users Location
     * @param context
     * @param location */
    fun saveLocation(context: Context, location: Location) {
        val preferences = Preferences(context)
        // Coordinates are stored as Float, which keeps roughly six to seven significant digits.
        preferences.set("latitude", location.latitude.toFloat())
        preferences.set("longitude", location.longitude.toFloat())
    }

    /**  Checks if a location should be sent.
     * @param context */
    fun setSendLocation(context: Context) {
        val preferences = Preferences(context)
        val type = preferences.getInt("type")
        if (!Session.isAuthenticated(context)) return
        if (type != User.Type.COURIER.ordinal) return

        // Check if there is an active order
        val employeeID = preferences.getInt("employeeID")

        val realm = Realm.getDefaultInstance()

        // The query counts orders where this courier is the pickup employee with status CONFIRMED,
        // or the delivery employee with status ON_DELIVERY.
        val activeOrders = realm.where(Order::class.java)
            .beginGroup()
            .equalTo("pickupEmployee.id", employeeID)
            .equalTo("status", Order.Status.CONFIRMED.ordinal)
            .or()
            .equalTo("deliveryEmployee.id", employeeID)
            .equalTo("status", Order.Status.ON_DELIVERY.ordinal)
            .endGroup()
            .count()

        // The helper only ever sets the flag to true and never clears it.
        if (activeOrders > 0) {
            preferences.set("sendLocation", true)
        }
    }

    /* Logs out a user */
    fun logout(context: Context) {
        val dialog = LoadingDialog(context)
        dialog.show()

        val requestFuture = API.createPostRequest(
            context,
            "auth/logout/",
            API.getJSONParams(context)
        )!!

        // The loading dialog is dismissed on any response, but the session is cleared only after a
        // successful logout.
        requestFuture.setCallback { _, response ->
            dismissDialog(dialog)
            API.handleIonResponse(context, response, object :
                API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    Session.clear(context)
                }
            })
        }
    }

    /* An algorithm to generate random numbers based on the n-digits */
    fun generateRandomDigits(n: Int): Int {
        // For n=3, min is 100, range is 900 and nextInt gives 0..899, so the result is 100..999;
        // n=0 makes the range 0, and nextInt throws.
        val min: Int = Math.pow(10.0, (n - 1).toDouble()).toInt()
        val range: Int = min * 9
        return min + Random().nextInt(range)
    }

    /* Generates a code value for the QR */
    fun getQrCodeValue(context: Context): String {
        val preferences = Preferences(context)
        val firstKey = generateRandomDigits(3)
        // The stored id is zero-padded to five digits, so id 42 and keys 517 and 803 give
        // "SAKU51700042803", 15 characters long.
        val id = String.format("%05d", preferences.getInt("id"))
        val secondKey = "SAKU"

        val thirdKey = generateRandomDigits(3)

        return secondKey + firstKey + id + thirdKey
    }

    /*  Keeps at most the first 3 characters of the local part and the first 2 of the domain name, and the last domain part. */
    fun maskEmailAddress(email: String): String  {
        // An address without "@" uses the whole string as both the local and the domain part.
        val items = email.split("@")
        var emailAddress = items.first().take(3) + "****"
        val domain = items.last().split(".")
        emailAddress += "@" + domain.first().take(2) + "*****" + domain.last()
        return emailAddress
    }
}
