/*
 * Runs the self-service ordering screen: it lists the self-service services stored in Realm and
 * lets staff pick a customer and then a service. After that it walks through a chain of
 * sub-activities: payment selection, order submission, optional QR payment, receipt printing, then
 * machine start. The chain is driven by onActivityResult, which moves to the next step only when
 * the previous activity returns RESULT_OK. Each step reads fields set by an earlier one (userID,
 * service, itemsJson, orderID, itemID), so the steps must run in order. A successful machine start
 * clears those fields for the next customer.
 */
package mobile.saku.laundry.activities.self_services

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_main_self_service.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.staff.customers.CustomerSelectionActivity
import mobile.saku.laundry.activities.staff.customers.UserCouponsActivity
import mobile.saku.laundry.activities.staff.orders.PaymentSelectionActivity
import mobile.saku.laundry.activities.staff.orders.StartMachineV2Activity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.SpacesItemDecoration
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.BaseService
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.PaymentMethod
import mobile.saku.laundry.models.Store

/**
 * Holds per-transaction state in plain fields. A cancelled sub-activity stops the chain and leaves
 * that state as it was.
 */
class MainSelfServiceActivity : AppCompatActivity() {
    
    lateinit var preferences: Preferences
    /**
     * Loaded from Realm in onCreate using the stored employeeStoreID; its id goes into the
     * store-details request and every submitted order.
     */
    lateinit var store: Store
    /**
     * Live Realm query of services flagged isSelfService; the adapter reads it by position and
     * size.
     */
    lateinit var services: RealmResults<BaseService>
    /**
     * Built by chooseService and sent as "items" by submitTransaction, so it must be set before
     * the payment result comes back.
     */
    lateinit var itemsJson: JsonArray
    
    /**
     * Filled from the coupons response and zeroed when a machine start completes.
     */
    var balance: Double = 0.0
    /**
     * Zero means no customer chosen; service clicks are refused and the name field opens customer
     * selection instead of coupons.
     */
    var userID = 0
    /**
     * Id of the last item of the created order, passed to the machine-start screen after the
     * receipt step.
     */
    var itemID: Int = 0
    var orderID: Int = 0
    /**
     * Set by a service click just before chooseService; submitTransaction and the RECEIPT step
     * dereference it with !!.
     */
    var service: BaseService? = null
    
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to pick
     * the next step.
     */
    val PROMO_VALIDATION = 3488
    val PAYMENT = 2121
    val RECEIPT = 5631
    val CUSTOMER = 3871
    val MACHINE = 3718
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_self_service)
        
        preferences = Preferences(this)
        // The !! throws if no Store with the saved id exists locally, ending onCreate.
        store = Store.get(preferences.getInt("employeeStoreID"))!!
        
        // store name
        titleTextView.text = store.name
        
        // services
        services = Realm.getDefaultInstance()
            .where(BaseService::class.java)
            .equalTo("isSelfService", true)
            .findAll()
        // The adapter reads services lazily, so the query must be assigned before this line.
        recyclerView.adapter = RecyclerViewAdapter()
        
        // Preference value 1 gives a single-column list with spacing 10; any other value gives a
        // two-column grid with spacing 15.
        if (preferences.getInt("employeeStoreAppDisplaySelfService") == 1) {
            recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
            recyclerView.addItemDecoration(SpacesItemDecoration(10))
        } else {
            recyclerView.layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, 2)
            recyclerView.addItemDecoration(SpacesItemDecoration(15))
        }
        
        // onClick
        customerNameTextView.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openCustomerDetail()
                }
            })
        
        // Always opens customer selection, even when a customer is already chosen; the name field
        // shows coupons in that case.
        searchIcon.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    startActivityForResult(
                        Intent(this@MainSelfServiceActivity, CustomerSelectionActivity::class.java),
                        CUSTOMER)
                }
            })
        
        // get store details
        getStoreDetails()
    }
    
    /**
     * Shows a blocking dialog and fetches the store from the server. If the response has
     * payment_method_setting, it replaces all local PaymentMethod rows with the ones in that
     * array.
     */
    fun getStoreDetails() {
        
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        
        val params = API.getJSONParams(this)
        params.addProperty("id", store.id)
        
        // The !! throws if createGetRequest returns null.
        API.createGetRequest(this, "stores/details", params)!!
            .setCallback(object : FutureCallback<Response<JsonObject>> {
                override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                    // The dialog is dismissed before the response is inspected, so it closes on
                    // failure as well.
                    Utils.dismissDialog(loadingDialog)
                    API.handleIonResponse(
                        this@MainSelfServiceActivity,
                        result,
                        object : API.responseHandler {
                            override fun onSuccess(response: JsonObject) {
                                
                                val realm = Realm.getDefaultInstance()
                                // The delete and the re-create run in one transaction, so an
                                // interrupted rebuild does not commit a half-empty payment method
                                // table.
                                realm.executeTransaction(object : Realm.Transaction {
                                    override fun execute(realm: Realm) {
                                        val store = response.get("store")
                                        
                                        if (store.asJsonObject.has("payment_method_setting")) {
                                            
                                            // delete payment method
                                            realm.where(PaymentMethod::class.java).findAll()
                                                .deleteAllFromRealm()
                                            
                                            // create payment method
                                            PaymentMethod.fromJSONArray(
                                                realm,
                                                response.get("store").asJsonObject.get("payment_method_setting").asJsonArray)
                                        }
                                    }
                                })
                            }
                        })
                }
            })
    }
    
    /**
     * Without a customer it starts the CUSTOMER flow. With one, it shows that customer's coupons
     * in self-service mode, which returns no result into the chain.
     */
    fun openCustomerDetail() {
        if (userID == 0) {
            startActivityForResult(
                Intent(this, CustomerSelectionActivity::class.java),
                CUSTOMER)
        } else {
            val intent = Intent(this, UserCouponsActivity::class.java)
            intent.putExtra("is_self_service", true)
            intent.putExtra("id", userID)
            startActivity(intent)
        }
    }
    
    /**
     * Signature takes a View, the shape used for click handlers wired from a layout.
     */
    fun customerDetailOnClick(view: View) {
        openCustomerDetail()
    }
    
    fun settingsOnClick(view: View) {
        startActivity(Intent(this, SettingsSelfServiceActivity::class.java))
    }
    
    /**
     * Builds a one-line cart of the selected service with quantity 1; for example, service id 5
     * gives [{"service":5,"quantity":1}]. It then opens payment selection with the service price,
     * whose OK result returns as PROMO_VALIDATION.
     */
    fun chooseService() {
        itemsJson = JsonArray()
        val item = JsonObject()
        item.addProperty("service", service!!.id)
        item.addProperty("quantity", 1)
        itemsJson.add(item)
        
        // Only the single service price is sent, matching the one-item cart.
        val intent = Intent(this, PaymentSelectionActivity::class.java)
        intent.putExtra("price", service!!.price)
        intent.putExtra("items", itemsJson.toString())
        startActivityForResult(intent, PROMO_VALIDATION)
    }
    
    /**
     * Posts the order and items to the server, stores the returned order in Realm and routes the
     * next step. A paid order goes straight to receipt printing. An unpaid order with payment
     * method 2 goes to QR payment first. Any other unpaid order starts no further step.
     */
    fun submitTransaction(
        isPaid: Boolean,
        method: Int,
        pay: Double,
        promoCode: String? = null,
        paidAmount: Double
    ) {
        // The order price comes from service, not from the payment result, so service must still
        // be set.
        val order = JsonObject()
        order.addProperty("user", userID)
        order.addProperty("app_version", preferences.getString("appVersion"))
        order.addProperty("price", service!!.price)
        order.addProperty("store", store.id)
        order.addProperty("is_manual_order", true)
        order.addProperty("is_self_service", true)
        order.addProperty("is_paid", isPaid)
        order.addProperty("payment_method", method)
        order.addProperty("paid_amount", paidAmount)
        
        // A null or empty promo code leaves the promo_code key out of the order.
        if (!promoCode.isNullOrEmpty()) {
            order.addProperty("promo_code", promoCode)
        }
        
        val params = API.getJSONParams(this)
        params.add("order", order)
        // itemsJson comes from the latest chooseService call.
        params.add("items", itemsJson)
        
        val dialog = LoadingDialog(this)
        dialog.show()
        
        // The !! throws if createPostRequest returns null.
        API.createPostRequest(this, "orders/add/", params)!!.setCallback(object :
            FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: java.lang.Exception?, result: Response<JsonObject>?) {
                dialog.dismiss()
                
                API.handleIonResponse(
                    this@MainSelfServiceActivity,
                    result,
                    object : API.responseHandler {
                        override fun onSuccess(result: JsonObject) {
                            val realm = Realm.getDefaultInstance()
                            realm.executeTransaction(object : Realm.Transaction {
                                override fun execute(realm: Realm) {
                                    
                                    // Parses and saves the returned order inside the transaction.
                                    // orderID and itemID are then read by later onActivityResult
                                    // steps.
                                    val order = Order.fromJSON(realm, result.get("order").asJsonObject)
                                    orderID = order.id
                                    
                                    // Throws if the order has no items, since last() needs a
                                    // non-empty list and the result is unwrapped with !!.
                                    itemID = order.items.last()!!.id
                                    
                                    if (order.isPaid) {
                                        val intent = Intent(this@MainSelfServiceActivity, PrintSelfServiceOrderActivity::class.java)
                                        intent.putExtra("id", orderID)
                                        startActivityForResult(intent, RECEIPT)
                                    } else if (!order.isPaid && order.paymentMethod == 2) {
                                        // qr payment
                                        Toast.makeText(this@MainSelfServiceActivity, "Silahkan melakukan pembayaran", Toast.LENGTH_LONG).show()
                                        val intent = Intent(this@MainSelfServiceActivity, SelfServiceQRPaymentActivity::class.java)
                                        intent.putExtra("id", order.id)
                                        startActivityForResult(intent, PAYMENT)
                                    }
                                }
                            })
                        }
                    })
            }
        })
    }
    
    /**
     * Any result other than RESULT_OK returns at once, so a cancelled step ends the chain without
     * resetting state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK)
            return
        
        // A confirmed QR payment goes on to receipt printing for the stored orderID.
        if (requestCode == PAYMENT) {
            
            val intent = Intent(this, PrintSelfServiceOrderActivity::class.java)
            intent.putExtra("id", orderID)
            startActivityForResult(intent, RECEIPT)
            
        } else if (requestCode == CUSTOMER) {
            
            // A missing userID extra gives 0, which the screen treats as no customer chosen.
            userID = data!!.getIntExtra("userID", 0)
            customerNameTextView.hint = ""
            customerNameTextView.text = data.getStringExtra("userName")
            mobileNumberTextView.text = data.getStringExtra("mobileNumber")
            
            mobileNumberTextView.visibility = View.VISIBLE
            customerLayout.visibility = View.VISIBLE
            couponLayout.visibility = View.GONE
            balanceLayout.visibility = View.GONE
            cashbackBalanceLayout.visibility = View.GONE
            
            // The coupon, balance and cashback rows stay hidden until this request succeeds.
            getCouponsData()
        } else if (requestCode == MACHINE) {
            
            // The machine was started, so all per-transaction fields and the customer display are
            // reset for the next customer.
            balance = 0.0
            userID = 0
            itemID = 0
            orderID = 0
            service = null
            
            customerNameTextView.hint = resources.getString(R.string.order_add_search_customer_hint)
            customerNameTextView.text = ""
            mobileNumberTextView.text = ""
            
            customerLayout.visibility = View.GONE
            couponLayout.visibility = View.GONE
            balanceLayout.visibility = View.GONE
            cashbackBalanceLayout.visibility = View.GONE
            
        } else if (requestCode == PROMO_VALIDATION) {
            // The payment result starts the order. Defaults apply when an extra is missing:
            // unpaid, method 1, pay 0, and paid amount 0 read as an Int and widened to Double.
            submitTransaction(
                data!!.getBooleanExtra("isPaid", false),
                data.getIntExtra("method", 1),
                data.getDoubleExtra("pay", 0.0),
                data.getStringExtra("promoCode"),
                data.getIntExtra("paidAmount", 0).toDouble())
        } else if (requestCode == RECEIPT) {
            
            // After a receipt, the machine-start screen opens in self-service mode for the ordered
            // item, with the service's machine duration.
            val intent = Intent(this, StartMachineV2Activity::class.java)
            intent.putExtra("autoOpenMachineList", true)
            intent.putExtra("isSelfService", true)
            intent.putExtra("type", 1)
            intent.putExtra("id", itemID)
            // Needs service, which is only cleared by the later MACHINE branch.
            intent.putExtra("duration", service!!.machineDuration as java.io.Serializable)
            startActivityForResult(intent, MACHINE)
        }
    }
    
    /**
     * Loads the chosen customer's coupons and balances for the current store and shows the coupon
     * count, balance and cashback balance. Each row is made visible only on success.
     */
    fun getCouponsData() {
        
        val dialog = LoadingDialog(this)
        dialog.show()
        
        val params = API.getJSONParams(this)
        // Uses the userID set by the CUSTOMER branch just before this call.
        params.addProperty("id", userID)
        params.addProperty("store_id", preferences.getInt("employeeStoreID"))
        
        API.createGetRequest(this, "users/coupons/", params)!!
            .setCallback(object : FutureCallback<Response<JsonObject>> {
                override fun onCompleted(e: java.lang.Exception?, result: Response<JsonObject>?) {
                    Utils.dismissDialog(dialog)
                    
                    API.handleIonResponse(
                        this@MainSelfServiceActivity,
                        result,
                        object : API.responseHandler {
                            override fun onSuccess(response: JsonObject) {
                                
                                couponLayout.visibility = View.VISIBLE
                                
                                val coupons = response.getAsJsonArray("coupons")
                                
                                couponLayout.visibility = View.VISIBLE
                                couponTextView.text = coupons.size().toString()
                                
                                // asDouble throws if the field is missing or not numeric.
                                balance = response.get("balance").asDouble
                                balanceLayout.visibility = View.VISIBLE
                                balanceTextView.text = Utils.addThousandSeparator(balance).toString()
                                
                                val cashbackBalance = response.get("cashback_balance").asDouble
                                cashbackBalanceLayout.visibility = View.VISIBLE
                                cashbackBalanceTextView.text = Utils.addThousandSeparator(cashbackBalance).toString()
                            }
                        })
                }
            })
    }
    
    /**
     * Binds each self-service Realm record to a card. A tap on a card starts chooseService only
     * once a customer is chosen.
     */
    inner class RecyclerViewAdapter :
        RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.self_service_item, parent, false)
            return ViewHolder(v)
        }
        
        /**
         * The description combines duration and formatted price; for example, duration 45 and
         * price 10000 give "45 menit - Rp. " followed by the formatted 10000.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val service = services[position]
            holder.service = service!!
            
            holder.nameTextView.text = service.name
            holder.descriptionTextView.text = "${service.machineDuration} menit - Rp. ${Utils.addThousandSeparator(service.price)}"
            
            // max kg
            if (service.maxKilogram == 0) {
                // A maxKilogram of 0 leaves the label blank; 8 shows "Max 8 Kg".
                holder.maxTextView.text = ""
            } else {
                holder.maxTextView.text = "Max ${service.maxKilogram} Kg"
            }
        }
        
        /**
         * Reflects the live Realm result count.
         */
        override fun getItemCount(): Int {
            return services.size
        }
        
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            var layout: LinearLayout
            var nameTextView: TextView
            var descriptionTextView: TextView
            var maxTextView: TextView
            /**
             * Set in onBindViewHolder, so a recycled holder always carries the service for its
             * current position.
             */
            lateinit var service: BaseService
            
            /**
             * Copies this holder's service into the activity before chooseService reads it.
             */
            override fun onClick(view: View) {
                if (userID == 0) {
                    Alert.dialog(this@MainSelfServiceActivity, "Silahkan pilih customer dahulu.")
                } else {
                    this@MainSelfServiceActivity.service = service
                    chooseService()
                }
            }
            
            init {
                layout = itemView.findViewById(R.id.layout)
                nameTextView = itemView.findViewById(R.id.name)
                descriptionTextView = itemView.findViewById(R.id.description)
                maxTextView = itemView.findViewById(R.id.max)
                // The whole card is the click target, handled by onClick above.
                itemView.setOnClickListener(this)
            }
        }
    }
    
}
