/*
 * Shows one order to a courier: its code, a map marker at the order's location, and action buttons
 * that change with the order's status. onCreate loads the order and the employee's store from
 * local storage, then setupUI picks which buttons to show. confirm, updateStatus and
 * deliverySuccess post to the server, write the returned order into Realm and call setupUI again
 * inside the same transaction. Pickup goes through CourierPickupConfirmationActivity, whose OK
 * result refreshes the buttons and opens PrintOrderActivity. The sendLocation preference is set
 * true after a confirmation and false after each successful status update.
 */
package mobile.saku.laundry.activities.courier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseSendLocationActivity
import mobile.saku.laundry.activities.TouchEnabledMapFragment
import mobile.saku.laundry.activities.staff.orders.AddressDetailsActivity
import mobile.saku.laundry.activities.staff.print.PrintOrderActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Store

class CourierPickupDetailsActivity : BaseSendLocationActivity() {

    /**
     * Loaded once in onCreate by the intent's "id"; setupUI reads its status again after each
     * Order.fromJSON, so refreshed buttons depend on this object reflecting the stored update.
     */
    lateinit var order: Order
    lateinit var store: Store

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_courier_pickup)

        // The caller stores the order first (Utils.startOrderActivity loads one that a push names);
        // the employee store must be stored too.
        order = Order.get(intent.getIntExtra("id", 0))!!
        // Both lookups use !!, so a missing order or store throws and the screen never opens.
        store = Store.get(Preferences(this).getInt("employeeStoreID"))!!

        // Runs before the location check, so the buttons are set up even when the screen closes
        // right after.
        setupUI()

        // Without both coordinates there is nothing to place on the map, so the screen closes with
        // a toast.
        if (order.latitude == null || order.longitude == null) {
            Toast.makeText(this, "Maaf order tidak memiliki lokasi", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Looked up through the framework fragmentManager, so the layout's map fragment must be a
        // platform fragment.
        val mapFragment = fragmentManager.findFragmentById(R.id.map_fragment) as TouchEnabledMapFragment
        mapFragment.getMapAsync { googleMap ->
            val bitmapDrawable = Utils.bitmapFromVector(this, R.drawable.ic_location)
            val markerOptions = MarkerOptions()
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmapDrawable))

            // Both coordinates were checked non-null before this callback was registered.
            val markerPosition = LatLng(order.latitude!!, order.longitude!!)
            val map = googleMap!!
            map.addMarker(markerOptions.position(markerPosition))
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 15f))
        }
        mapFragment.setListener(object: TouchEnabledMapFragment.OnTouchListener {
            override fun onTouch() {
                // While the map is being touched, the scroll view's parent is told not to
                // intercept, so drags pan the map instead of scrolling the page.
                findViewById<NestedScrollView>(R.id.nestedScrollView).parent.requestDisallowInterceptTouchEvent(true)
            }
        })
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun viewOrderButtonOnClick(v: View) {
        val intent = Intent(this, CourierOrderDetailsActivity::class.java)
        intent.putExtra("id", order.id)
        startActivity(intent)
    }

    fun callButtonOnClick(v: View) {
        val intent = Intent(Intent.ACTION_DIAL)
        // Needs the order's user to be present; the dialer opens with the number filled in and
        // does not place the call.
        intent.data = Uri.parse("tel:" + order.user!!.mobileNumber)
        startActivity(intent)
    }

    fun textButtonOnClick(v: View) {
        // The "sms" scheme with the number as its body opens a messaging app addressed to the
        // customer.
        val uri = Uri.fromParts("sms", order.user!!.mobileNumber.toString(), null)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun viewAddressButtonOnClick(v: View) {
        val intent = Intent(this, AddressDetailsActivity::class.java)
        intent.putExtra("id", order.id)
        startActivity(intent)
    }

    fun confirmButtonOnClick(v: View) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        // set message
        alertDialogBuilder.setMessage("Yakin mengkonfirmasi order?")

        // confirm is only sent after the courier accepts; "Batal" just closes the dialog.
        alertDialogBuilder.setPositiveButton("Ya") { dialog, id ->
            confirm()
        }

        alertDialogBuilder.setNegativeButton("Batal", null)

        alertDialogBuilder.show()
    }

    fun deliverySuccessButtonOnClick(view: View) {
        // An unpaid order cannot be marked delivered, so the courier is sent to the order details
        // screen instead of being asked for a recipient.
        if (!order.isPaid) {
            Toast.makeText(this, "Order harus dibayar lunas terlebih dahulu",
                    Toast.LENGTH_SHORT).show()
            val intent = Intent(this, CourierOrderDetailsActivity::class.java)
            intent.putExtra("id", order.id)
            startActivity(intent)
            return
        }

        val alertDialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.input_dialog, null)
        alertDialogBuilder.setView(view)

        val inputEditText = view.findViewById<EditText>(R.id.input)

        alertDialogBuilder.setTitle("Masukan nama penerima")
        // An empty name is not blocked here; the dialog closes and deliverySuccess rejects it.
        alertDialogBuilder.setPositiveButton("Submit") { dialog, id ->
            val receivedBy = inputEditText.text.toString()
            deliverySuccess(receivedBy)
        }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    fun pickupButtonOnClick(v: View) {
        val intent = Intent(this, CourierPickupConfirmationActivity::class.java)
        intent.putExtra("id", order.id)
        // Request code 1 is not checked in onActivityResult, which only looks at the result code.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            setupUI()
            val intent = Intent(this, PrintOrderActivity::class.java)
            // The confirmation screen must return a result intent; missing "orderID" and "pay"
            // extras fall back to 0 and 0.0.
            intent.putExtra("id", data!!.getIntExtra("orderID", 0))
            intent.putExtra("pay", data.getDoubleExtra("pay", 0.0))
            intent.putExtra("original", true);
            startActivity(intent)
        }
    }

    fun startButtonOnClick(view: View) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        // set message
        alertDialogBuilder.setMessage("Yakin order sudah sampai di store?")

        alertDialogBuilder.setPositiveButton("Ya") { dialog, id ->
            updateStatus(Order.Status.ON_PROGRESS.ordinal)
        }

        alertDialogBuilder.setNegativeButton("Batal", null)

        alertDialogBuilder.show()
    }

    fun deliverySuccess(receivedBy: String) {
        // An empty recipient name stops here, before any request or loading dialog.
        if (receivedBy.isEmpty()) {
            Alert.dialog(this, "Mohon masukan nama penerima")
            return
        }

        val params = API.getJSONParams(this)
        params.addProperty("order", order.id)
        params.addProperty("received_by", receivedBy);

        val dialog = LoadingDialog(this)
        dialog.show()
        val future = API.createPostRequest(this, "orders/set-received/", params)!!
        // The loading dialog is dismissed before the response is handled; the error argument is
        // not passed on, only the result.
        future.setCallback { e, result ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(this, result, object: API.responseHandler {

                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {

                        // For this endpoint the whole response is read as the order, unlike
                        // update-status and confirm-order which nest it under "order".
                        Order.fromJSON(it, response)

                        setupUI()
                    }

                    Toast.makeText(this@CourierPickupDetailsActivity,
                            "Cucian berhasil diterima",
                            Toast.LENGTH_LONG).show()

                    // After a successful delivery the screen closes, so the refreshed buttons are
                    // not seen.
                    finish()
                }

            })
        }
    }

    fun updateStatus(status: Int) {
        // Statuses are compared as enum ordinals: with a current status of 3, asking for 2 is
        // refused, while 3 or higher is posted.
        if (status < order.status) {
            Alert.dialog(this, "Tidak bisa kembali ke tahapan sebelumnya")
            return
        }

        val params = API.getJSONParams(this)
        params.addProperty("id", order.id)
        params.addProperty("int_status", status);

        val dialog = LoadingDialog(this)
        dialog.show()
        val future = API.createPostRequest(this, "orders/update-status/", params)!!
        future.setCallback { e, result ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(this, result, object: API.responseHandler {

                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {

                        // The updated order is nested under "order" in this response.
                        val orderObject = response.getAsJsonObject("order")
                        Order.fromJSON(it, orderObject)

                        setupUI()
                    }

                    // Checked after the Realm write, so it uses the status the server returned,
                    // not the requested one.
                    if (order.status == Order.Status.ON_DELIVERY.ordinal) {
                        Toast.makeText(this@CourierPickupDetailsActivity,
                                "Cucian sedang dikirimkan ke alamat customer",
                                Toast.LENGTH_LONG).show()

                        finish()
                    }

                    // Turned off after every successful status update, while a successful confirm
                    // turns it on.
                    preferences.set("sendLocation", false)
                }

            })
        }
    }

    fun confirm() {
        val params = API.getJSONParams(this)
        params.addProperty("order", order.id);

        val dialog = LoadingDialog(this)
        dialog.show()
        // Unlike the other requests, this one posts to the employees endpoint.
        val future = API.createPostRequest(this, "employees/confirm-order/", params)!!
        future.setCallback { e, result ->
            dialog.dismiss()

            API.handleIonResponse(this, result, object: API.responseHandler {

                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {

                        val orderJSON = response.get("order").getAsJsonObject()
                        Order.fromJSON(it, orderJSON)

                        Toast.makeText(this@CourierPickupDetailsActivity,
                                "Order berhasil dikonfirmasi",
                                Toast.LENGTH_LONG).show()

                        setupUI()

                        // A successful confirm clears the stored unconfirmed order.
                        preferences.delete("unconfirmedOrder")
                        preferences.set("sendLocation", true)

                        // When opened with the "shortcut" extra, the screen closes as soon as the
                        // order is confirmed.
                        if (intent.getBooleanExtra("shortcut", false))
                            finish()
                    }
                }

            })
        }
    }

    fun setupUI() {
        findViewById<TextView>(R.id.codeTextView).text = order.code

        // NEW order can only be confirmed
        if (order.status <= Order.Status.NEW.ordinal) {
            findViewById<LinearLayout>(R.id.buttonLayout).visibility = View.GONE
            findViewById<Button>(R.id.confirmButton).visibility = View.VISIBLE

        } else {

            findViewById<LinearLayout>(R.id.buttonLayout).visibility = View.VISIBLE
            findViewById<Button>(R.id.confirmButton).visibility = View.GONE
            // All three status buttons are hidden first so at most one is shown; a status matching
            // none of the three branches, such as ON_PROGRESS, shows the row without any of them.
            findViewById<Button>(R.id.pickupButton).visibility = View.GONE
            findViewById<Button>(R.id.startButton).visibility = View.GONE
            findViewById<Button>(R.id.deliverySuccessButton).visibility = View.GONE

            if (order.status == Order.Status.CONFIRMED.ordinal) {
                findViewById<Button>(R.id.pickupButton).visibility = View.VISIBLE

            } else if (order.status == Order.Status.EMPLOYEE_PICKUP.ordinal) {
                findViewById<Button>(R.id.startButton).visibility = View.VISIBLE

            } else if (order.status == Order.Status.ON_DELIVERY.ordinal) {
                findViewById<Button>(R.id.deliverySuccessButton).visibility = View.VISIBLE

            }
        }
    }

}
