/*
 * Shows a map that tracks the courier handling one order, polling the server every five seconds
 * while the screen is visible. onCreate loads the order from the intent's id, chooses the employee
 * to follow, and sets up the map asynchronously with a fixed marker at the order's location.
 * onResume starts a Timer that calls getLocation. The response either sends the user to
 * OrderDetailsActivity when the status leaves statusTracker, or passes coordinates to
 * setupLocation, which moves the courier marker and refits the camera on the UI thread. onPause
 * cancels the timer, and the call, text and cancel buttons act on the chosen employee and order.
 */
package mobile.saku.laundry.activities.customers.orders

import android.animation.Animator
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.TouchEnabledMapFragment
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LatLngInterpolator
import mobile.saku.laundry.core.MarkerAnimation
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Employee
import mobile.saku.laundry.models.Order

class CourierTrackerLocationActivity : AppCompatActivity()
{
    var orderID = 0
    var employeeID = 0
    lateinit var order                      : Order
    lateinit var employee                   : Employee
    var googleMap                           : GoogleMap? = null
    lateinit var markerOptions              : MarkerOptions
    /**
     * Stays null until the first drawn location update, after which the same marker is animated
     * rather than re-added.
     */
    var employeeMarker                      : Marker? = null
    /**
     * A fresh Timer is created on every onResume, because a cancelled Timer cannot be scheduled
     * again.
     */
    lateinit var timer                      : Timer
    /**
     * Counts location updates drawn so far and is shown in the courier label.
     */
    var counter = 0
    var animator                            : Animator? = null
    /**
     * Ordinals of the statuses that keep the user on this screen; any other status returned by the
     * server redirects to order details.
     */
    lateinit var statusTracker : Array<Int>

    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_courier_tracker_location)
        statusTracker = arrayOf(Order.Status.CONFIRMED.ordinal, Order.Status.ON_DELIVERY.ordinal, Order.Status.DELIVERY_SUCCESS.ordinal)
        // A missing "id" extra defaults to 0, and a null result from Order.get throws here because
        // of the non-null assertion.
        order = Order.get(intent.getIntExtra("id", 0))!!

        // A CONFIRMED order follows the pickup employee; every other status, including ON_DELIVERY
        // and DELIVERY_SUCCESS, follows the delivery employee.
        employee = if (order.status == Order.Status.CONFIRMED.ordinal)
        {
            order.pickupEmployee!!
        }

        else
        {
            order.deliveryEmployee!!
        }

        employeeID = employee.id
        orderID = order.id
        findViewById<TextView>(R.id.employeeNameTextView).text = employee.name

        if (order.status == Order.Status.DELIVERY_SUCCESS.ordinal)
        {
            findViewById<LinearLayout>(R.id.completedLayout).visibility = View.VISIBLE
            findViewById<Button>(R.id.cancelButton).visibility = View.GONE
        }

        // Set marker options
        val icon = Utils.bitmapFromVector(this,
                R.drawable.ic_location)
        markerOptions = MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(icon))

        // Set up google map
        val googleMapFragment = fragmentManager.findFragmentById(R.id.map_fragment)
                as TouchEnabledMapFragment
        // This callback runs later, so googleMap stays null for a while and setupLocation drops
        // any updates that arrive before it.
        googleMapFragment.getMapAsync(object : OnMapReadyCallback
        {
            override fun onMapReady(googleMap0 : GoogleMap)
            {
                googleMap = googleMap0
                var orderLat : Double = order.latitude!!
                var orderLong : Double = order.longitude!!
                var orderloc : LatLng = LatLng(orderLat, orderLong)

                val icon = Utils.bitmapFromVector(this@CourierTrackerLocationActivity, R.drawable.ic_location_orange)
                var orderMarkerOptions = MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(icon))
                // The order marker is added once and not kept, so it never moves; only the courier
                // marker updates.
                googleMap!!.addMarker(orderMarkerOptions.position(orderloc))
            }
        })
        // When the map is touched, the parent of the nested scroll view is asked not to intercept
        // the touch events.
        googleMapFragment.setListener(object : TouchEnabledMapFragment.OnTouchListener
        {
            override fun onTouch()
            {
                val mScrollView = findViewById<NestedScrollView>(R.id.nestedScrollView)
                mScrollView.getParent().requestDisallowInterceptTouchEvent(true)
            }
        })
    }

    override fun onResume()
    {
        super.onResume()
        timer = Timer()
        // The first run has zero delay and the next runs follow every 5000 ms on the Timer's own
        // thread, so getLocation is called off the UI thread.
        timer.schedule(object : TimerTask()
        {
            override fun run()
            {
                getLocation()
            }
        }, 0, 5000)
    }

    override fun onPause()
    {
        super.onPause()
        // This stops future polls but does not stop a request that has already been sent.
        timer.cancel()
    }

    fun getLocation()
    {
        val jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("employee_id", employeeID)
        jsonParams.addProperty("order_id", orderID)
        // The request carries the employee and order ids together with the base params from
        // API.getJSONParams.
        val future = API.createGetRequest(this, "employees/get-location/", jsonParams)!!
        future.setCallback(object : FutureCallback<Response<JsonObject>>
        {
            override fun onCompleted(e : Exception?, result : Response<JsonObject>?)
            {
                API.handleIonResponse(this@CourierTrackerLocationActivity, result, object : API.responseHandler
                {
                    override fun onSuccess(response : JsonObject)
                    {
                                var orderStatus = response.get("order_status")

                            // An unexpected status finishes this screen and opens order details;
                            // onPause then cancels the polling.
                            if (!statusTracker.contains(orderStatus.asInt))
                            {
                                val intent = Intent(this@CourierTrackerLocationActivity, OrderDetailsActivity::class.java)
                                intent.putExtra("id", order.id)
                                startActivity(intent)
                                finish()
                            }
                            else {
                                val entity = response.getAsJsonObject("employee")

                                var last_update : Date? = null
                                // last_update_time may be JSON null; then last_update stays null
                                // and the label leaves out the time.
                                val lastUpdateTimeNull = entity.get("last_update_time").isJsonNull
                                if (!lastUpdateTimeNull)
                                {
                                    val lastUpdateTimeUnix = entity.get("last_update_time").asLong
                                    last_update = DateUtils.fromUnixTime(lastUpdateTimeUnix)
                                }

                                // Latitude and longitude are read with no null check, unlike the
                                // update time.
                                val latitude : Double = entity.get("lat").asDouble
                                val longitude : Double = entity.get("long").asDouble
                                setupLocation(latitude, longitude, last_update)

                            }
                    }
                })
            }
        })
    }

    fun setupLocation(lat : Double, long : Double, last_update : Date? = null)
    {

        // Updates that arrive before onMapReady are dropped, not queued.
        if (googleMap == null)
        {
            return
        }

        // View and map changes are moved onto the UI thread, because setupLocation can be called
        // from a network callback.
        runOnUiThread(object : Runnable
        {
            override fun run()
            {
                counter++
                var kurirStr = "Kurir ($counter)\n" + "Data: " + lat.toString() + ", " + long.toString()
                if (last_update != null)
                {
                    kurirStr = kurirStr + ", " + DateUtils.getSimpleDateTime(last_update)
                }
                findViewById<TextView>(R.id.kurirTextView).text = kurirStr
                // The bounds are rebuilt on every update from the order point and the new courier
                // point, so the camera keeps both in view.
                val builder = LatLngBounds.Builder()
                var orderLat : Double = order.latitude!!
                var orderLong : Double = order.longitude!!
                builder.include(LatLng(orderLat, orderLong))
                val location = LatLng(lat, long)
                if (employeeMarker == null)
                {
                    employeeMarker = googleMap!!.addMarker(markerOptions.position(location))
                }

                else
                {
                    // Later updates glide the existing marker to the new point using spherical
                    // interpolation instead of jumping.
                    MarkerAnimation.animateMarkerToICS(employeeMarker, location, LatLngInterpolator.Spherical())
                }

                builder.include(location)
                val width = resources.displayMetrics.widthPixels

                // padding is 10% of the screen width
                val padding = (width * 0.1).toInt()
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding))
            }
        })
    }

    fun callButtonOnClick(view : View)
    {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL only opens the dialer with the employee's number filled in; it does not
        // place the call.
        intent.data = Uri.parse("tel:" + employee.mobileNumber)
        startActivity(intent)
    }

    fun textButtonOnClick(view : View)
    {
        // The employee's number goes into an sms: URI, so a messaging app opens addressed to it.
        val smsUri = Uri.fromParts("sms", employee.mobileNumber.toString(), null)
        val smsIntent = Intent(Intent.ACTION_VIEW, smsUri)
        startActivity(smsIntent)
    }

    fun cancelButtonOnClick(view : View)
    {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Yakin akan cancel?")
        builder.setPositiveButton("Ya", object : DialogInterface.OnClickListener
        {
            override fun onClick(dialogInterface : DialogInterface, i : Int)
            {
                // Polling is stopped first, so no further location responses redirect or redraw
                // while the order is being cancelled.
                timer.cancel()
                order.cancel(this@CourierTrackerLocationActivity)
            }
        })
        // A null listener means "Tidak" only dismisses the dialog.
        builder.setNegativeButton("Tidak", null)
        builder.show()
    }
}
