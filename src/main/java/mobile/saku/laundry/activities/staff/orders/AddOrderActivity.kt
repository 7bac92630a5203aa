/*
 * Builds a new staff-entered laundry order. The operator picks a customer and adds services to a
 * cart, then edits each line's quantity, pieces, coupon count and notes. Next come the order-type
 * and payment screens, and finally the order is posted. Child screens report back through
 * onActivityResult, keyed by the SERVICE, PAYMENT, CUSTOMER, NOTES and PIECES request codes. The
 * shared items list is the cart: the adapter's text watchers write edits into it and call
 * setupOrderPrice to refresh totalPrice. openPaymentSelection must run before submit, because it
 * builds the itemsJson that submit sends.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.ceil

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.menu.MainStaffActivity
import mobile.saku.laundry.activities.staff.ServiceSelectionActivity
import mobile.saku.laundry.activities.staff.customers.CustomerSelectionActivity
import mobile.saku.laundry.activities.staff.customers.UserCouponsActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.BaseService
import mobile.saku.laundry.models.ListOfItemPcs
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Store

class AddOrderActivity : BaseActivity() {
    /**
     * The cart. Adapter positions index straight into this list, so the watchers and the scale
     * callback look up the edited line by adapterPosition. Removing an entry must be followed by a
     * notify call on the adapter.
     */
    var items = ArrayList<Item>()

    /**
     * One cart line. uuid is the current time in milliseconds when the line is made, and it is the
     * key under which ListOfItemPcs keeps this line's piece breakdown. quantity and pcs are
     * nullable, but every line this class adds sets both. Code that reads them uses !! and throws
     * if either is null.
     */
    inner class Item(
        val service: BaseService?,
        var quantity: Double?,
        var pcs: Int?,
        var coupon: Int = 0,
        var notes: String? = null,
        val uuid: String = Date().time.toString()
    )

    lateinit var preferences: Preferences

    /**
     * Selected customer id. 0 means no customer is chosen: openCustomerDetail then opens the
     * selection screen, the process and pending buttons refuse to go on, and submit leaves out the
     * "user" field.
     */
    var userID = 0
    /**
     * Set from the coupon response. In this class it is only displayed.
     */
    var balance = 0.0
    /**
     * Rebuilt from scratch by setupOrderPrice on every edit. It is sent as the order "price" and
     * passed to the payment screen as "price".
     */
    var totalPrice = 0.0
    /**
     * notes, type and employeePickupID are filled from the order-type screen's result (NOTES).
     * submit leaves out type and employee_pickup while they are still 0.
     */
    var notes: String = ""
    var type: Int = 0
    var employeePickupID: Int = 0

    /**
     * Built only in openPaymentSelection. submit reads it, so calling submit before
     * openPaymentSelection has run throws because the property is not initialised.
     */
    lateinit var itemsJson: JsonArray

    /**
     * Empty means the store has no scale. When it is non-empty, services flagged isSmartscale take
     * their quantity from the scale instead of from typed input.
     */
    var employeeStoreSmartscaleIp: String = ""

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    val SERVICE = 1
    val PAYMENT = 2
    val CUSTOMER = 3
    val NOTES = 4
    val PIECES = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_order)

        preferences = Preferences(this)
        val dateTextView = findViewById<TextView>(R.id.dateTextView)
        dateTextView.text = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Date())

        val storeTextView = findViewById<TextView>(R.id.storeTextView)
        // The !! requires the saved employeeStoreID to resolve to a stored Store. Otherwise the
        // screen throws while it is being created.
        val store = Store.get(preferences.getInt("employeeStoreID"))
        storeTextView.text = store!!.name

        val customerNameTextView = findViewById<TextView>(R.id.customerNameTextView)
        customerNameTextView.setOnClickListener {
            openCustomerDetail()
        }

        val searchIcon = findViewById<ImageView>(R.id.searchIcon)
        searchIcon.setOnClickListener {
            val i = Intent(this, CustomerSelectionActivity::class.java)
            startActivityForResult(i, CUSTOMER)
        }

        this.employeeStoreSmartscaleIp = preferences.getString("employeeStoreSmartscaleIp")

        // When a default customer is saved in preferences, the order starts with that customer
        // already selected. This also triggers the coupon and balance fetch.
        if (preferences.getInt("defaultCustomerId") != 0) {
            val id = preferences.getInt("defaultCustomerId")
            val name = preferences.getString("defaultCustomerName")
            val mobileNumber = preferences.getString("defaultCustomerMobileNumber")

            setupCustomerData(id, name, mobileNumber)
        }
    }

    /**
     * Called both at start-up and after a customer is picked. The coupon, balance and cashback
     * rows are hidden first, so figures from a previous customer never show. getCouponsData makes
     * them visible again only once the new response arrives.
     */
    fun setupCustomerData(userID: Int, userName: String, userMobileNumber: String) {
        this.userID = userID
        val customerNameTextView = findViewById<TextView>(R.id.customerNameTextView)
        customerNameTextView.hint = ""
        customerNameTextView.text = userName
        val mobileNumberTextView = findViewById<TextView>(R.id.mobileNumberTextView)
        mobileNumberTextView.text = userMobileNumber
        mobileNumberTextView.visibility = View.VISIBLE
        val customerLayout = findViewById<RelativeLayout>(R.id.customerLayout)
        customerLayout.visibility = View.VISIBLE

        val couponLayout = findViewById<LinearLayout>(R.id.couponLayout)
        couponLayout.visibility = View.GONE
        val balanceLayout = findViewById<LinearLayout>(R.id.balanceLayout)
        balanceLayout.visibility = View.GONE

        val cashbackBalanceLayout = findViewById<LinearLayout>(R.id.cashbackBalanceLayout)
        cashbackBalanceLayout.visibility = View.GONE

        this.getCouponsData()
    }

    /**
     * Before a customer is chosen, tapping the name opens the selection screen, whose result comes
     * back as CUSTOMER. After that, it opens the customer's coupon list, which returns no result.
     */
    fun openCustomerDetail() {
        if (this@AddOrderActivity.userID == 0) {
            val i = Intent(this@AddOrderActivity, CustomerSelectionActivity::class.java)
            startActivityForResult(i, CUSTOMER)
        } else {
            val i = Intent(this@AddOrderActivity, UserCouponsActivity::class.java)
            i.putExtra("id", this@AddOrderActivity.userID)
            startActivity(i)
        }
    }

    fun customerDetailOnClick(view: View) {
        this.openCustomerDetail()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun addServicesOnClick(view: View) {
        val i = Intent(this, ServiceSelectionActivity::class.java)
        startActivityForResult(i, SERVICE)
    }

    /**
     * Each line costs price × (quantity − coupon), truncated to a whole number before it is added
     * to the total. Example: price 3333, quantity 1.5, coupon 0 gives 4999.5, which counts as
     * 4999. Price 7000, quantity 2.5, coupon 1 gives 10500. Every call starts again from 0, so it
     * can be run after any edit.
     */
    fun setupOrderPrice() {
        this.totalPrice = 0.0
        for (item in items) {
            totalPrice += (item.service!!.price * (item.quantity!! - item.coupon)).toInt()
        }

        val orderPriceTextView = findViewById<TextView>(R.id.orderPriceTextView)
        orderPriceTextView.text = "Rp. ${Utils.addThousandSeparator(totalPrice)}"
    }

    /**
     * A fresh adapter is attached on each call, which rebinds every row. The footer with the
     * action buttons is shown only while the cart has at least one line.
     */
    fun setupUI() {
        if (items.size == 0) {
            val footerLayout = findViewById<LinearLayout>(R.id.footerLayout)
            footerLayout.visibility = View.GONE
        } else {
            val footerLayout = findViewById<LinearLayout>(R.id.footerLayout)
            footerLayout.visibility = View.VISIBLE

            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            val adapter = RecyclerViewAdapter()
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.isFocusable = false
        }
    }

    /**
     * Only RESULT_OK results are acted on, so a cancelled child screen leaves the cart and the
     * flow where they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // Picking a service that is already in the cart adds 1 to that line's quantity
            // (compared with ==) instead of adding a second line, then returns early.
            if (requestCode == SERVICE) {
                val id = data!!.getIntExtra("id", 0)
                val service = BaseService.get(id)

                for (item in this.items) {
                    if (service == item.service) {
                        val index = this.items.indexOf(item)

                        item.quantity = item.quantity!! + 1
                        this.items.set(index, item)

                        setupUI()
                        setupOrderPrice()
                        return
                    }
                }

                // Scale lines start at quantity 0.0, so processOnClick blocks them until a weight
                // is read. Other lines start at 1.0. Both kinds start with 1 piece.
                if (this.employeeStoreSmartscaleIp.isNotEmpty() && service!!.isSmartscale) {
                    this.items.add(Item(service, 0.0, 1))
                } else {
                    this.items.add(Item(service, 1.0, 1))
                }

                setupUI()
                setupOrderPrice()
            } else if (requestCode == PAYMENT) {
                // Payment screen result. paidAmount arrives as an Int and is widened to Double for
                // submit. Any extra that is missing falls back to the defaults given here.
                val isPaid = data!!.getBooleanExtra("isPaid", false)
                val method = data.getIntExtra("method", 1)
                val pay = data.getDoubleExtra("pay", 0.0)
                val promoCode = data.getStringExtra("promoCode")
                val paidAmount = data.getIntExtra("paidAmount", 0)

                var multipayment: JsonArray? = null
                // A split payment is detected by the "method1" extra. Exactly two parts are built
                // from method1/price1 and method2/price2. When it is present, submit sends these
                // parts instead of a single payment_method and paid_amount.
                if (data.hasExtra("method1")) {
                    val mp1 = JsonObject()
                    mp1.addProperty("payment_method", data.getIntExtra("method1", 1))
                    mp1.addProperty("price", data.getIntExtra("price1", 1))

                    val mp2 = JsonObject()
                    mp2.addProperty("payment_method", data.getIntExtra("method2", 1))
                    mp2.addProperty("price", data.getIntExtra("price2", 1))

                    multipayment = JsonArray()
                    multipayment.add(mp1)
                    multipayment.add(mp2)

                }


                submit(false, isPaid, method, pay, promoCode, paidAmount.toDouble(), multipayment)
            } else if (requestCode == CUSTOMER) {
                val userID = data!!.getIntExtra("userID", 0)
                val userName = data.getStringExtra("userName") ?: ""
                val mobileNumber = data.getStringExtra("mobileNumber") ?: ""

                this.setupCustomerData(userID, userName, mobileNumber)
            } else if (requestCode == NOTES) {
                this.notes = data!!.getStringExtra("notes") ?: ""
                this.type = data.getIntExtra("type", 0)
                this.employeePickupID = data.getIntExtra("employeePickupID", 0)

                openPaymentSelection()
            } else if (requestCode == PIECES) {
                setupUI()
            }
        }
    }

    /**
     * Fetches the selected customer's coupons, balance and cashback balance for the current store.
     * The coupon row shows how many coupons came back. The response handler is expected to provide
     * "coupons", "balance" and "cashback_balance"; get(...).asDouble throws if either balance is
     * absent.
     */
    fun getCouponsData() {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val params = API.getJSONParams(this)
        params.addProperty("id", userID)
        params.addProperty("store_id", preferences.getInt("employeeStoreID"))

        API.createGetRequest(this, "users/coupons/", params)!!.setCallback { e, response ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(result: JsonObject) {
                    val couponLayout = findViewById<LinearLayout>(R.id.couponLayout)
                    couponLayout.visibility = View.VISIBLE

                    val coupons = result.getAsJsonArray("coupons")

                    val couponTextView = findViewById<TextView>(R.id.couponTextView)
                    couponTextView.text = coupons.size().toString()

                    this@AddOrderActivity.balance = result.get("balance").asDouble

                    val balanceLayout = findViewById<LinearLayout>(R.id.balanceLayout)
                    balanceLayout.visibility = View.VISIBLE

                    val balanceTextView = findViewById<TextView>(R.id.balanceTextView)
                    balanceTextView.text = Utils.addThousandSeparator(this@AddOrderActivity.balance).toString()

                    val cashbackBalance = result.get("cashback_balance").asDouble

                    val cashbackBalanceLayout = findViewById<LinearLayout>(R.id.cashbackBalanceLayout)
                    cashbackBalanceLayout.visibility = View.VISIBLE

                    val cashbackBalanceTextView = findViewById<TextView>(R.id.cashbackBalanceTextView)
                    cashbackBalanceTextView.text =
                        Utils.addThousandSeparator(cashbackBalance).toString()
                }
            })
        }
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.cart_item, parent, false)
            return ViewHolder(view)
        }

        /**
         * Calling setText here fires the watchers added in ViewHolder init. Binding a row
         * therefore writes its own values back into the item and re-runs setupOrderPrice.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val service = item.service

            holder.item = item
            holder.nameTextView.text = service!!.name
            holder.servicePriceTextView.text = "@ Rp " + Utils.addThousandSeparator(service.price)
            // The row price is price × quantity and ignores the coupon count, so it can differ
            // from the line's share of the order total.
            holder.priceTextView.text = "Rp " + Utils.addThousandSeparator(service.price * item.quantity!!)
            holder.pcsEditText.setText(item.pcs.toString())
            holder.couponEditText.setText(item.coupon.toString())
            holder.notesEditText.setText(item.notes)

            if (employeeStoreSmartscaleIp.isNotEmpty() && service.isSmartscale) {
                holder.inputQuantityLayout.visibility = View.GONE
                holder.smartscaleLayout.visibility = View.VISIBLE
            } else {
                holder.inputQuantityLayout.visibility = View.VISIBLE
                holder.smartscaleLayout.visibility = View.GONE
            }

            // For this service type the pieces section is hidden entirely. For other types,
            // needPcsDetails decides between a tap-through breakdown screen and a typed count.
            val serviceTypeSatuan = service.type === BaseService.Type.SATUAN.ordinal
            if (serviceTypeSatuan) {
                holder.pcsLayout.visibility = View.GONE
            } else {
                holder.pcsLayout.visibility = View.VISIBLE
                if (service.needPcsDetails) {
                    holder.pcsDetailLayout.visibility = View.VISIBLE
                    holder.pcsManualLayout.visibility = View.GONE

                    // Once a breakdown exists for this line's uuid, its total replaces item.pcs. A
                    // count typed earlier is then superseded each time the row is bound.
                    val itemPcs = ListOfItemPcs.get(item.uuid)
                    if (itemPcs == null) {
                        holder.pcsDetailText.text = "Detail Pcs"
                    } else {
                        val totalPcs = itemPcs.getTotalPcs()
                        holder.pcsDetailText.text = totalPcs.toString() + " Pcs"
                        item.pcs = totalPcs
                    }
                } else {
                    holder.pcsDetailLayout.visibility = View.GONE
                    holder.pcsManualLayout.visibility = View.VISIBLE
                }
            }

            // Whole quantities are shown without the trailing ".0". For example 2.0 is shown as 2,
            // and 2.5 is left as it is. A scale line still at 0.0 shows "-" until it is weighed.
            val quantityText = item.quantity.toString()

            if (employeeStoreSmartscaleIp.isNotEmpty() && service.isSmartscale) {
                if (quantityText == "0.0") {
                    holder.smartscaleQuantityTextView.text = "-"
                } else {
                    holder.smartscaleQuantityTextView.text = quantityText
                }
            } else {
                if (quantityText.endsWith(".0")) {
                    holder.quantityEditText.setText(quantityText.replace(".0", ""))
                } else {
                    holder.quantityEditText.setText(quantityText)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Listeners are attached once per holder in init and use adapterPosition, so they act on
         * whichever line the holder is showing now, not the line it was created for.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var item: Item? = null
            val nameTextView: TextView = view.findViewById(R.id.name)
            val priceTextView: TextView = view.findViewById(R.id.price)
            val servicePriceTextView: TextView = view.findViewById(R.id.servicePrice)
            val quantityEditText: EditText = view.findViewById(R.id.quantity)
            val pcsEditText: EditText = view.findViewById(R.id.pcs)
            val couponEditText: EditText = view.findViewById(R.id.coupon)
            val notesEditText: EditText = view.findViewById(R.id.notes)
            val deleteIcon: RelativeLayout = view.findViewById(R.id.delete)
            val pcsLayout: LinearLayout = view.findViewById(R.id.pcsLayout)
            val pcsManualLayout: LinearLayout = view.findViewById(R.id.pcsManualLayout)
            val pcsDetailLayout: LinearLayout = view.findViewById(R.id.pcsDetailLayout)
            val pcsDetailText: TextView = view.findViewById(R.id.pcsDetailText)

            val smartscaleQuantityTextView: TextView = view.findViewById(R.id.smartscale_qty)
            val smartscaleButton: Button = view.findViewById(R.id.smartscale_button)
            val smartscaleLayout: LinearLayout = view.findViewById(R.id.smartscaleLayout)
            val inputQuantityLayout: LinearLayout = view.findViewById(R.id.inputQuantityLayout)

            init {
                val store = Store.get(Preferences(this@AddOrderActivity).getInt("employeeStoreID"))
                // For stores with subscriptionType 1, the coupon field cannot be edited, so the
                // line keeps the coupon value it was bound with.
                if (store!!.subscriptionType == 1) {
                    couponEditText.isEnabled = false
                }

                deleteIcon.setOnClickListener {
                    // Deleting an item recalculates totalPrice so the total shown stays current.
                    items.remove(item)
                    notifyDataSetChanged()
                    setupOrderPrice()
                }

                quantityEditText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        val quantityText = s.toString()
                        if (quantityText.isBlank()) {
                            this@AddOrderActivity.items[adapterPosition].quantity = 0.0
                        } else {
                            this@AddOrderActivity.items[adapterPosition].quantity = quantityText.toDouble()
                        }

                        val item = items[adapterPosition]
                        priceTextView.text = "Rp " + Utils.addThousandSeparator(item.service!!.price * item.quantity!!)

                        setupOrderPrice()
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                })

                pcsEditText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        val pcsText = s.toString()
                        // Blank pieces, notes and coupon fields are ignored, so clearing one of
                        // them leaves the previous value stored on the item.
                        if (pcsText.isBlank()) return
                        this@AddOrderActivity.items[adapterPosition].pcs = pcsText.toInt()
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                })

                notesEditText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        val notesText = s.toString()
                        if (notesText.isBlank()) return
                        this@AddOrderActivity.items[adapterPosition].notes = notesText
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                })

                couponEditText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        val couponText = s.toString()
                        if (couponText.isBlank()) return
                        // Only the order total is refreshed here. The row's own price text does
                        // not depend on coupons.
                        this@AddOrderActivity.items[adapterPosition].coupon = couponText.toInt()
                        setupOrderPrice()
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                })

                smartscaleLayout.setOnClickListener {
                    getSmartscaleValue()
                }

                smartscaleButton.setOnClickListener {
                    getSmartscaleValue()
                }

                pcsDetailLayout.setOnClickListener {
                    val intent = Intent(this@AddOrderActivity, SetPiecesOrderActivity::class.java)
                    intent.putExtra("uuid", item!!.uuid)
                    startActivityForResult(intent, PIECES)
                }
            }

            /**
             * Fetches a weight with an HTTP GET to the store scale's /get-weight, with a 180000 ms
             * (three-minute) timeout. A toast shows the URL first.
             */
            fun getSmartscaleValue() {
                val context = this@AddOrderActivity
                val activity = this@AddOrderActivity

                val loadingDialog = LoadingDialog(context)
                loadingDialog.show()

                val smartscaleURL = "http://${this@AddOrderActivity.employeeStoreSmartscaleIp}/get-weight"
                Toast.makeText(
                    this@AddOrderActivity,
                    "URL : ${smartscaleURL}",
                    Toast.LENGTH_LONG
                ).show()

                Ion
                    .with(context)
                    .load(smartscaleURL)
                    .setTimeout(180000)
                    .asJsonObject()
                    .withResponse()
                    .setCallback { e, response ->
                        Utils.dismissDialog(loadingDialog)
                        // No response at all shows the generic server-error message. A response
                        // with no parsed body shows the exception text.
                        if (response == null) {
                            Alert.dialog(
                                activity,
                                this@AddOrderActivity.getResourcesString(R.string.server_error_response_message)
                            )
                            return@setCallback
                        }
                        if (response.result == null) {
                            Alert.dialog(activity, response.exception.toString())
                            return@setCallback
                        }
                        val result = response.result
                        // A non-200 reply shows its JSON body as the message. A 200 reply without
                        // a "weight" key changes nothing.
                        if (response.headers!!.code() !== 200) {
                            val message: String = result.toString()
                            Alert.dialog(activity, message)
                        } else {
                            if (result.has("weight")) {
                                val weightQuantity = result.get("weight").asDouble
                                smartscaleQuantityTextView.text = (weightQuantity).toString()
                                // The weight becomes the line's quantity, for example 3.2 kg gives
                                // quantity 3.2, and both the row price and the order total are
                                // refreshed.
                                this@AddOrderActivity.items[adapterPosition].quantity = weightQuantity

                                val item = items[adapterPosition]
                                priceTextView.text =
                                    "Rp " + Utils.addThousandSeparator(item.service!!.price * item.quantity!!)

                                setupOrderPrice()
                            }
                        }
                    }
            }
        }
    }

    fun cancelOnClick(view: View) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage(
            this.getResourcesString(R.string.order_add_cancel_confirmation)
        )
        alertDialogBuilder.setPositiveButton(this.getResourcesString(R.string.yes)) { _, _ ->
            finish()
        }
        alertDialogBuilder.setNegativeButton(this.getResourcesString(R.string.dismiss), null)
        alertDialogBuilder.show()
    }

    /**
     * A pending order needs only a customer. It skips the empty-cart and quantity checks, and it
     * skips the order-type and payment screens, going through openPaymentSelection(true) to build
     * itemsJson.
     */
    fun pendingOnClick(view: View) {
        if (userID == 0) {
            Alert.dialog(
                this,
                this.getResourcesString(R.string.order_add_customer_required_message)
            )
            return
        }

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage(
            this.getResourcesString(R.string.order_add_pending_confirmation)
        )
        alertDialogBuilder.setPositiveButton(this.getResourcesString(R.string.yes)) { _, _ ->
            openPaymentSelection(true)
        }
        alertDialogBuilder.setNegativeButton(this.getResourcesString(R.string.dismiss), null)
        alertDialogBuilder.show()
    }

    /**
     * First step of the normal flow. A customer must be chosen and the cart must not be empty.
     * Every line needs a non-zero quantity, and no coupon count may be larger than the
     * whole-number part of its quantity. Only then does the order-type screen open, and its result
     * returns as NOTES.
     */
    fun processOnClick(view: View) {
        if (userID == 0) {
            Alert.dialog(
                this,
                this.getResourcesString(R.string.order_add_customer_required_message)
            )
            return
        }

        if (items.isEmpty()) {
            Alert.dialog(
                this,
                this.getResourcesString(R.string.order_add_items_required_message)
            )
            return
        }

        // The first invalid item decides which message is shown
        val firstInvalid = items.firstOrNull { i -> i.quantity == 0.0 || i.coupon > i.quantity!!.toInt() }
        val isItemQuantityEmpty = firstInvalid != null && firstInvalid.quantity == 0.0
        val isItemCouponEmpty = firstInvalid != null && !isItemQuantityEmpty

        if (isItemQuantityEmpty) {
            Alert.dialog(
                this,
                this.getResourcesString(R.string.order_add_items_required_quantity)
            )
            return
        } else if (isItemCouponEmpty) {
            Alert.dialog(
                this,
                "Voucher tidak boleh lebih dari quantity"
            )
            return
        }

        val i = Intent(this, OrderTypeSelectionActivity::class.java)
        startActivityForResult(i, NOTES)
    }

    /**
     * Turns the cart into the items JSON, one object per line, with the piece breakdown from
     * ListOfItemPcs when one exists. It also works out the coupon figures for the payment screen.
     * The discount for a line is coupon × service price.
     */
    fun openPaymentSelection(pending: Boolean = false) {
        itemsJson = JsonArray()
        // Always false here, so withCoupon depends only on whether any coupons were used.
        val discountCoupon = false
        var totalDiscountCoupon = 0.0
        var totalCouponUsed = 0
        var isAllCoupon = true
        for (item in items) {
            totalCouponUsed += item.coupon
            // couponPayment stays true only if every line's coupons cover its quantity rounded up.
            // For example, quantity 2.5 needs 3 coupons, because 2 < ceil(2.5) = 3 clears the
            // flag.
            if (isAllCoupon && item.coupon.toDouble() < ceil(item.quantity!!)) {
                isAllCoupon = false
            }

            val itemCoupon = (item.coupon.toDouble() * item.service!!.price)
            totalDiscountCoupon += itemCoupon

            val itemJson = JsonObject()
            itemJson.addProperty("service", item.service.id)
            itemJson.addProperty("quantity", item.quantity)
            itemJson.addProperty("total_pcs", item.pcs)
            itemJson.addProperty("discount_coupon", itemCoupon)
            itemJson.addProperty("qty_coupon", item.coupon)
            if (!item.notes.isNullOrEmpty()) {
                itemJson.addProperty("notes", item.notes)
            }

            val itemPcs = ListOfItemPcs.get(item.uuid)
            if (itemPcs != null) {
                val pieces = itemPcs.itemPieces
                val piecesJson = JsonArray()
                for (p in pieces) {
                    val pJson = JsonObject()
                    pJson.addProperty("piece", p.pcs!!.id)
                    pJson.addProperty("quantity", p.quantity)
                    piecesJson.add(pJson)
                }
                itemJson.add("pieces", piecesJson)
            }
            itemsJson.add(itemJson)
        }
        // A pending order is sent with these items and no payment.
        if (pending) return submit(true, false, 1)

        // The payment screen returns its choice as PAYMENT, which leads on to submit.
        val i = Intent(this, PaymentSelectionActivity::class.java)
        i.putExtra("price", totalPrice)
        i.putExtra("orderActive", false)
        i.putExtra("canCredit", true)
        i.putExtra("canMultipayment", true)
        i.putExtra("items", itemsJson.toString())
        i.putExtra("couponPayment", isAllCoupon)
        i.putExtra("totalDiscountCoupon", totalDiscountCoupon)
        i.putExtra("withCoupon", (totalCouponUsed > 0 || discountCoupon))

        val mobileNumberTextView = findViewById<TextView>(R.id.mobileNumberTextView)
        i.putExtra("mobileNumber", mobileNumberTextView.text.toString())

        startActivityForResult(i, PAYMENT)
    }

    /**
     * Builds the order header from the screen's state and posts it with itemsJson to orders/add/.
     * When multipayment is null, a single payment_method and paid_amount are sent; otherwise they
     * are left out and "payments" is added. Optional fields such as type, employee_pickup,
     * promo_code and user are left out while they are empty or 0.
     */
    fun submit(
        isPendingOrder: Boolean,
        isPaid: Boolean,
        method: Int,
        pay: Double = 0.0,
        promoCode: String? = null,
        paidAmount: Double = 0.0,
        multipayment: JsonArray? = null,
    ) {

        val order = JsonObject()
        order.addProperty("app_version", preferences.getString("appVersion"))
        order.addProperty("price", totalPrice)
        order.addProperty("store", preferences.getInt("employeeStoreID"))
        order.addProperty("is_manual_order", true)
        order.addProperty("is_pending_order", isPendingOrder)
        order.addProperty("is_paid", isPaid)
        order.addProperty("notes", notes)
        if (type != 0) {
            order.addProperty("type", type)
        }
        if (employeePickupID != 0) {
            order.addProperty("employee_pickup", employeePickupID)
        }

        if (multipayment === null) {
            order.addProperty("paid_amount", paidAmount)
            order.addProperty("payment_method", method)
        }

        if (!promoCode.isNullOrEmpty()) {
            order.addProperty("promo_code", promoCode)
        }

        if (userID != 0) {
            order.addProperty("user", userID)
        }

        val params = API.getJSONParams(this)
        params.add("order", order)
        // itemsJson is built in openPaymentSelection(), which pendingOnClick() also goes through.
        params.add("items", itemsJson)
        if (multipayment != null)  params.add("payments", multipayment)

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val activity = this
        API.createPostRequest(this, "orders/add/", params)!!.setCallback { _, response ->
            loadingDialog.dismiss()

            API.handleIonResponse(activity, response, object : API.responseHandler {
                override fun onSuccess(result: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // The returned order is saved locally inside a Realm transaction. The app then
                    // goes back to the main staff screen as a new task, replacing this screen and
                    // any others in the task.
                    realm.executeTransaction { realm1 ->
                        val savedOrder = Order.fromJSON(realm, result.get("order").asJsonObject)
                        val intent = Intent(activity, MainStaffActivity::class.java)

                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                        // Method 2 sends the saved order id with type "qrCode". Every other method
                        // also passes the pay amount, with type "payment".
                        if (method === 2) {
                            intent.putExtra("orderID", savedOrder.id)
                            intent.putExtra("type", "qrCode")
                        } else {
                            intent.putExtra("orderID", savedOrder.id)
                            intent.putExtra("pay", pay)
                            intent.putExtra("type", "payment")
                        }

                        Toast.makeText(
                            activity,
                            activity.getResourcesString(R.string.order_add_success_message),
                            Toast.LENGTH_LONG
                        ).show()

                        activity.startActivity(intent)
                    }
                }
            })

        }
    }
}
