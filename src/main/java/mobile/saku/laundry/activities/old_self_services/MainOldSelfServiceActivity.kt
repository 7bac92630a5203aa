/*
 * Shows the self-service services stored locally in Realm as a two-column grid of counters, adds
 * up the chosen quantities and prices, and posts them as an order. The server's order is saved and
 * its id passed to the QR payment screen. When that screen returns RESULT_OK, the stored
 * SelfServiceItem rows are refreshed from the server and the purchased-items screen opens. The
 * items list, the two totals and the paymentIsPaid flag are shared by the adapter, the resume
 * logic, the submit handler and the network callbacks.
 */
package mobile.saku.laundry.activities.old_self_services

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm
import io.realm.kotlin.where

import kotlinx.android.synthetic.main.activity_main_old_self_service.*

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.SpacesItemDecoration
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.BaseService
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.SelfServiceItem

class MainOldSelfServiceActivity : AppCompatActivity() {

    /**
     * Inner so that binding and the holders' buttons can read the activity's items list and call
     * setupTotalPrice directly.
     */
    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.old_self_service_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            // Follows whatever list items points to; onResume replaces that list, so it must call
            // notifyDataSetChanged afterwards.
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val service = item.service
            holder.item = item
            holder.nameTextView.text = service.name
            // For example, a 60-minute service priced 10000 reads "60 menit - Rp. " followed by
            // 10000 as formatted by Utils.addThousandSeparator.
            holder.descriptionTextView.text = "${service.machineDuration} menit - Rp. ${Utils.addThousandSeparator(
                    service.price)}"
            holder.maxTextView.text = "Max ${service.maxKilogram} Kg"
            holder.quantityTextView.text = item.quantity.toString()
            // Only type 5 gets the primary colour; every other type is orange.
            if (service.type == 5) {
                holder.layout.setBackgroundColor(ContextCompat.getColor(this@MainOldSelfServiceActivity,
                        R.color.colorPrimary))
            } else {
                holder.layout.setBackgroundColor(ContextCompat.getColor(this@MainOldSelfServiceActivity,
                        R.color.orange))
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Assigned in onBindViewHolder before the view is shown, and reassigned whenever the
             * holder is recycled for another position.
             */
            lateinit var item: Item
            var layout: LinearLayout
            var nameTextView: TextView
            var descriptionTextView: TextView
            var quantityTextView: TextView
            var maxTextView: TextView
            var removeIcon: ImageView
            var addIcon: ImageView

            init {
                layout = view.findViewById(R.id.layout)
                nameTextView = view.findViewById(R.id.name)
                descriptionTextView = view.findViewById(R.id.description)
                quantityTextView = view.findViewById(R.id.quantity)
                maxTextView = view.findViewById(R.id.max)
                removeIcon = view.findViewById(R.id.removeIcon)
                addIcon = view.findViewById(R.id.addIcon)

                removeIcon.setOnClickListener { removeQuantity() }
                addIcon.setOnClickListener { addQuantity() }
            }

            /**
             * Changes the Item object that sits in the activity's list, so the next
             * setupTotalPrice pass picks up the new quantity.
             */
            fun addQuantity() {
                item.quantity++
                quantityTextView.text = item.quantity.toString()
                setupTotalPrice()
            }

            fun removeQuantity() {
                // Keeps quantities from going below zero; a tap at zero changes nothing.
                if (item.quantity == 0) return
                item.quantity--
                quantityTextView.text = item.quantity.toString()
                setupTotalPrice()
            }
        }
    }

    /**
     * Quantities live only in memory and start at 0 whenever onResume rebuilds the list.
     */
    class Item(var service: BaseService, var quantity: Int)

    var items = mutableListOf<Item>()
    /**
     * Both totals are recomputed from scratch by setupTotalPrice; submit relies on totalItems
     * being current.
     */
    var totalItems = 0
    var totalPrice = 0.0
    /**
     * Set by onActivityResult and cleared by the next successful loadItems, which then opens
     * ItemsSelfServiceActivity once.
     */
    var paymentIsPaid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_old_self_service)

        items = mutableListOf()
        // The adapter must be set here because onResume later dereferences recyclerView.adapter
        // with !!.
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.addItemDecoration(SpacesItemDecoration(15))
    }

    override fun onResume() {
        super.onResume()

        // Rebuilt on every resume, including on return from the payment screen, so earlier
        // selections are reset to zero.
        items = mutableListOf()
        val realm = Realm.getDefaultInstance()
        val services = realm.where(BaseService::class.java)
                .equalTo("isSelfService", true)
                .findAll()

        for (service in services) {
            items.add(Item(service, 0))
        }

        recyclerView.adapter!!.notifyDataSetChanged()
        // Brings the totals back to zero to match the fresh list.
        setupTotalPrice()
        loadItems()
    }

    private fun loadItems() {
        val dialog = LoadingDialog(this)
        dialog.show()

        val request = API.createGetRequest(this, "self-services", API.getJSONParams(this))
        // The loading dialog is dismissed before the response is checked, so it closes on failure
        // as well.
        request!!.setCallback(FutureCallback<Response<JsonObject>> { e, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // Replaces every stored SelfServiceItem with the server's "items" array inside
                    // one transaction, so no partial mix of old and new rows is stored.
                    realm.executeTransaction {
                        val currentSelfServiceItems = realm.where<SelfServiceItem>().findAll()
                        currentSelfServiceItems.deleteAllFromRealm()
                        SelfServiceItem.fromJSONArray(realm, response.getAsJsonArray("items"))
                    }

                    // Reads the rows that were just written, so it must run after the transaction.
                    setupTitle()

                    // A completed payment opens the list of purchased items
                    if (paymentIsPaid) {
                        paymentIsPaid = false
                        startActivity(Intent(this@MainOldSelfServiceActivity, ItemsSelfServiceActivity::class.java))
                    }
                }
            })
        })
    }

    internal fun setupTitle() {
        val realm = Realm.getDefaultInstance()
        val items = realm.where<SelfServiceItem>().findAll()
        val totalItems = items.size
        val pref = Preferences(this)
        titleTextView.text = "Hi ${pref.getString("name")}\nAnda memilik $totalItems (WASH/DRY)"

        // The start button is shown only when at least one self-service item is stored.
        if (totalItems == 0) {
            startMachineButton.visibility = View.GONE
        } else {
            startMachineButton.visibility = View.VISIBLE
        }
    }

    fun startMachineButtonOnClick(view: View) {
        startActivity(Intent(this, ItemsSelfServiceActivity::class.java))
    }

    /**
     * Example: quantities 2 at price 10000 and 1 at price 15000 give totalItems 3 and totalPrice
     * 2*10000 + 15000 = 35000.
     */
    fun setupTotalPrice() {
        totalItems = 0
        totalPrice = 0.0
        items.forEach {
            totalItems += it.quantity
            totalPrice += it.quantity * it.service.price
        }

        totalItemTextView.text = "Items: $totalItems"
        totalPriceTextView.text = "Rp. ${Utils.addThousandSeparator(totalPrice)}"
    }

    fun submitButtonOnClick(view: View) {
        // Any nonzero quantity makes totalItems positive, so reaching the request means at least
        // one item will be sent.
        if (totalItems == 0) {
            Alert.dialog(this, "Silahkan pilih service yang akan dibeli.")
            return
        }

        val orderItems = JsonArray()
        // Services left at zero are left out of the order.
        items.filter { it.quantity > 0 }
                .forEach {
                    val orderItem = JsonObject()
                    orderItem.addProperty("service", it.service.id)
                    orderItem.addProperty("quantity", it.quantity)
                    orderItems.add(orderItem)
                }

        // Inside the anonymous handler below, this refers to the handler, so the activity is kept
        // here for the Toast, the Intent and handleIonResponse.
        val activity = this
        val pref = Preferences(this)
        val order = JsonObject().apply {
            addProperty("app_version", pref.getString("appVersion"))
            addProperty("price", totalPrice)
            addProperty("store", pref.getInt("employeeStoreID"))
            addProperty("is_manual_order", true)
            addProperty("is_self_service", true)
            addProperty("payment_method", 2)
            addProperty("user", pref.getInt("id"))
        }

        // The order and its item list are added on top of the common request parameters from
        // API.getJSONParams.
        val data = API.getJSONParams(this).apply {
            add("order", order)
            add("items", orderItems)
        }

        val dialog = LoadingDialog(this)
        dialog.show()

        val request = API.createPostRequest(this, "orders/add/", data)
        request!!.setCallback(FutureCallback<Response<JsonObject>> { e, response ->
            dialog.dismiss()
            API.handleIonResponse(activity, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        // The response's "order" object is stored through Order.fromJSON, and its
                        // id is handed to the payment screen as the "id" extra.
                        val orderModel = Order.fromJSON(realm, response.get("order").asJsonObject)
                        Toast.makeText(activity, "Silahkan melakukan pembayaran", Toast.LENGTH_LONG).show()
                        val intent = Intent(activity, SelfServiceQRPaymentActivity::class.java)
                        intent.putExtra("id", orderModel.id)
                        // Request code 1; onActivityResult does not check it and reacts to any OK
                        // result.
                        startActivityForResult(intent, 1)
                    }
                }
            })
        })
    }

    /**
     * Android delivers this before onResume, so after a successful payment both this call and
     * onResume start loadItems. The first success clears paymentIsPaid, so the items screen opens
     * only once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            paymentIsPaid = true
            loadItems()
        }
    }
}
