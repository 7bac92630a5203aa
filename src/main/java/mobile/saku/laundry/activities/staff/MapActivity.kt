/*
 * Lets a staff user pick a delivery point on a map, then returns its address, coordinates and road
 * distance from the employee's store to the calling screen. The map opens at fixed coordinates,
 * then moves to a point passed in the launching intent or to the device's last known location once
 * the Play Services client connects. Tapping use_location reads the camera centre, resolves an
 * address, and requests a Directions route from the store. DownloadTask then hands the response to
 * ParserTask, which reads the route distance and either rejects it or finishes with RESULT_OK.
 * intentData carries the extras across these steps, so they are only complete when ParserTask
 * finishes.
 */
package mobile.saku.laundry.activities.staff

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment
import com.google.android.gms.location.places.ui.PlaceSelectionListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.Locale

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.DirectionsJSONParser
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.models.Store

import org.json.JSONObject

/**
 * Registered as the client's connection callback so that onConnected can place the map once
 * location services are reachable; the LocationListener methods have empty bodies.
 */
class MapActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, LocationListener {
    private var loadingDialog: LoadingDialog? = null
    /**
     * Last chosen or detected point; the use_location handler overwrites it with the camera centre
     * before building the result.
     */
    private var location: LatLng? = null
    /**
     * Set only by the autocomplete listener and never cleared, so a later map drag is caught by
     * the distance check in the use_location handler.
     */
    private var placeSelected: Place? = null
    private var googleMap: GoogleMap? = null
    private var mapFragment: MapFragment? = null
    private var apiClient: GoogleApiClient? = null
    private var address: String? = null
    /**
     * Filled in two stages, with address and coordinates on the click and distance in ParserTask,
     * and passed to setResult only after both.
     */
    private val intentData = Intent()

    /**
     * googleMap stays null until the getMapAsync callback runs; setLocation and the use_location
     * handler dereference it without a check.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_map)

        loadingDialog = LoadingDialog(this)

        try {
            MapsInitializer.initialize(this)
        } catch (e: Exception) {
            Alert.dialog(this, "Unable to load Maps. Please try again later")
            finish()
        }

        //initialize map fragment
        mapFragment = fragmentManager.findFragmentById(R.id.map) as MapFragment

        //obtain google map and apply callback
        this.mapFragment!!.getMapAsync { map ->
            this.googleMap = map
            this.googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-6.174871, 106.821787), 17f))
        }

        // When this returns false apiClient stays null, so onStart connects nothing and
        // onConnected never runs.
        if (playServicesIsAvailable())
            setupGoogleApiClient()

        //initialize place fragment and set listener
        val placeFragment = fragmentManager.findFragmentById(R.id.place_autocomplete_fragment)
                as PlaceAutocompleteFragment
        placeFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                // Only animates the camera; the address is resolved later from placeSelected when
                // use_location is tapped.
                setLocation(place.latLng, googleMap)
                placeSelected = place
            }

            override fun onError(status: Status) {
                Alert.dialog(this@MapActivity, "Error Get Autocomplete Location, Please Try Again")
            }
        })

        //get current location and apply to googlemap
        findViewById<View>(R.id.get_current_location).setOnClickListener { displayCurrentLocation(googleMap) }

        //get location on center
        findViewById<View>(R.id.use_location).setOnClickListener {
            // Dismissed in ParserTask.onPostExecute, or earlier by the error handlers of either
            // task.
            loadingDialog!!.show()

            // The result point is always the camera centre, not the autocomplete or GPS point, so
            // panning after a search changes the result.
            location = googleMap!!.cameraPosition.target

            //if user not select place on autocomplete
            if (placeSelected == null)
                address = getAddressByLatLng(location)
            else {
                //check if user pick location same as autocomplete, if difference then get address by latlng
                if (getDistance(placeSelected!!.latLng, location) <= 1)
                    // getDistance returns meters, so the place name is kept only when the centre
                    // is within 1 m of the chosen place; a shift of 0.00001° latitude is about
                    // 1.11 m and falls back to geocoding.
                    address = placeSelected!!.name.toString()
                else
                    address = getAddressByLatLng(location!!)
            }

            // putExtra replaces existing keys, so tapping again after a rejected distance
            // overwrites the earlier values.
            intentData.putExtra("address", address)
            intentData.putExtra("latitude", location!!.latitude)
            intentData.putExtra("longitude", location!!.longitude)

            // The route runs from the employee's store to the chosen camera centre, so the
            // distance read later is the delivery distance from that store.
            val store = Store.get(Preferences(this).getInt("employeeStoreID"))!!
            // Coordinates are joined as plain Double strings with no URL encoding or API key
            // parameter.
            val params = "origin=" + store.latitude + "," + store.longitude + "&" + "destination=" + location!!.latitude +
                    "," + location!!.longitude + "&sensor=false"
            DownloadTask().execute("https://maps.googleapis.com/maps/api/directions/json?" + params)
        }
    }

    override fun onStart() {
        super.onStart()
        // apiClient is only built when Play Services are available, so without them nothing
        // connects; onConnected then either sets the starting point or shows the current location.
        apiClient?.connect()
    }

    /**
     * requestCode is not checked, and only the first result is read, which is the fine-location
     * entry of the array requested in displayCurrentLocation.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            displayCurrentLocation(googleMap)
        else
            Alert.dialog(this, "Unable to detect your location, please enable Location Services in Settings.")
    }

    override fun onConnected(bundle: Bundle?) {
        // A launching intent without these extras yields 0.0 for both, which is taken as "no
        // starting point".
        val latitude = intent.getDoubleExtra("latitude", 0.0)
        val longitude = intent.getDoubleExtra("longitude", 0.0)

        // The exact point (0, 0) is treated the same as missing extras and falls back to the
        // device location.
        if (latitude == 0.0 && longitude == 0.0)
            displayCurrentLocation(googleMap)
        else {
            // Restores the passed address so it is present even if placeSelected stays null.
            address = intent.getStringExtra("address")
            location = LatLng(latitude, longitude)
            setLocation(location!!, googleMap)
        }
    }

    /**
     * Returns true only on SUCCESS; a recoverable error shows Play Services' own dialog with
     * request code 1000, and an unrecoverable one also closes the screen.
     */
    private fun playServicesIsAvailable(): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1000).show()
            else {
                Alert.dialog(this, "This device is not supported.")
                finish()
            }

            return false
        }

        return true
    }

    private fun setupGoogleApiClient() {
        // Only the location API is added; no connection-failed listener is registered.
        apiClient = GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addApi(LocationServices.API).build()
    }

    /**
     * Uses the same zoom level 17 as the initial camera in onCreate.
     */
    private fun setLocation(location: LatLng, googleMap: GoogleMap?) {
        val update = CameraUpdateFactory.newLatLngZoom(location, 17f)
        googleMap!!.animateCamera(update)
    }

    private fun displayCurrentLocation(googleMap: GoogleMap?) {
        // Location is needed when neither fine nor coarse permission is held; the request is
        // asynchronous, so the last-location read waits until onRequestPermissionsResult calls
        // this method again once the user agrees.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            ActivityCompat.requestPermissions(this, permissions, 1)
            return
        }

        // Null when apiClient was never built or the fused provider has no cached fix.
        val userLocation = apiClient?.let { LocationServices.FusedLocationApi.getLastLocation(it) }

        if (userLocation != null) {
            location = LatLng(userLocation.latitude, userLocation.longitude)
            setLocation(location!!, googleMap)
        } else {
            // The field gets the same coordinates as the initial camera, but the map is not moved.
            location = LatLng(-6.174871, 106.821787)
            Toast.makeText(this, "Couldn't get your location. Make sure location is enabled on this device.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, returned in meters; location2
     * must be non-null.
     */
    private fun getDistance(location1: LatLng, location2: LatLng?): Double {
        val earthRadius = 6371 //kilometers
        val distLat = Math.toRadians(location2!!.latitude - location1.latitude)
        val distLng = Math.toRadians(location2.longitude - location1.longitude)
        // a is the squared half-chord between the points, in the range 0 to 1.
        val a = sin(distLat / 2) * sin(distLat / 2) +
                cos(Math.toRadians(location1.latitude)) * cos(Math.toRadians(location2.latitude)) *
                sin(distLng / 2) * sin(distLng / 2)
        // c is the central angle in radians, so the kilometre distance is earthRadius times c.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        val dist = earthRadius * c
        // Squaring and taking the root yields the absolute value, so the result is the
        // non-negative distance in meters.
        return sqrt((dist * 1000).pow(2.0)) //convert to meters
    }

    /**
     * Asks Geocoder for at most one result and returns its street name, or "Unknown" when the
     * lookup throws IOException, returns null or empty, or the street is null.
     */
    private fun getAddressByLatLng(location: LatLng?): String {
        var addresses: List<Address>? = null
        val geocoder = Geocoder(this, Locale.getDefault())

        try {
            addresses = geocoder.getFromLocation(location!!.latitude, location.longitude, 1)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (addresses == null)
            return "Unknown"

        return if (addresses.size == 0) "Unknown" else addresses[0].thoroughfare ?: "Unknown"
    }

    /**
     * Connection loss is ignored; the map keeps its current camera.
     */
    override fun onConnectionSuspended(i: Int) {

    }

    override fun onLocationChanged(location: Location) {

    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onProviderDisabled(provider: String) {

    }

    /**
     * Downloads route data from the Directions web service
     */
    private inner class DownloadTask : AsyncTask<String, Void, String>() {

        /**
         * Reads the whole response into one string, dropping line breaks; on any exception the
         * loading dialog is dismissed and an empty string is returned, which ParserTask's
         * JSONObject then rejects.
         */
        override fun doInBackground(vararg url: String): String {
            var data = ""
            try {
                var iStream: InputStream? = null
                var urlConnection: HttpURLConnection? = null
                try {
                    val url_ = URL(url[0])

                    // Creating an http connection to communication with url
                    urlConnection = url_.openConnection() as HttpURLConnection

                    // Connecting to url
                    urlConnection.connect()

                    // Reading data from url
                    iStream = urlConnection.inputStream

                    val br = BufferedReader(InputStreamReader(iStream))

                    val sb = StringBuffer()

                    // readLine returns null at end of stream, which ends the loop.
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        sb.append(line)
                    }

                    data = sb.toString()

                    br.close()

                } catch (e: Exception) {
                    loadingDialog!!.dismiss()
                    e.printStackTrace()
                } finally {
                    iStream!!.close()
                    urlConnection!!.disconnect()
                }
            } catch (e: Exception) {
                loadingDialog!!.dismiss()
                e.printStackTrace()
            }
            return data
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        override fun onPostExecute(result: String) {
            // Parsing runs in a second AsyncTask, so the chain is download, parse, then result.
            super.onPostExecute(result)

            val parserTask = ParserTask()
            // Starts parsing data
            parserTask.execute(result)
        }
    }

    /**
     * Parses the Directions response in a background thread
     */
    private inner class ParserTask : AsyncTask<String, Int, List<List<HashMap<String, String>>>>() {

        // Parsing the data in non-ui thread
        override fun doInBackground(vararg jsonData: String): List<List<HashMap<String, String>>>? {
            // Any JSON or parser exception leaves places as the empty list.
            var jObject: JSONObject
            var places: List<List<HashMap<String, String>>> = emptyList()

            try {
                jObject = JSONObject(jsonData[0])

                /** Getting the parsed data as a List construct  */
                val parser = DirectionsJSONParser()

                places = parser.parse(jObject)

            } catch (e: Exception) {
                loadingDialog!!.dismiss()
                e.printStackTrace()
            }

            // A response that cannot be parsed gives an empty list, which onPostExecute takes as
            // no route.
            return places
        }

        /**
         * Expects each route's first map to hold the "distance" text and its second the
         * "duration".
         */
        override fun onPostExecute(result: List<List<HashMap<String, String>>>) {
            // Stays empty when there is no route, which the isEmpty check below reports to the
            // user.
            var distance = ""

            // Traversing through all the routes
            for (i in result.indices) {
                // Fetching i-th route
                val path = result[i]

                // Fetching all the points in i-th route
                for (j in path.indices) {
                    val point = path[j]

                    // Each route overwrites distance, so with several routes the last route's
                    // value is kept.
                    if (j == 0)
                        distance = point["distance"]!!
                    else if (j == 1) {
                        //get duration
                        val duration = point["duration"]!!
                    }
                }
            }

            loadingDialog!!.dismiss()

            if (distance.isEmpty()) {
                Alert.dialog(this@MapActivity, "Unable to get the route distance, please try again.")
                return
            }

            // Splitting on spaces separates the number from the unit; trailing empty tokens are
            // dropped.
            val item = distance.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()

            // The first token of the route's "distance" text is the number, with any thousands
            // comma left out, and the second its unit, so "12.3 km" gives 12.3 and "850 m" 0.85.
            val distanceKm = item[0].replace(",", "").toDouble() / (if (item.getOrNull(1) == "m") 1000 else 1)

            // Distances over 15 km show an alert and keep the screen open so another point can be
            // chosen.
            if (distanceKm > 15.0)
                Alert.dialog(this@MapActivity, "Maaf maksimal pengiriman barang hanya 15.0 km.")
            else {
                // Stored as a Double in kilometres, next to the address and coordinates added on
                // the click.
                intentData.putExtra("distance", distanceKm)
                setResult(Activity.RESULT_OK, intentData)
                finish()
            }
        }
    }
}
