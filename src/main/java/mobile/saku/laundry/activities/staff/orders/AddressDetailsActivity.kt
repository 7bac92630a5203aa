/*
 * Shows one order's stored address, found by the "id" extra, and opens the order's coordinates in
 * the maps app. onCreate must run before mapButtonOnClick, because the click handler reads the
 * order that onCreate loads.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.models.Order

class AddressDetailsActivity : BaseActivity() {

    lateinit var order: Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_details)

        val id = intent.getIntExtra("id", 0)
        // If Order.get returns null for this id, the !! throws and the screen never opens.
        order = Order.get(id)!!

        val addressTextView = findViewById<TextView>(R.id.addressTextView)
        addressTextView.text = order.address
    }

    /**
     * order.user!! throws when the order has no user attached.
     */
    fun mapButtonOnClick(view: View) {
        // open Google Maps at the order location, labelled with the customer's name
        var uri = "http://maps.google.com/maps?q=loc:" +
                "${order.latitude},${order.longitude}" +
                "(${order.user!!.name})"

        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // Pins the intent to one activity by package and class name, so no app chooser is shown.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")

        startActivity(intent)
    }
}
