/*
 * Lets a courier confirm a pickup by building a list of services with quantity, pcs, coupon and
 * notes per row, then posting that list to the server. Services come back one at a time from
 * ServiceSelectionActivity through onActivityResult. Each one either raises the quantity of a
 * matching row or appends a new Item, and setupUI and setupOrderPrice then refresh the list and
 * totalPrice. Submitting asks for confirmation: an order already paid goes straight to submit, and
 * otherwise PaymentSelectionActivity opens and its result starts a QR payment (method 2) or calls
 * submit. The items list is the state shared by the row adapter's text watchers, the price total
 * and the request body, and a preference listener resyncs the order when a payment completes.
 */
package mobile.saku.laundry.activities.courier

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.customers.QrPaymentDisplayActivity
import mobile.saku.laundry.activities.staff.ServiceSelectionActivity
import mobile.saku.laundry.activities.staff.orders.PaymentSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.BaseService
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Store

class CourierPickupConfirmationActivity : AppCompatActivity() {
    /**
     * Loaded in onCreate from the "id" extra, which defaults to 0; the !! throws if no order is
     * found, so every later method can use it directly.
     */
    lateinit var order: Order
    /**
     * Recomputed from scratch by setupOrderPrice. It is sent as the QR amount, as the price given
     * to PaymentSelectionActivity and as "price" in submit.
     */
    var totalPrice: Double = 0.0

    /**
     * Holds one row per distinct service, because onActivityResult merges a repeated selection
     * into the existing row instead of adding a second one.
     */
    var items: ArrayList<Item> = arrayListOf()

    /**
     * Request codes that onActivityResult uses to tell the three launched screens apart; they only
     * need to differ from each other.
     */
    val SERVICE: Int = 111
    val PAYMENT: Int = 222
    val QR_CODE: Int = 333
    /**
     * SharedPreferences calls this for every changed key, so the key is filtered and only
     * "paymentCompleted" triggers a resync. It is kept in a field because SharedPreferences holds
     * listeners weakly, and onDestroy needs the same instance to unregister it.
     */
    private val paymentListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (key == "paymentCompleted") {
            syncOrder()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_courier_pickup_confirmation)

        // A missing "id" extra falls back to 0.
        order = Order.get(intent.getIntExtra("id", 0))!!

        // Apply today's date
        val format = SimpleDateFormat("yyyy/MM/dd", Locale.US)
        // Shows the device's current date as year/month/day, using the US locale so the digits do
        // not vary with the device language.
        findViewById<TextView>(R.id.dateTextView).text = format.format(Date())

        // Apply store name
        val store = Store.get(Preferences(this).getInt("employeeStoreID"))!!
        findViewById<TextView>(R.id.storeTextView).text = store.name

        // Listen for payment changes
        Preferences(this).preferences.registerOnSharedPreferenceChangeListener(paymentListener)
    }

    override fun onDestroy() {
        Preferences(this).preferences.unregisterOnSharedPreferenceChangeListener(paymentListener)
        super.onDestroy()
    }

    /**
     * Fetches orders/details and writes the returned order into Realm inside a transaction. The
     * paid toast then reads isPaid from the order field loaded in onCreate.
     */
    fun syncOrder() {
        val dialog = LoadingDialog(this)
        dialog.show()

        val params = API.getJSONParams(this)
        params.addProperty("id", order.id)
        API.createGetRequest(this, "orders/details", params)!!.setCallback { _, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm: Realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        Order.fromJSON(realm, response.getAsJsonObject("order"))
                    }

                    if (order.isPaid) {

                        // Let's tell the user
                        Toast.makeText(this@CourierPickupConfirmationActivity, "Order telah berhasil dibayar", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * The chosen service comes back in the SERVICE branch of onActivityResult.
     */
    fun addServicesOnClick(view: View) {
        val intent = Intent(this, ServiceSelectionActivity::class.java)
        startActivityForResult(intent, SERVICE)
    }

    /**
     * Multiplies each row's price by its quantity minus its coupons. For example, a 7000 service
     * with quantity 3 and 1 coupon adds 14000, and two such rows give a total of 28000.
     */
    fun setupOrderPrice() {
        totalPrice = 0.0

        items.forEach { totalPrice += it.service!!.price * (it.quantity!! - it.coupon) }

        findViewById<TextView>(R.id.orderPriceTextView).text = "Rp. " + Utils.addThousandSeparator(totalPrice)
    }

    /**
     * An empty list hides the content layout. Otherwise a fresh adapter is set on each call, which
     * rebinds every row from items.
     */
    fun setupUI() {
        // Toggle visibility if there are items
        if (items.size == 0) {
            findViewById<LinearLayout>(R.id.contentLayout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.contentLayout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.recyclerView).isFocusable = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result other than RESULT_OK is ignored, so cancelling a picked screen leaves items
        // and the order unchanged.
        when(resultCode) {
            Activity.RESULT_OK -> {

                when(requestCode) {
                    SERVICE -> {
                        // Find the service selected
                        val service: BaseService? = BaseService.get(data!!.getIntExtra("id", 0))

                        // Is this service already added?
                        items.forEach {
                            // Matching relies on BaseService equality. The return leaves
                            // onActivityResult entirely, so a matched service is never appended as
                            // well.
                            if (service == it.service) {
                                val index = items.indexOf(it)
                                it.quantity = it.quantity!! + 1

                                // This writes back the same object that was just changed, so the
                                // list keeps its size and order.
                                items[index] = it

                                // Refresh views
                                setupUI()
                                setupOrderPrice()

                                return
                            }
                        }

                        // If it is not in the list, add it
                        items.add(Item(
                                service,
                                1, 1
                        ))

                        // Refresh views
                        setupUI()
                        setupOrderPrice()
                    }

                    PAYMENT -> {
                        // Each extra has a fallback: unpaid, method 1, pay 0.0 and paidAmount 0.
                        val isPaid = data!!.getBooleanExtra("isPaid", false)
                        val method = data!!.getIntExtra("method", 1)
                        val pay = data!!.getDoubleExtra("pay", 0.0)
                        val paidAmount = data!!.getIntExtra("paidAmount", 0)

                        // Method 2 ignores the other extras and asks for a QR payment for
                        // totalPrice. Every other method submits straight away with the reported
                        // payment values.
                        if (method == 2) {
                            // JUGA - QR CODE
                            getQRCodeData()
                        } else {
                            // OTHER methods
                            submit(isPaid, method, pay, paidAmount.toDouble())
                        }
                    }

                    // After the QR screen, only the order is refreshed; submit is not called from
                    // this branch.
                    QR_CODE -> {
                        // Refresh order
                        syncOrder()
                    }
                }

            }
        }
    }

    /**
     * Requests orders/get-qr for this order and totalPrice. A payment object is stored through
     * Session.savePaymentActive before QrPaymentDisplayActivity opens, and its result comes back
     * under QR_CODE. A JSON null payment only shows a toast.
     */
    fun getQRCodeData() {
        val dialog = LoadingDialog(this)
        dialog.show()

        val params = API.getJSONParams(this)
        params.addProperty("id", order.id)
        params.addProperty("amount", totalPrice)

        // Captured here because inside the handler object, this refers to the handler rather than
        // the activity.
        val activity = this

        API.createGetRequest(this, "orders/get-qr", params)!!.setCallback { _, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    if (!response["payment"].isJsonNull) {
                        val payment = response["payment"].asJsonObject

                        Session.savePaymentActive(activity, payment)

                        startActivityForResult(
                            Intent(activity, QrPaymentDisplayActivity::class.java), QR_CODE
                        )
                    } else {
                        Toast.makeText(activity, "QR Code telah expired", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    /**
     * An empty list is rejected with an alert before any dialog or request is made.
     */
    fun submitButtonOnClick(view: View) {
        if (items.size == 0) {
            Alert.dialog(this, "Silahkan pilih dahulu services yang dipilih customer")
            return
        }

        // Show confirmation dialog
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setMessage("Yakin services telah sesuai?")

        alertDialog.setPositiveButton("Ya") { _, _ ->
            if (order.isPaid) {
                // An already paid order skips payment selection and is submitted as paid with
                // method 2, pay set to order.price and paidAmount left at 0.0.
                submit(true, 2, order.price)
                return@setPositiveButton
            }

            // Let's pay first
            val intent = Intent(this, PaymentSelectionActivity::class.java)
            // The payment screen receives the current totalPrice, so later edits to the rows do
            // not change the price it was given.
            intent.putExtra("price", totalPrice)
            intent.putExtra("orderID", order.id)
            intent.putExtra("firstPayment", true)
            intent.putExtra("canCredit", true)
            intent.putExtra("orderActive", true)

            startActivityForResult(intent, PAYMENT)
        }

        alertDialog.setNegativeButton("Batal", null)
        alertDialog.show()
    }

    /**
     * Turns each row into a JSON object and posts the rows with the payment fields to
     * orders/set-employee-pickup/. On success it stores the returned order in Realm, returns
     * RESULT_OK to the caller and finishes the activity.
     */
    fun submit(isPaid: Boolean, method: Int, pay: Double = 0.0, paidAmount: Double = 0.0) {
        // Set-up JSONArray
        val JSONItems = JsonArray()
        for (item in items) {
            val object_ = JsonObject()
            object_.addProperty("service", item.service!!.id)
            object_.addProperty("quantity", item.quantity)
            object_.addProperty("total_pcs", item.pcs)
            // The coupon discount is the coupon count times the unit price; for example, 2 coupons
            // on a 5000 service give 10000.
            object_.addProperty("discount_coupon", item.coupon * item.service!!.price)
            object_.addProperty("qty_coupon", item.coupon)

            // Notes are left out of the row when they are null or empty.
            if (item.notes != null && item.notes!!.isNotEmpty()) {
                object_.addProperty("notes", item.notes)
            }

            JSONItems.add(object_)
        }

        // Generate JSONObject
        val params = API.getJSONParams(this)
        params.add("items", JSONItems)
        params.addProperty("id", order.id)
        params.addProperty("is_paid", isPaid)
        // paidAmount comes from the PAYMENT branch's paidAmount extra, and stays at its 0.0
        // default on the other calls shown.
        params.addProperty("paid_amount", paidAmount)
        params.addProperty("payment_method", method)
        // This price is the summed total from setupOrderPrice, not the pay value passed in.
        params.addProperty("price", totalPrice)

        val dialog = LoadingDialog(this)
        dialog.show()

        val activity = this

        API.createPostRequest(
                this,
                "orders/set-employee-pickup/",
                params
        )!!.setCallback { e, response ->
            dialog.dismiss()
            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // Store order
                    val realm: Realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        // This local order is the server's copy and shadows the field, so the
                        // returned orderID comes from the response.
                        val order = Order.fromJSON(realm, response["order"].asJsonObject)

                        val intent = Intent()

                        // Only paid submissions put orderID, pay and type "payment" in the result;
                        // otherwise the caller gets an Intent with no extras.
                        if (isPaid) {
                            intent.putExtra("orderID", order.id)
                            intent.putExtra("pay", pay)
                            intent.putExtra("type", "payment")
                        }

                        Toast.makeText(activity, "Data services berhasil dimasukkan", Toast.LENGTH_LONG).show()

                        // The result is set before finish so the caller receives it. The toast,
                        // the result and finish all run inside the Realm transaction block.
                        activity.setResult(Activity.RESULT_OK, intent)

                        activity.finish()
                    }
                }
            })
        }
    }

    /**
     * One cart row: quantity is the number of units charged before coupons, pcs is sent as
     * total_pcs, and coupon is the number of units taken off the price.
     */
    inner class Item (
            val service: BaseService?,

            var quantity: Int?,
            var pcs: Int?,

            var coupon: Int = 0,

            var notes: String? = null
    )

    /**
     * Reads the outer items list directly, so any change to items shows only after
     * notifyDataSetChanged or a new adapter.
     */
    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cart_item, parent, false)
            return ViewHolder(view)
        }

        /**
         * The row price is unit price times quantity, without subtracting coupons, while the total
         * from setupOrderPrice does subtract them.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val service = item.service!!

            holder.item = item
            holder.nameTextView.text = service.name

            holder.servicePriceTextView.text = "@ Rp " + Utils.addThousandSeparator(service.price)
            holder.priceTextView.text = "Rp " + Utils.addThousandSeparator((service.price * item.quantity!!))
            holder.pcsEditText.setText(item.pcs.toString())
            holder.couponEditText.setText(item.coupon.toString())
            // Null notes show an empty field.
            holder.notesEditText.setText(item.notes)

            if (item.quantity.toString().endsWith(".0")) {
                holder.quantityEditText.setText(item.quantity.toString().replace(".0", ""))
            } else {
                holder.quantityEditText.setText(item.quantity.toString())
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Views are looked up once and the listeners are attached once per holder. Because
         * RecyclerView reuses holders for different rows, the watchers write through
         * adapterPosition rather than a captured position.
         */
        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            /**
             * Reassigned on every bind; the delete listener uses it to remove the exact row
             * object.
             */
            lateinit var item: Item

            val nameTextView = view.findViewById<TextView>(R.id.name)!!
            val priceTextView = view.findViewById<TextView>(R.id.price)!!
            val servicePriceTextView = view.findViewById<TextView>(R.id.servicePrice)!!

            val quantityEditText = view.findViewById<EditText>(R.id.quantity)!!
            val pcsEditText = view.findViewById<EditText>(R.id.pcs)!!
            val couponEditText = view.findViewById<EditText>(R.id.coupon)!!
            val notesEditText = view.findViewById<EditText>(R.id.notes)!!

            val deleteIcon = view.findViewById<RelativeLayout>(R.id.delete)!!

            val pcsManualLayout = view.findViewById<LinearLayout>(R.id.pcsManualLayout)!!
            val pcsDetailLayout = view.findViewById<LinearLayout>(R.id.pcsDetailLayout)!!
            val smartscaleLayout = view.findViewById<LinearLayout>(R.id.smartscaleLayout)!!
            val inputQuantityLayout = view.findViewById<LinearLayout>(R.id.inputQuantityLayout)!!

            /**
             * Every row uses manual entry: the pcs and quantity inputs are shown, and the detail
             * and smartscale layouts are hidden.
             */
            init {
                pcsDetailLayout.visibility = View.GONE
                pcsManualLayout.visibility = View.VISIBLE
                inputQuantityLayout.visibility = View.VISIBLE
                smartscaleLayout.visibility = View.GONE

                // Coupons are disabled for stores with subscription type 1
                val store = Store.get(Preferences(this@CourierPickupConfirmationActivity).getInt("employeeStoreID"))!!
                if (store.subscriptionType == 1) {
                    couponEditText.isEnabled = false
                }

                deleteIcon.setOnClickListener {
                    // This removes the row and recalculates the total with setupOrderPrice.
                    items.remove(item)
                    notifyDataSetChanged()
                    setupOrderPrice()
                }

                // Quantity listener
                quantityEditText.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(text: Editable) {
                        val textString = text.toString()

                        // A blank quantity counts as 0, so the row adds nothing to the total until
                        // a number is typed.
                        if (textString.isBlank()) {
                            items[adapterPosition].quantity = 0
                        } else {
                            items[adapterPosition].quantity = textString.toInt()
                        }

                        setupOrderPrice()
                    }

                    override fun beforeTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {

                    }

                    override fun onTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {

                    }
                })

                // Pcs listener
                pcsEditText.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(text: Editable) {
                        val textString = text.toString()
                        // Unlike quantity, a blank pcs field keeps the previous value, and pcs has
                        // no effect on the price.
                        if (textString.isBlank()) return

                        items[adapterPosition].pcs = textString.toInt()
                    }

                    override fun beforeTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {

                    }

                    override fun onTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {

                    }
                })

                // Notes listener
                notesEditText.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(text: Editable) {
                        val textString = text.toString()
                        // A blank field leaves the stored notes as they were.
                        if (textString.isBlank()) return

                        items[adapterPosition].notes = textString
                    }

                    override fun beforeTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {

                    }

                    override fun onTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {

                    }
                })

                // Coupon listener
                couponEditText.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(text: Editable) {
                        val textString = text.toString()
                        if (textString.isBlank()) return

                        // Coupons change the total, so the price is recalculated after each coupon
                        // edit.
                        items[adapterPosition].coupon = textString.toInt()

                        setupOrderPrice()
                    }

                    override fun beforeTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {

                    }

                    override fun onTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {

                    }
                })
            }
        }
    }
}
