/*
 * Ties the location reports to the screen's visible lifetime. onResume posts locationSender at
 * once, each run reposts itself, and onPause removes it, so a screen in the background sends
 * nothing. preferences must be set in onCreate before the first run reads it.
 */
package mobile.saku.laundry.activities

import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils

/**
 * Courier screens. While pref sendLocation is true (an order is being picked up or delivered),
 * the last known location is sent every 10 seconds and pref sendLocationCount counts the sends.
 */
open class BaseSendLocationActivity : BaseActivity() {

    lateinit var preferences: Preferences

    private val handler = Handler(Looper.getMainLooper())

    private val locationSender = object : Runnable {
        override fun run() {
            sendLocation()
            // Reposting from inside run keeps the loop going. The sendLocation check only skips
            // the send, so the loop keeps ticking even while sendLocation is off.
            handler.postDelayed(this, 10000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = Preferences(this)
    }

    override fun onResume() {
        super.onResume()
        handler.post(locationSender)
    }

    override fun onPause() {
        handler.removeCallbacks(locationSender)
        super.onPause()
    }

    private fun sendLocation() {
        if (!preferences.getBoolean("sendLocation")) return
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = try {
            // The GPS fix is tried first, then the network one. A missing permission throws
            // SecurityException, which ends the run without sending, just as having no fix does.
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: SecurityException) {
            null
        } ?: return
        Utils.saveLocation(this, location)

        val params = API.getJSONParams(this)
        params.addProperty("latitude", location.latitude)
        params.addProperty("longitude", location.longitude)
        // Only a reply with HTTP 200 adds to the count. A failed or null response leaves
        // sendLocationCount unchanged.
        API.createPostRequest(this, "employees/set-location/", params)!!.setCallback { _, response ->
            if (response?.headers?.code() == 200) preferences["sendLocationCount"] = preferences.getInt("sendLocationCount") + 1
        }
    }
}
