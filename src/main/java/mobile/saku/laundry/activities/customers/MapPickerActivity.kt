/*
 * Lets a user pick a pickup point on a map and passes it on to AddAddressActivity. The map
 * fragment loads asynchronously and fills googleMap. A location-services client built in onStart
 * calls onConnected, which positions the camera once through displayCurrentLocation. A place
 * search returns through onActivityResult, moves the camera and remembers the chosen place. The
 * cameraWasMoved flag, set by every setLocation call, stops later connections from overriding the
 * user's view, and useThisLocation checks the camera centre against the preferred store's pickup
 * radius before saving it.
 */
package mobile.saku.laundry.activities.customers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

import kotlin.math.pow
import kotlin.math.sqrt

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.customers.orders.AddAddressActivity
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Store

class MapPickerActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks, LocationListener
{

    // Fallback camera target when neither the latest order nor a device location is available; it
    // is also the first target passed to createMapFragment in onCreate.
    private val defaultLocation = LatLng(-6.241195, 106.814324)
    // Null until the map fragment's onMapReady callback runs. setLocation falls back to
    // createMapFragment while it is null, and useThisLocation requires it to be set.
    private var googleMap : GoogleMap? = null
    private var apiClient : GoogleApiClient? = null
    // Set by every setLocation call and never cleared, so only the first connection positions the
    // camera automatically.
    private var cameraWasMoved : Boolean = false
    // Last place returned by the autocomplete screen; useThisLocation passes its name on only
    // while the camera still sits on its coordinates.
    private var placeSelected : Place? = null
    // Loaded once in onCreate. Its coordinates are the preferred first camera target, and its
    // address is offered when the chosen point lies close to it.
    private var latestOrder : Order? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_picker)

        latestOrder = Order.getLatest()

        try {
            MapsInitializer.initialize(this)

        } catch (e: Exception) {

            Alert.dialog(this,
                "Unable to load Maps. Please report this incident to our call center at (021) 555 0100.")
            finish()
        }

        // Starts at the default location; onConnected later moves the camera once a location
        // source is known.
        createMapFragment(defaultLocation)

        // Without Play services no client is built here or in onStart, so onConnected never fires
        // and the map stays on the default location until a search.
        if (this.playServicesIsAvailable())
            setupGoogleApiClient()

        setupAutocomplete()

        val myLocation = findViewById<ImageView>(R.id.current_location)

        // The current-location button re-runs displayCurrentLocation; once the camera has moved,
        // this centres on the device location or shows a toast.
        myLocation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                displayCurrentLocation()
            }
        })
    }

    fun setupAutocomplete() {

        val key = getString(R.string.map_api_key)

        // Initialization is skipped when an earlier creation of this screen already did it in the
        // same process.
        if (!Places.isInitialized())
            Places.initialize(this, key)

        Places.createClient(this)
    }

    // Button handler that treats the camera centre as the chosen point. It requires the map to be
    // ready and a store ID saved under storePreferenceID.
    fun useThisLocation(view: View) {

        val context : Context = this
        val prefs = Preferences(context)

        val camera = googleMap!!.cameraPosition
        val cameraLatLng = camera.target

        val store = Store.get(prefs.getInt("storePreferenceID"))!!
        val location = LatLng(store.latitude!!, store.longitude!!)
        val distance = this.getDistance(cameraLatLng, location)

        // radiusPickup is in kilometres and the distance is in metres. With a radius of 3, any
        // point farther than 3000 m is rejected and nothing is saved.
        if (distance > store.radiusPickup * 1000) {
            Toast.makeText(context,
                "Maaf hanya melayani pickup dengan maksimum radius ${store.radiusPickup} km dari store",
                Toast.LENGTH_LONG).show()
            return
        }

        // Coordinates are saved as strings of Float values, which keep about seven significant
        // digits.
        prefs.set("lat", (camera.target.latitude.toFloat()).toString())
        prefs.set("long", (camera.target.longitude.toFloat()).toString())

        val intent = Intent(context, AddAddressActivity::class.java)

        // A searched place's name is used only when the camera is still within 1 metre of that
        // place, meaning the map was not dragged after the search.
        if (placeSelected != null && getDistance(placeSelected!!.latLng!!,
                cameraLatLng) <= 1) {

            intent.putExtra("defaultAddress", placeSelected?.name)
            startActivity(intent)
            return
        }

        // Otherwise the latest order's address is offered when the camera is within 5 metres of
        // that order's point, for example when the map opened on it and was left alone.
        latestOrder?.let {

            val latLng = LatLng(it.latitude!!, it.longitude!!)
            val distance = getDistance(cameraLatLng, latLng)

            if (distance <= 5)
                intent.putExtra("defaultAddress", it.address)
        }

        startActivity(intent)
    }

    fun searchOnClick(view: View) {
        // The button is made visible before the overlay opens, and onActivityResult keeps it
        // visible for every result.
        val searchButton = findViewById<AppCompatButton>(R.id.search_address)
        searchButton.visibility = View.VISIBLE
        this.startPlaceAutocomplete()
    }

    override fun onStart() {

        super.onStart()

        // The client is built here only until the camera has been moved, which onConnected
        // triggers. Later starts just reconnect it, and onConnected leaves a moved camera alone so a
        // return from the autocomplete screen does not snap the map back to the current location.
        if (!cameraWasMoved && this.playServicesIsAvailable()) {
            this.setupGoogleApiClient()
            this.apiClient!!.connect()
        } else {
            apiClient?.connect()
        }
    }

    override fun onStop() {
        // Pairs with the connect in onStart so the client is not left connected while the screen
        // is hidden.
        apiClient?.disconnect()
        super.onStop()
    }

    // Only the autocomplete request code is handled here; results for any other code are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                // placeSelected is set after the camera moves, and useThisLocation later compares
                // the two positions.
                val place = Autocomplete.getPlaceFromIntent(data!!)
                setLocation(place.latLng!!)
                placeSelected = place

                findViewById<AppCompatButton>(R.id.search_address).text = place.name

                findViewById<AppCompatButton>(R.id.search_address).visibility =
                    View.VISIBLE

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {

                val status = Autocomplete.getStatusFromIntent(data!!)
                Alert.dialog(this, status.statusMessage!!)

            } else {
                // Any other result, e.g. the user canceled the operation.

                findViewById<AppCompatButton>(R.id.search_address).visibility =
                    View.VISIBLE
            }
        }
    }

    override fun onConnected(bundle: Bundle?) {
        if (!cameraWasMoved)
            displayCurrentLocation()
    }

    override fun onConnectionSuspended(i: Int) {

    }

    // Left empty; no location updates are requested in this class.
    override fun onLocationChanged(location: Location) {

    }

    // Zoom 17 matches the zoom used by createMapFragment. If the map is not ready yet, another
    // getMapAsync callback is registered to animate to this point, and the flag is set right away
    // either way.
    fun setLocation(location: LatLng) {
        val camera = CameraUpdateFactory.newLatLngZoom(location, 17f)

        if (googleMap == null)
            createMapFragment(location)

        else
            googleMap!!.animateCamera(camera)

        cameraWasMoved = true
    }

    // Reads the last known location from the fused provider through apiClient. The flag decides
    // between first positioning and a user-requested recentre.
    fun displayCurrentLocation()
    {
        val context : Context = this

        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
        {

            val permissions = arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
            // The permission request is asynchronous and does not stop this method. The
            // last-location lookup below still runs in the same call and finds no location until
            // permission is granted.
            ActivityCompat.requestPermissions((context as Activity), permissions, 1)
        }

        val currentLocation = try {
            LocationServices.FusedLocationApi
                .getLastLocation(apiClient)
        } catch (e: SecurityException) {
            null
        }

        // First positioning: prefer the latest order, then the device, then the default
        if (!cameraWasMoved) {

            if (latestOrder != null)
                setLocation(LatLng(latestOrder!!.latitude!!, latestOrder!!.longitude!!))

            else if (currentLocation != null)
                setLocation(LatLng(currentLocation.latitude, currentLocation.longitude))

            else
                setLocation(defaultLocation)

            return
        }

        // Later calls come from the location button and only ever use the device location.
        if (currentLocation != null)
            setLocation(LatLng(currentLocation.latitude, currentLocation.longitude))

        else
            Toast.makeText(context,
                "Couldn't get your location. Make sure location is enabled on this device.",
                Toast.LENGTH_LONG).show()
    }

    // Returns true only for SUCCESS. A resolvable problem also shows the platform's error dialog
    // with request code 1000, and the method still returns false.
    private fun playServicesIsAvailable(): Boolean
    {
        val instance = GoogleApiAvailability.getInstance()
        val resultCode = instance.isGooglePlayServicesAvailable(this)

        if (resultCode == ConnectionResult.SUCCESS)
            return true

        if (instance.isUserResolvableError(resultCode))
            instance.getErrorDialog(this, resultCode, 1000).show()

        return false
    }

    // Replaces any previous client. onCreate only builds it; onStart builds it again while the
    // camera is unmoved and then connects.
    @Synchronized
    protected fun setupGoogleApiClient()
    {
        this.apiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addApi(LocationServices.API)
            .build()
    }

    // Haversine distance in metres
    fun getDistance(location1: LatLng, location2: LatLng) : Double {

        // Earth radius in kilometres. For points 0.001 degrees of latitude apart: lat ≈ 1.745e-5
        // rad, a ≈ 7.6e-11, c ≈ 1.745e-5, so the result is about 111 metres.
        val r = 6371
        val lat = Math.toRadians(location2.latitude - location1.latitude)
        val long = Math.toRadians(location2.longitude - location1.longitude)
        val a = Math.sin(lat / 2) * Math.sin(lat / 2) + Math.cos(
                Math.toRadians(location1.latitude)) *
            Math.cos(Math.toRadians(location2.latitude)) *
            Math.sin(long / 2) *
            Math.sin(long / 2)

        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))

        var distance = r * c * 1000 // metres
        distance = distance.pow(2.0)

        return sqrt(distance)
    }

    // Opens the place search overlay, whose result arrives in onActivityResult under
    // PLACE_AUTOCOMPLETE_REQUEST_CODE.
    fun startPlaceAutocomplete() {

        // parameters
        val fields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS,
            Place.Field.LAT_LNG)

        // onActivityResult reads place.latLng with a non-null assertion and shows place.name, so
        // LAT_LNG and NAME must stay among the requested fields.
        try {

            // Suggestions are limited to country code ID by setCountry below.
            val overlay = AutocompleteActivityMode.OVERLAY

            // Start the autocomplete intent.
            val intent = Autocomplete.IntentBuilder(overlay, fields)
                .setCountry("ID")
                .build(this)

            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)

        } catch (e: GooglePlayServicesRepairableException) {

            // Indicates that Google Play Services is either not installed or not up to date.
            e.printStackTrace()

        } catch (ex: GooglePlayServicesNotAvailableException) {

            // Indicates that Google Play Services is not available and the problem is not easily resolvable.
            ex.printStackTrace()

        }
    }

    // Looks up the layout's map fragment and registers a callback. Each call adds its own
    // callback, which stores the map and animates it to this call's location at zoom 17.
    private fun createMapFragment(location: LatLng) {

        val fragment = supportFragmentManager.findFragmentById(
            R.id.map) as SupportMapFragment

        fragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {

                googleMap = map

                googleMap!!.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(location, 17f))
            }
        })
    }

    companion object
    {
        // Shared by startPlaceAutocomplete and onActivityResult; it can be read from outside but
        // set only inside this class.
        var PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
            private set
    }
}
