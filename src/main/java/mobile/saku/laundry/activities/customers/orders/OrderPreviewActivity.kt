/*
 * Builds a pickup order from two inputs kept outside the screen: the cart JSON in pref products
 * and the address extra. onCreate parses the cart, prices each entry against its Service in Realm,
 * and fills the three text views. The two choose buttons open the service and map screens.
 * orderOnClick checks the inputs, posts order and items to orders/add/, stores the returned order
 * in Realm and moves on to RequestConfirmActivity.
 */
package mobile.saku.laundry.activities.customers.orders

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.customers.BaseActivity
import mobile.saku.laundry.activities.customers.MapPickerActivity
import mobile.saku.laundry.activities.customers.services.ServiceSelectionActivityCust
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Service

/**
 * Pickup order preview: the cart saved by ServiceSelectionActivityCust under "products" and the
 * address passed by AddAddressActivity as "defaultAddress" (coordinates in prefs lat/long).
 */
class OrderPreviewActivity : BaseActivity() {
    lateinit var preferences: Preferences
    /**
     * Holds the parsed cart. orderOnClick turns each entry into one item of the request.
     */
    var products = JsonArray()
    var address: String? = null
    /**
     * Summed once in onCreate from Realm prices. The order sends this figure as its price.
     */
    var totalPrice = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_preview)

        preferences = Preferences(this)
        address = intent.getStringExtra("defaultAddress")

        val text = preferences.getString("products")
        // An empty or missing pref leaves products as the empty array. Any other text must be a
        // JSON array, or parsing throws.
        if (text.isNotEmpty()) products = JsonParser.parseString(text).asJsonArray

        var lines = ""
        for (p in products) {
            val product = p.asJsonObject
            val service = Realm.getDefaultInstance().where(Service::class.java)
                .equalTo("id", product.get("service").asInt).findFirst() ?: continue
            val quantity = product.get("quantity").asInt
            // A service priced 15000 with quantity 3 adds 45000 to totalPrice and to its line. pcs
            // is shown but not priced.
            totalPrice += service.price * quantity
            lines += "${quantity}x ${service.name} (${product.get("pcs").asInt} pcs) Rp. ${Utils.addThousandSeparator(service.price * quantity)}\n"
        }

        findViewById<TextView>(R.id.productsTextView).text = if (lines.isEmpty()) "Belum ada layanan dipilih" else lines
        findViewById<TextView>(R.id.totalPriceTextView).text = "Rp. ${Utils.addThousandSeparator(totalPrice)}"
        findViewById<TextView>(R.id.addressTextView).text = address ?: "Belum ada alamat dipilih"
    }

    fun chooseServicesOnClick(view: View) {
        startActivity(Intent(this, ServiceSelectionActivityCust::class.java))
    }

    fun chooseAddressOnClick(view: View) {
        startActivity(Intent(this, MapPickerActivity::class.java))
    }

    fun orderOnClick(view: View) {
        // Checks run in order, so an empty cart is reported before a missing address; either one
        // stops the request.
        if (products.size() == 0) {
            Alert.dialog(this, "Silahkan pilih layanan terlebih dahulu")
            return
        }
        if (address.isNullOrEmpty()) {
            Alert.dialog(this, "Silahkan pilih alamat penjemputan")
            return
        }

        val order = JsonObject()
        order.addProperty("app_version", preferences.getString("appVersion"))
        order.addProperty("price", totalPrice)
        order.addProperty("store", preferences.getInt("storePreferenceID"))
        order.addProperty("user", preferences.getInt("id"))
        // The server receives the enum's ordinal, so reordering Order.Type changes the number
        // sent.
        order.addProperty("type", Order.Type.EMPLOYEE_PICKUP.ordinal)
        order.addProperty("address", address)
        // lat and long are stored as strings. A missing or non-numeric value drops that key from
        // the order instead of sending 0.
        preferences.getString("lat").toDoubleOrNull()?.let { order.addProperty("lat", it) }
        preferences.getString("long").toDoubleOrNull()?.let { order.addProperty("long", it) }

        val items = JsonArray()
        for (p in products) {
            val product = p.asJsonObject
            val item = JsonObject()
            item.addProperty("service", product.get("service").asInt)
            item.addProperty("quantity", product.get("quantity").asInt)
            // The cart's pcs field is sent under the name total_pcs.
            item.addProperty("total_pcs", product.get("pcs").asInt)
            items.add(item)
        }

        // session_key from getJSONParams sits at the top level beside order and items.
        val params = API.getJSONParams(this)
        params.add("order", order)
        params.add("items", items)

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        API.createPostRequest(this, "orders/add/", params)!!.setCallback { _, response ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    var orderID = 0
                    // Order.fromJSON writes inside the transaction. Only the id is kept, to pass
                    // along as the orderID extra.
                    realm.executeTransaction {
                        orderID = Order.fromJSON(realm, response.getAsJsonObject("order")).id
                    }
                    // The cart is spent once the order exists.
                    preferences.delete("products")

                    val intent = Intent(this@OrderPreviewActivity, RequestConfirmActivity::class.java)
                    intent.putExtra("orderID", orderID)
                    startActivity(intent)
                    // finish takes the preview off the back stack, so going back from the
                    // confirmation does not return here.
                    finish()
                }
            })
        }
    }
}
