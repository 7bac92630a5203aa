/*
 * Shows one laundry order to staff and moves it through its workflow: payment, processing, wash,
 * dry and iron steps, finishing, delivery, completion and cancellation. onCreate reads the
 * employee's store and flags from Preferences. setupUI then loads the order with Order.get using
 * the intent's "id" and shows or hides sections by status, payment and included services. A server
 * request follows: getQRCodeData for the "qrCode" type, syncOrder otherwise. Click handlers either
 * post to the API behind a LoadingDialog with a callback object, or open child screens under
 * request codes that onActivityResult dispatches after re-running setupUI. The nested adapters
 * list the order's items and one item's pieces, and the per-item click listeners call back into
 * the activity through the row's context.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.RealmList

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.SakuSwipeRefreshLayout
import mobile.saku.laundry.activities.customers.orders.OrderLogActivity
import mobile.saku.laundry.activities.staff.print.PrintOrderActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Service
import mobile.saku.laundry.models.Store

/**
 * Keeps the order, store and item list as shared state that setupUI reloads; every handler reads
 * the order id from that state.
 */
class StaffOrderDetailsActivity: BaseActivity() {

    /**
     * Reassigned by every setupUI call from Order.get, so it holds the locally stored copy;
     * handlers read its id, status, price and payment fields from here.
     */
    lateinit var order: Order
    /**
     * Resolved once in onCreate from the "employeeStoreID" preference; the !! throws before any UI
     * is built when no Store matches that id.
     */
    lateinit var store: Store
    /**
     * Points at the current order's item list and is reassigned with it in setupUI;
     * RecyclerViewAdapter reads it for both count and binding.
     */
    lateinit var items: RealmList<Item>
    lateinit var preferences: Preferences
    /**
     * Replaced in onCreate by the "employeeStoreWithDeliveryType" preference; when false, setupUI
     * hides the pickup type row entirely.
     */
    var withDeliveryType = true;
    /**
     * Read in onCreate from "isWorkshop". When true, item rows show a print button and
     * openItemDetails targets SetEmployeeActivity instead of StartMachineV2Activity.
     */
    var isWorkshop = false
    /**
     * Request codes for startActivityForResult that onActivityResult matches to pick a follow-up,
     * so each must differ from the others and from the literal 1 that the delivery type screens
     * use.
     */
    val PROCESS_ORDER = 123
    val PAID = 456
    val CHECK_PASSWORD_FOR_DRY = 477
    val CHECK_PASSWORD_FOR_WASH = 478
    val CHECK_PASSWORD_FOR_CANCEL = 481
    val ON_PROCESS = 777
    /**
     * Filled by the cancel dialog before the password check, so the reason is still there when
     * CHECK_PASSWORD_FOR_CANCEL returns to onActivityResult.
     */
    var cancelationReason = ""
    // Kept here: SharedPreferences holds its listeners only weakly.
    lateinit var paymentListener: SharedPreferences.OnSharedPreferenceChangeListener

    /**
     * The order of steps matters. preferences and store must be set before setupUI, which reads
     * store.name and "employeeType". setupUI must run before the isPaid check because it is what
     * assigns the lateinit order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_order_details)

        this.preferences = Preferences(this)
        this.store = Store.get(preferences.getInt("employeeStoreID"))!!
        this.withDeliveryType = preferences.getBoolean("employeeStoreWithDeliveryType")
        this.isWorkshop = preferences.getBoolean("isWorkshop")

        setupUI()

        // The listener exists only for orders that were unpaid when the screen was created. Any
        // change to the "paymentCompleted" key in these preferences calls syncOrder to reload the
        // order from the server.
        if (!order!!.isPaid) {
            // observe paid changes
            paymentListener = object: SharedPreferences.OnSharedPreferenceChangeListener {
                override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, s: String?) {
                    if (s == "paymentCompleted") {
                        syncOrder()
                    }
                }
            }
            preferences.preferences.registerOnSharedPreferenceChangeListener(paymentListener)
        }

        val swipeLayout = findViewById<SakuSwipeRefreshLayout>(R.id.swipeRefreshLayout);
        // Pull-to-refresh turns the spinner on, clears the logs on the server and then syncs; the
        // callback in cleanLogs is what turns the spinner off.
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                val refresh = findViewById<SakuSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                refresh.isRefreshing = true
                cleanLogs()
            }
        })

        // A "qrCode" type extra goes straight to the QR data request. Any other value, including a
        // missing extra, does a plain server sync.
        val type = intent.getStringExtra("type")
        if (type == "qrCode") {
            getQRCodeData()
        } else {
            syncOrder()
        }
    }

    override fun onDestroy() {
        // The isInitialized check is needed because the listener is assigned only for orders
        // unpaid at creation; reading an unassigned lateinit property would throw.
        if (this::paymentListener.isInitialized) {
            preferences.preferences.unregisterOnSharedPreferenceChangeListener(paymentListener)
        }
        super.onDestroy()
    }

    /**
     * Returns silently when Utils.subscriptionTypeIsComplete is false. Otherwise it offers the
     * order's share text as plain text through the system chooser.
     */
    fun shareOnClick(view: View) {
        if (!Utils.subscriptionTypeIsComplete(this)) {
            return
        }

        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, order.getShareDescription(this))
        startActivity(Intent.createChooser(sharingIntent, "Share"))
    }

    fun shareWaOnClick(view: View) {
        if (!Utils.subscriptionTypeIsComplete(this)) {
            return
        }

        // Builds a WhatsApp send link from the customer's mobile number and the share text;
        // order.user!! throws when the order has no user.
        val waUrl = "https://api.whatsapp.com/send/?phone=${order.user!!.mobileNumber}" +
                "&text=${order.getShareDescription(this)}"
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(waUrl))
        startActivity(browserIntent)
    }

    fun qrCodeOnClick(view: View) {
        getQRCodeData()
    }

    fun logsOnClick(view: View) {
        val intent = Intent(this, OrderLogActivity::class.java)
        intent.putExtra("id", order.id)
        startActivity(intent)
    }

    /**
     * Requests QR data for the unpaid remainder only: price 50000 with paidAmount 20000 sends
     * amount 30000. The activity and the loading dialog go to QrCodeDataCallback, which receives
     * the response.
     */
    fun getQRCodeData() {
        val totalAmount = order.price - order.paidAmount
        val dialog = LoadingDialog(this)
        dialog.show()

        var jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("id", order.id)
        jsonParams.addProperty("amount", totalAmount)
        val future = API.createGetRequest(this, "orders/get-qr", jsonParams)
        future!!.setCallback(QrCodeDataCallback<Any>(this, dialog))
    }

    /**
     * Every RESULT_OK first re-runs setupUI to reload the order from local storage; any other
     * result code is ignored. Request code 1 from the delivery type screens matches no branch
     * below, so for it only that reload happens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            setupUI()

            // ON_PROCESS returns from the machine, employee and finish screens. cleanLogs clears
            // the server logs and then syncs the order.
            if(requestCode == ON_PROCESS) {
                cleanLogs()
            } else if (requestCode == PROCESS_ORDER) {
                // Posts the choice returned by PaymentSelectionActivity under PROCESS_ORDER.
                // Missing extras default to 0, 0 and false, and data!! requires the child to
                // return an Intent.
                var params = API.getJSONParams(this)
                params.addProperty("id", order.id)
                params.addProperty("paid_amount", data!!.getIntExtra("paidAmount", 0))
                params.addProperty("payment_method", data!!.getIntExtra("method", 0))
                params.addProperty("is_paid", data!!.getBooleanExtra("isPaid", false))

                val dialog = LoadingDialog(this)
                dialog.show()

                val future = API.createPostRequest(this, "orders/process/", params)
                future!!.setCallback(ActivityResultCallback<Any>(this, dialog, data))
            } else if (requestCode == PAID) {
                // After a PAID result, method 2 requests QR data. Any other method opens the print
                // screen with the paid amount, adding "firstPayment" only when the child returned
                // one.
                if (data!!.getIntExtra("method", 0) == 2) {
                    getQRCodeData()
                } else {
                    val intent = Intent(this, PrintOrderActivity::class.java)
                    intent.putExtra("id", order!!.id)
                    intent.putExtra("pay", data.getDoubleExtra("pay", 0.0))

                    if (data.hasExtra("firstPayment")) {
                        intent.putExtra("firstPayment", data!!.getDoubleExtra("firstPayment", 0.0))
                    }
                    startActivity(intent)
                }
            } else if (requestCode == CHECK_PASSWORD_FOR_WASH) {
                // After the password check, wash and dry both open the reason dialog, with type 1
                // or 2. Cancel sends the reason kept in cancelationReason.
                showReasonDialogForExtraAction(1) // Wash
            } else if (requestCode == CHECK_PASSWORD_FOR_DRY) {
                showReasonDialogForExtraAction(2) // Dry
            } else if (requestCode == CHECK_PASSWORD_FOR_CANCEL) {
                this.cancelOrder(this.cancelationReason)
            }
        }
    }

    /**
     * Rebuilds the screen from the stored order on each call, so it can run repeatedly after child
     * results. Order.get(...)!! and created!! throw when either is missing. After the common
     * fields, two early returns cut the flow short. PENDING shows only buttonLayout. CANCELED
     * shows the status block without cancel or extras. Both skip the machine, delivery and
     * progress icon updates.
     */
    fun setupUI() {
        this.order = Order.get(intent.getIntExtra("id", 0))!!
        this.items = this.order.items

        // Name and number are filled only when the order has a user; otherwise those views keep
        // whatever text they already had.
        if ( this.order.user != null) {
            // Set user details
            val nameTextView = findViewById<TextView>(R.id.nameTextView)
            nameTextView.text = this.order.user!!.name
            val mobileNumberTextView = findViewById<TextView>(R.id.mobileNumberTextView)
            mobileNumberTextView.text = this.order.user!!.mobileNumber
        }

        // Set store details
        val storeNameTextView = findViewById<TextView>(R.id.storeNameTextView)
        storeNameTextView.text = this.store.name

        // Set order details
        val codeTextView = findViewById<TextView>(R.id.codeTextView)
        codeTextView.text = this.order!!.code

        val createdTextView = findViewById<TextView>(R.id.createdTextView)
        createdTextView.text = DateUtils.toFullString(this.order!!.created!!)

        val priceTextView = findViewById<TextView>(R.id.priceTextView)
        // Shows the order's price with the prefix; any discount is shown separately below with a
        // minus sign.
        priceTextView.text = "Rp. " + Utils.addThousandSeparator(this.order!!.price)

        // Add Note Layout
        val note = this.order!!.notes
        if (!note.isNullOrEmpty()) {
            val notesLayout = findViewById<RelativeLayout>(R.id.notesLayout)
            notesLayout.visibility = View.VISIBLE

            val notesTextView = findViewById<TextView>(R.id.notesTextView)
            notesTextView.text = this.order!!.notes
        }

        // The discount row is shown only for a positive discount and is never hidden here, so with
        // zero it keeps its layout visibility.
        if (this.order!!.discount > 0) {
            val discountLayout = findViewById<RelativeLayout>(R.id.discountLayout)
            discountLayout.visibility = View.VISIBLE

            val discountTextView = findViewById<TextView>(R.id.discountTextView)
            discountTextView.text = "- Rp. " + Utils.addThousandSeparator(this.order!!.discount)
        }

        // Set Status
        var status = this.order!!.getStatusDisplay(this)
        // A cancelled order shows its cancellation reason on a second line under the status text.
        if (order!!.status == Order.Status.CANCELED.ordinal) {
            status += "\n" + order.cancelationReason
        }

        val statusTextView = findViewById<TextView>(R.id.statusTextView)
        statusTextView.text = status

        // Set Pickup Type
        if (!this.withDeliveryType) {
            val pickupTypeLayout = findViewById<RelativeLayout>(R.id.pickupTypeLayout);
            pickupTypeLayout.visibility = View.GONE
        } else {
            val pickupTypeLayout = findViewById<RelativeLayout>(R.id.pickupTypeLayout);
            pickupTypeLayout.visibility = View.VISIBLE

            val pickupTypeTextView = findViewById<TextView>(R.id.pickupTypeTextView)
            // The label follows the delivery type: EMPLOYEE gives the driver string, CUSTOMER the
            // self pickup string, and any other value the hint string.
            val deliveryType = order.deliveryType
            pickupTypeTextView.text = if (deliveryType == Order.DeliveryType.EMPLOYEE.ordinal) {
                getResourcesString(this, R.string.delivery_type_with_driver)
            } else if (deliveryType == Order.DeliveryType.CUSTOMER.ordinal) {
                getResourcesString(this, R.string.delivery_type_self_pickup)
            } else {
                getResourcesString(this, R.string.order_detail_pickup_type_hint)
            }
        }

        // Set RecyclerView
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        // A new adapter is attached on every call, so the rows rebind against the freshly loaded
        // items and the current status.
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)

//---------------------------------    Status Layout Logic ---------------------------------//

        if (order.status == Order.Status.PENDING.ordinal) {
            // show only buttonLayout
            val paidLayout = findViewById<LinearLayout>(R.id.paidLayout);
            // For PENDING, every status-dependent section is hidden except buttonLayout. The
            // return that follows skips the payment, machine, delivery and progress sections.
            paidLayout.visibility = View.GONE
            val unpaidLayout = findViewById<TextView>(R.id.unpaidLayout);
            unpaidLayout.visibility = View.GONE
            val statusLayout = findViewById<LinearLayout>(R.id.statusLayout);
            statusLayout.visibility = View.GONE
            val extraLayout = findViewById<LinearLayout>(R.id.extraLayout);
            extraLayout.visibility = View.GONE
            val stopMachineButton = findViewById<Button>(R.id.stopMachineButton);
            stopMachineButton.visibility = View.GONE

            val buttonLayout = findViewById<LinearLayout>(R.id.buttonLayout);
            buttonLayout.visibility = View.VISIBLE

            return
        }

        // Paid & Unpaid Vertical Layout
        if (this.order.isPaid) {
            // Paid orders show paidLayout and hide the QR button. Unpaid orders show unpaidLayout,
            // with the QR button visible only when paymentMethod is 2.
            val paidLayout = findViewById<LinearLayout>(R.id.paidLayout);
            paidLayout.visibility = View.VISIBLE
            val unpaidLayout = findViewById<TextView>(R.id.unpaidLayout);
            unpaidLayout.visibility = View.GONE

            val qrButton = findViewById<ImageView>(R.id.qrCode)
            qrButton.visibility = View.GONE
        } else {
            val paidLayout = findViewById<LinearLayout>(R.id.paidLayout);
            paidLayout.visibility = View.GONE
            val unpaidLayout = findViewById<TextView>(R.id.unpaidLayout);
            unpaidLayout.visibility = View.VISIBLE

            if (order!!.paymentMethod == 2) {
                val qrButton = findViewById<ImageView>(R.id.qrCode)
                qrButton.visibility = View.VISIBLE
            } else {
                val qrButton = findViewById<ImageView>(R.id.qrCode)
                qrButton.visibility = View.GONE
            }
        }

        if (order.status == Order.Status.CANCELED.ordinal) {
            // Cancelled orders show the status block and hide the cancel, process, extra and stop
            // controls, then return before the cancel rule below could show the button again.
            val cancelOrderButton = findViewById<Button>(R.id.cancelOrderButton);
            cancelOrderButton.visibility = View.GONE

            val statusLayout = findViewById<LinearLayout>(R.id.statusLayout);
            statusLayout.visibility = View.VISIBLE

            val buttonLayout = findViewById<LinearLayout>(R.id.buttonLayout);
            buttonLayout.visibility = View.GONE

            val extraLayout = findViewById<LinearLayout>(R.id.extraLayout);
            extraLayout.visibility = View.GONE

            val stopMachineButton = findViewById<Button>(R.id.stopMachineButton);
            stopMachineButton.visibility = View.GONE
            return
        }

        // For all remaining statuses the controls start from a baseline with buttonLayout, extras,
        // stop and cancel hidden. The rules below then reveal what applies, so a re-run of setupUI
        // cannot leave earlier buttons showing.
        val statusLayout = findViewById<LinearLayout>(R.id.statusLayout);
        statusLayout.visibility = View.VISIBLE

        val buttonLayout = findViewById<LinearLayout>(R.id.buttonLayout);
        buttonLayout.visibility = View.GONE

        val extraLayout = findViewById<LinearLayout>(R.id.extraLayout);
        extraLayout.visibility = View.GONE

        val stopMachineButton = findViewById<Button>(R.id.stopMachineButton);
        stopMachineButton.visibility = View.GONE

        val cancelOrderButton = findViewById<Button>(R.id.cancelOrderButton);
        cancelOrderButton.visibility = View.GONE

        // Below WASH anyone may cancel; from WASH on, only when the "employeeType" preference is
        // 1. This check and the ones below treat a higher Order.Status ordinal as a later step.
        if (order.status < Order.Status.WASH.ordinal) {
            val cancelOrderButton = findViewById<Button>(R.id.cancelOrderButton);
            cancelOrderButton.visibility = View.VISIBLE
        } else {
            if (preferences.getInt("employeeType") == 1) {
                val cancelOrderButton = findViewById<Button>(R.id.cancelOrderButton);
                cancelOrderButton.visibility = View.VISIBLE
            }
        }

        // Before FINISHED, the extras row and stop button appear when the services include wash or
        // dry. With only one of them, the other extra button is hidden. With neither, both stay
        // hidden from the baseline.
        if (order!!.status < Order.Status.FINISHED.ordinal) {
            val servicesIncludeWash = order!!.servicesIncludeWash()
            val servicesIncludeDry = order!!.servicesIncludeDry()

            if (servicesIncludeWash && servicesIncludeDry) {
                val extraLayout = findViewById<LinearLayout>(R.id.extraLayout);
                extraLayout.visibility = View.VISIBLE

                val stopMachineButton = findViewById<Button>(R.id.stopMachineButton);
                stopMachineButton.visibility = View.VISIBLE
            } else if (servicesIncludeWash) {
                val extraLayout = findViewById<LinearLayout>(R.id.extraLayout);
                extraLayout.visibility = View.VISIBLE

                val extraDryButton = findViewById<Button>(R.id.extraDryButton);
                extraDryButton.visibility = View.GONE

                val stopMachineButton = findViewById<Button>(R.id.stopMachineButton);
                stopMachineButton.visibility = View.VISIBLE
            } else if (servicesIncludeDry) {
                val extraLayout = findViewById<LinearLayout>(R.id.extraLayout);
                extraLayout.visibility = View.VISIBLE

                val extraWashButton = findViewById<Button>(R.id.extraWashButton);
                extraWashButton.visibility = View.GONE

                val stopMachineButton = findViewById<Button>(R.id.stopMachineButton);
                stopMachineButton.visibility = View.VISIBLE
            }
        }

        // Delivery Arrow & Icon
        val orderTypes = listOf<Int>(Order.Type.CUSTOMER_PICKUP.ordinal, Order.Type.CUSTOMER_DROPOFF.ordinal)
        // Orders of type CUSTOMER_PICKUP or CUSTOMER_DROPOFF hide the delivery arrow and icon;
        // every other type shows them.
        if (orderTypes.contains(order.type)) {
            val deliveryArrowIcon = findViewById<ImageView>(R.id.deliveryArrowIcon)
            deliveryArrowIcon.visibility = View.GONE
            val deliveryIcon = findViewById<ImageView>(R.id.deliveryIcon)
            deliveryIcon.visibility = View.GONE
        } else {
            val deliveryArrowIcon = findViewById<ImageView>(R.id.deliveryArrowIcon)
            deliveryArrowIcon.visibility = View.VISIBLE
            val deliveryIcon = findViewById<ImageView>(R.id.deliveryIcon)
            deliveryIcon.visibility = View.VISIBLE
        }

        // The completed button shows only at exactly FINISHED with the CUSTOMER delivery type;
        // every other combination hides it.
        if (order!!.status == Order.Status.FINISHED.ordinal) {
            val deliveryType = order!!.deliveryType
            if (deliveryType == Order.DeliveryType.CUSTOMER.ordinal) {
                val completedOrderButton = findViewById<Button>(R.id.completedOrderButton);
                completedOrderButton.visibility = View.VISIBLE
            } else {
                val completedOrderButton = findViewById<Button>(R.id.completedOrderButton);
                completedOrderButton.visibility = View.GONE
            }
        } else {
            val completedOrderButton = findViewById<Button>(R.id.completedOrderButton);
            completedOrderButton.visibility = View.GONE
        }

        // Runs last so the progress icons match the order just loaded; PENDING and CANCELED never
        // reach it.
        setupStatusUI()
    }

    /**
     * Greys the wash, dry, iron and finished icons and their arrows, hides the steps whose service
     * the order lacks, and tints green the steps already done. Example: an order with wash and
     * iron but no dry, and wash completed, shows a green wash icon, hides the dry icon and the
     * iron arrow, and leaves iron grey until ironHasCompleted is true.
     */
    fun setupStatusUI() {
        // Disable all
        setupDisableLayout(findViewById<ImageView>(R.id.washIcon))
        setupDisableLayout(findViewById<ImageView>(R.id.dryIcon))
        setupDisableLayout(findViewById<ImageView>(R.id.ironIcon))
        setupDisableLayout(findViewById<ImageView>(R.id.finishedIcon))
        setupDisableLayout(findViewById<ImageView>(R.id.dryArrowIcon))
        setupDisableLayout(findViewById<ImageView>(R.id.ironArrowIcon))
        setupDisableLayout(findViewById<ImageView>(R.id.finishedArrowIcon))

        // Each missing service hides its own icon together with the arrow after it. Wash has no
        // arrow before it, so completing wash tints only washIcon.
        if (!order.servicesIncludeWash()) {
            findViewById<ImageView>(R.id.washIcon).visibility = View.GONE
            findViewById<ImageView>(R.id.dryArrowIcon).visibility = View.GONE
        } else {
            if (order.washHasCompleted()) {
                setupEnableLayout(findViewById<ImageView>(R.id.washIcon))
            }
        }

        if (!order.servicesIncludeDry())  {
            findViewById<ImageView>(R.id.dryIcon).visibility = View.GONE
            findViewById<ImageView>(R.id.ironArrowIcon).visibility = View.GONE
        } else {
            if (order.dryHasCompleted()) {
                setupEnableLayout(findViewById<ImageView>(R.id.dryArrowIcon))
                setupEnableLayout(findViewById<ImageView>(R.id.dryIcon))
            }
        }

        if (!order.servicesIncludeIron()) {
            findViewById<ImageView>(R.id.ironIcon).visibility = View.GONE
            findViewById<ImageView>(R.id.finishedArrowIcon).visibility = View.GONE
        } else {
            if (order.ironHasCompleted()) {
                setupEnableLayout(findViewById<ImageView>(R.id.ironArrowIcon))
                setupEnableLayout(findViewById<ImageView>(R.id.ironIcon))
            }
        }

        // Finished and delivery icons follow the status rather than per-service progress: finished
        // at FINISHED or later, delivery at ON_DELIVERY or later.
        if (order.status >= Order.Status.FINISHED.ordinal) {
            setupEnableLayout(findViewById<ImageView>(R.id.finishedArrowIcon))
            setupEnableLayout(findViewById<ImageView>(R.id.finishedIcon))
        }

        if (order.status >= Order.Status.ON_DELIVERY.ordinal) {
            setupEnableLayout(findViewById<ImageView>(R.id.deliveryArrowIcon))
            setupEnableLayout(findViewById<ImageView>(R.id.deliveryIcon))
        }

    }

    /**
     * SRC_IN keeps the icon's shape and paints it fully in the colour. green_200 here marks a
     * reached step; gray_300 in setupDisableLayout marks an open one.
     */
    fun setupEnableLayout(image: ImageView) {
        image.setColorFilter(ContextCompat.getColor(this, R.color.green_200), PorterDuff.Mode.SRC_IN)
    }

    fun setupDisableLayout(image: ImageView) {
        image.setColorFilter(ContextCompat.getColor(this, R.color.gray_300), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Asks for a reason and then opens the machine or employee screen for the whole order, with
     * item id 0 and duration 0. type is 1 for wash or 2 for dry, and the typed text, even if
     * empty, goes as notes. Dismiss does nothing.
     */
    private fun showReasonDialogForExtraAction(type: Int) {
        // Input dialog
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.input_dialog, null)
        builder.setView(dialogLayout)

        val editText  = dialogLayout.findViewById<EditText>(R.id.input)
        builder.setTitle(getResourcesString(this, R.string.order_detail_input_reason))
        builder.setPositiveButton(getResourcesString(this, R.string.yes)) { dialog, whichButton ->
            val notes = editText.text.toString()
            openItemDetails(0, type, notes, 0)
        }
        builder.setNegativeButton(getResourcesString(this, R.string.dismiss), null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Lists the order's items from the items field, one row per entry; each bind resets the
     * buttons before applying the service rules.
     */
    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        val activity = this@StaffOrderDetailsActivity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.order_details_item, parent, false)

            return ViewHolder(view)
        }

        /**
         * The click listeners are attached once when the holder is created and read item only on
         * click, so they act on whichever item was bound last.
         */
        inner class ViewHolder: RecyclerView.ViewHolder {
            val adapter = this@RecyclerViewAdapter

            val priceTextView: TextView
            val nameTextView: TextView
            val quantityTextView: TextView
            val pcsTextView: TextView
            val pcsDetailText: TextView
            val notesTextView: TextView
            val couponTextView: TextView
            val printButton: ImageView
            val washTotalTextView: TextView
            val dryTotalTextView: TextView
            val ironTotalTextView: TextView
            val washButton: LinearLayout
            val dryButton: LinearLayout
            val ironButton: LinearLayout
            val actionButton: LinearLayout

            lateinit var item: Item

            constructor(view: View): super(view) {
                priceTextView = view.findViewById(R.id.price)
                nameTextView = view.findViewById(R.id.name)
                quantityTextView = view.findViewById(R.id.quantity)
                pcsTextView = view.findViewById(R.id.pcs)
                pcsDetailText = view.findViewById(R.id.pcsDetailText)
                notesTextView = view.findViewById(R.id.notes)
                couponTextView = view.findViewById(R.id.coupon)
                printButton = view.findViewById(R.id.print)
                washTotalTextView = view.findViewById(R.id.wash_total)
                dryTotalTextView = view.findViewById(R.id.dry_total)
                ironTotalTextView = view.findViewById(R.id.iron_total)
                washButton = view.findViewById(R.id.wash_button)
                dryButton = view.findViewById(R.id.dry_button)
                ironButton = view.findViewById(R.id.iron_button)
                actionButton = view.findViewById(R.id.action_button)

                // Workshop rows show the print button. Other rows show the action button unless
                // the order is PENDING or CANCELED, judged by the status when the holder is
                // created.
                if (isWorkshop) {
                    printButton.visibility = View.VISIBLE
                    printButton.setOnClickListener(PrintClickListener(this))
                } else {
                    if (!(order.status == Order.Status.PENDING.ordinal || order.status == Order.Status.CANCELED.ordinal)) {
                        actionButton.visibility = View.VISIBLE
                    } else {
                        actionButton.visibility = View.GONE
                    }
                }

                this.washButton.setOnClickListener(WashClickListener(this))
                this.dryButton.setOnClickListener(DryClickListener(this))
                this.ironButton.setOnClickListener(SetIronClickListener(this))
            }
        }

        /**
         * Outside workshop mode, SATUAN services and vouchers lose all three buttons and return
         * before the totals and limits are applied. CUKERLIP keeps wash and dry, CUCI only wash,
         * KERING only dry, SETRIKA only iron, and any other type keeps all three. In workshop mode
         * all three stay visible.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]!!
            holder.item = item
            holder.quantityTextView.text = item!!.quantity.toString()
            holder.nameTextView.text = item!!.service!!.name
            holder.priceTextView.text = "${getResourcesString(this@StaffOrderDetailsActivity, R.string.price)}: " +
                    "Rp ${Utils.addThousandSeparator(item.price)}"
            holder.couponTextView.text = "${getResourcesString(this@StaffOrderDetailsActivity, R.string.coupon)}: ${item.qtyCoupon}"
            holder.pcsTextView.text = "${getResourcesString(this@StaffOrderDetailsActivity, R.string.pcs)}: ${item.totalPcs}"

            if (item.pieces.size == 0) {
                holder.pcsDetailText.visibility = View.GONE
            } else {
                holder.pcsDetailText.visibility = View.VISIBLE
                holder.pcsDetailText.setOnClickListener(PcsDetailClickListener(holder, item))
            }

            if (item.notes.length > 0) {
                holder.notesTextView.text =
                    "${getResourcesString(this@StaffOrderDetailsActivity,
                        R.string.notes)}: ${item.notes}"
                holder.notesTextView.visibility = View.VISIBLE
            } else {
                holder.notesTextView.visibility = View.GONE
            }

            // Visibility and enabled state are reset first because a recycled row may still carry
            // another item's hidden or disabled buttons.
            holder.washButton.isEnabled = true
            holder.dryButton.isEnabled = true
            holder.ironButton.isEnabled = true
            holder.washButton.visibility = View.VISIBLE
            holder.dryButton.visibility = View.VISIBLE
            holder.ironButton.visibility = View.VISIBLE

            if (!isWorkshop) {
                if (item.service?.type == Service.Type.SATUAN.ordinal || item.service!!.isVoucher) {
                    holder.washButton.visibility = View.GONE
                    holder.dryButton.visibility = View.GONE
                    holder.ironButton.visibility = View.GONE

                    holder.washButton.isEnabled = false
                    holder.dryButton.isEnabled = false
                    holder.ironButton.isEnabled = false
                    return
                } else if (item.service?.type == Service.Type.CUKERLIP.ordinal || item.service?.type == Service.Type.CUCI.ordinal) {
                    holder.ironButton.visibility = View.GONE
                } else if (item.service?.type == Service.Type.KERING.ordinal) {
                    holder.ironButton.visibility = View.GONE
                }

                if (item.service?.type == Service.Type.SETRIKA.ordinal) {
                    holder.washButton.visibility = View.GONE
                    holder.dryButton.visibility = View.GONE
                } else if (item.service?.type == Service.Type.CUCI.ordinal) {
                    holder.dryButton.visibility = View.GONE
                } else if (item.service?.type == Service.Type.KERING.ordinal) {
                    holder.washButton.visibility = View.GONE
                }
            }


            // The three diff counts are shown as they are, next to their buttons.
            holder.washTotalTextView.text = item.diffStartWash.toString()
            holder.dryTotalTextView.text = item.diffStartDry.toString()
            holder.ironTotalTextView.text = item.diffStartIron.toString()

            // A button is disabled once its start total reaches qtyForMachine. With qtyForMachine
            // 3, totalStartWash 3 disables wash while totalStartDry 2 leaves dry enabled.
            // Disabling does not change the visibility set above.
            val qtyForMachine = item.qtyForMachine
            if (item.totalStartWash >= qtyForMachine) {
                holder.washButton.isEnabled = false
            }
            if (item.totalStartDry >= qtyForMachine) {
                holder.dryButton.isEnabled = false
            }
            if (item.totalStartIron >= qtyForMachine) {
                holder.ironButton.isEnabled = false
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * A null or empty reason shows an alert and sends nothing; a reason of only spaces passes.
     * Otherwise it posts the id and reason to "orders/cancel/", and CancelOrderCallback receives
     * the dialog.
     */
    public fun cancelOrder(cancelationReason: String?) {
        if (cancelationReason.isNullOrEmpty()) {
            Alert.dialog(this, getResourcesString(this, R.string.order_detail_reason_required_message))
            return
        }

        var params = API.getJSONParams(this)
        params.addProperty("id", this.order!!.id)
        params.addProperty("cancelation_reason", cancelationReason)

        val dialog = LoadingDialog(this)
        dialog.show()

        val future = API.createPostRequest(this, "orders/cancel/", params)
        future!!.setCallback(CancelOrderCallback<Any>(this, dialog))
    }

    /**
     * Refuses any status below the current one, so a request for ordinal 3 on an order at ordinal
     * 5 only shows the alert. An equal status passes here, but showDialogUpdateStatus drops that
     * case before calling.
     */
    fun updateStatus(status: Int) {
        // can't back to prev step
        if (status < this.order!!.status) {
            Alert.dialog(this, getResourcesString(this, R.string.order_detail_dont_back_prev_step_message))
            return
        }

        var params = API.getJSONParams(this)
        params.addProperty("id", this.order!!.id)
        params.addProperty("int_status", status)

        val dialog = LoadingDialog(this)
        dialog.show()

        val future = API.createPostRequest(this, "orders/update-status/", params)
        future!!.setCallback(UpdateStatusCallback<Any>(this, dialog))
    }

    /**
     * Requests the invoice URL for the current order id; InvoiceUrlCallback receives the activity
     * and the dialog.
     */
    fun getInvoiceURL() {
        val dialog = LoadingDialog(this)
        dialog.show()

        var jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("id", order.id)

        val future = API.createGetRequest(this, "orders/get-invoice-url/", jsonParams)
        future!!.setCallback(InvoiceUrlCallback<Any>(this, dialog))
    }

    /**
     * Fetches "orders/details" for the current id; SyncOrderCallback receives the activity and the
     * dialog. It is called from onCreate, from the payment listener and from cleanLogs.
     */
    fun syncOrder() {
        val dialog = LoadingDialog(this)
        dialog.show()

        var jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("id", order.id)

        val future = API.createGetRequest(this, "orders/details", jsonParams)
        future!!.setCallback(SyncOrderCallback<Any>(this, dialog))
    }

    /**
     * The callback below runs the same way on success and on failure. It dismisses the dialog,
     * stops the refresh spinner and always ends with syncOrder, which shows its own loading
     * dialog.
     */
    fun cleanLogs() {
        val dialog = LoadingDialog(this)
        dialog.show()

        var jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("id", order.id)

        val future = API.createGetRequest(this, "orders/clean-logs", jsonParams)
        future!!.setCallback(object: FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                Utils.dismissDialog(dialog)

                val swipeRefreshLayout = findViewById<SakuSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                swipeRefreshLayout.isRefreshing = false

                syncOrder()
            }
        })
    }

    /**
     * The request carries only the order id; itemId goes to PrintItemCallback, not to the server.
     */
    fun printItem(itemId: Int) {
        val dialog = LoadingDialog(this)
        dialog.show()

        var jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("id", order.id)

        val future = API.createGetRequest(this, "orders/get-workshop-item", jsonParams)
        future!!.setCallback(PrintItemCallback<Any>(this, dialog, itemId))
    }
    /**
     * Shows the pieces of the item captured at bind time in a dialog built on the row's context.
     * It also sets the holder's item back to that same item.
     */
    class PcsDetailClickListener(private val parent: RecyclerViewAdapter.ViewHolder, private val item: Item):
            View.OnClickListener {
        override fun onClick(view: View) {
            parent.item = item

            val layoutInflater = LayoutInflater.from(parent.itemView.context)
            val builder = AlertDialog.Builder(parent.itemView.context)
            val view = layoutInflater.inflate(R.layout.pieces_dialog, null)
            builder.setView(view)

            val dialog = builder.create()
            dialog.setTitle(getResourcesString(parent.itemView.context, R.string.piece_detail))

            // Set RecyclerView
            val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.adapter = PiecesRecyclerViewAdapter(item)
            recyclerView.layoutManager = LinearLayoutManager(parent.itemView.context)

            dialog.show()
        }
    }

    /**
     * Makes one row per entry in item.pieces, each showing that piece's quantity. Items with no
     * pieces hide the pcsDetailText link, so this adapter is only built for items that have at
     * least one piece.
     */
    class PiecesRecyclerViewAdapter(private val item: Item):
            RecyclerView.Adapter<PiecesRecyclerViewAdapter.ViewHolder>() {

        inner class ViewHolder: RecyclerView.ViewHolder {
            val countTextView: TextView

            constructor(view: View): super(view) {
                countTextView = view.findViewById(R.id.count)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.piece_item, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            var piece = item.pieces[position]
            holder.countTextView.text = "${piece?.quantity}"
        }

        override fun getItemCount(): Int {
            return item.pieces.size
        }
    }

    /**
     * Workshop mode opens SetEmployeeActivity; otherwise it opens StartMachineV2Activity. Both
     * return under ON_PROCESS, which leads to cleanLogs and a sync. An itemID of 0 is what the
     * reason dialog sends for an action on the whole order.
     */
    fun openItemDetails(itemID: Int = 0, type: Int, notes: String? = null, duration: Int = 0) {
        var intent = if (isWorkshop) {
            Intent(this, SetEmployeeActivity::class.java)
        } else {
            Intent(this, StartMachineV2Activity::class.java)
        }

        intent.putExtra("order", order.id)
        intent.putExtra("id", itemID)
        intent.putExtra("duration", duration)
        intent.putExtra("type", type)
        intent.putExtra("notes", notes)
        startActivityForResult(intent, ON_PROCESS)
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * The reason is stored first. With employeeType 1 the cancel is sent at once; anyone else must
     * pass CheckPasswordActivity, and the cancel then happens in onActivityResult. An empty reason
     * is rejected only inside cancelOrder, after the password step.
     */
    fun cancelOnClick(view: View) {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.input_dialog, null)
        builder.setView(dialogLayout)

        val editText  = dialogLayout.findViewById<EditText>(R.id.input)
        builder.setTitle(getResourcesString(this, R.string.order_detail_input_cancelation_order))
        builder.setPositiveButton(getResourcesString(this, R.string.yes)
        ) { dialog, whichButton ->
            this.cancelationReason = editText.text.toString()
            if (preferences.getInt("employeeType") == 1) {
                this.cancelOrder(this.cancelationReason)
            } else {
                // Check Password first
                startActivityForResult(Intent(this, CheckPasswordActivity::class.java), CHECK_PASSWORD_FOR_CANCEL)
            }
        }
        builder.setNegativeButton(getResourcesString(this, R.string.dismiss), null)

        val dialog = builder.create()
        dialog.show()
    }

    fun pendingOnClick(view: View) {
        finish()
    }

    /**
     * After confirmation, opens payment selection for the full price with "orderActive" false. The
     * result returns as PROCESS_ORDER and is posted to "orders/process/".
     */
    fun processOnClick(view: View) {
        var builder = AlertDialog.Builder(this)
        builder.setMessage(getResourcesString(this, R.string.order_detail_process_confirmation))
        builder.setPositiveButton(getResourcesString(this, R.string.yes)
        ) { dialog, whichButton ->
            val intent = Intent(this, PaymentSelectionActivity::class.java)
            intent.putExtra("price", this.order.price)
            intent.putExtra("orderActive", false)
            startActivityForResult(intent, PROCESS_ORDER)

        }
        builder.setNegativeButton(getResourcesString(this, R.string.dismiss), null)
        builder.show()
    }

    /**
     * These listeners reach the activity by casting the row's context, so they rely on the rows
     * being inflated from a context that is this activity; any other context makes the cast throw
     * ClassCastException.
     */
    class PrintClickListener(private val parent: RecyclerViewAdapter.ViewHolder):
            View.OnClickListener {
        override fun onClick(view: View) {
            (parent.itemView.context as StaffOrderDetailsActivity).printItem(parent.item.id)
        }
    }

    class WashClickListener(private val parent: RecyclerViewAdapter.ViewHolder):
            View.OnClickListener {

        /**
         * Types 1, 2 and 3 from the wash, dry and iron listeners tell the opened screen which step
         * to start for this item.
         */
        override fun onClick(view: View) {
            (parent.itemView.context as StaffOrderDetailsActivity)
                    .openItemDetails(parent.item.id, 1)
        }
    }

    class DryClickListener(private val parent: RecyclerViewAdapter.ViewHolder):
        View.OnClickListener {

        override fun onClick(view: View) {
            (parent.itemView.context as StaffOrderDetailsActivity)
                .openItemDetails(parent.item.id, 2)
        }
    }

    class IronClickListener(private val parent: RecyclerViewAdapter.ViewHolder):
        View.OnClickListener {

        override fun onClick(view: View) {
            (parent.itemView.context as StaffOrderDetailsActivity)
                .openItemDetails(parent.item.id, 3)
        }
    }

    /**
     * Taps at FINISHED or later are ignored. Otherwise the finish screen opens only when wash, dry
     * and iron all report completed, and a short toast appears when any of them does not. The
     * result returns as ON_PROCESS.
     */
    fun finishedLayoutOnClick(view: View) {
        if (this.order!!.status >= Order.Status.FINISHED.ordinal) return

        if (order.washHasCompleted() && order.dryHasCompleted() && order.ironHasCompleted()) {
            val intent = Intent(this, SetFinishOrderActivity::class.java)
            intent.putExtra("id", order.id)
            startActivityForResult(intent, ON_PROCESS)
        } else {
            Toast.makeText(this, getResourcesString(this, R.string.order_detail_full_payment_required_message), Toast.LENGTH_SHORT).show()
        }
    }

    fun completedOnClick(view: View) {
        // Completing is allowed only for a paid order.
        if (!order.isPaid) {
            Toast.makeText(this, getResourcesString(this, R.string.order_detail_unpaid_message), Toast.LENGTH_SHORT).show()
        } else {
            showDialogUpdateStatus(Order.Status.COMPLETED.ordinal)
        }
    }

    /**
     * Both delivery type handlers open the same screen under request code 1, so a successful
     * result only reloads the UI through setupUI.
     */
    fun deliveryTypeOnClick(view: View) {
        val intent = Intent(this, SetDeliveryTypeOrderActivity::class.java)
        intent.putExtra("id", order.id)
        startActivityForResult(intent, 1)
    }

    fun pickupTypeLayoutOnClick(view: View) {
        val intent = Intent(this, SetDeliveryTypeOrderActivity::class.java)
        intent.putExtra("id", order.id)
        startActivityForResult(intent, 1)
    }

    /**
     * At ON_DELIVERY or later the tap does nothing; below FINISHED an alert asks for the previous
     * step first.
     */
    fun deliveryLayoutOnClick(view: View) {
        // Delivery can be started only from exactly FINISHED.
        if (this.order!!.status >= Order.Status.ON_DELIVERY.ordinal) return

        if (this.order!!.status == Order.Status.FINISHED.ordinal) {
            showDialogUpdateStatus(Order.Status.ON_DELIVERY.ordinal)
        } else {
            Alert.dialog(this, getResourcesString(this, R.string.order_detail_need_finish_prev_step_message))
        }
    }

    /**
     * Opens the print screen for the current order without waiting for a result.
     */
    fun paidLayoutOnClick(view: View) {
        val intent = Intent(this, PrintOrderActivity::class.java)
        intent.putExtra("id", this.order.id)
        startActivity(intent)
    }

    /**
     * Sends only the outstanding remainder. Price 50000 with paidAmount 20000 sends price 30000,
     * firstPayment 20000 and canCredit false. With nothing paid yet, the full price goes with
     * canCredit true. The result returns as PAID.
     */
    fun unpaidLayoutOnClick(view: View) {
        val intent = Intent(this, PaymentSelectionActivity::class.java)
        intent.putExtra("price", order.price - order.paidAmount)
        if (order.paidAmount > 0) {
            intent.putExtra("firstPayment", order.paidAmount)
            intent.putExtra("canCredit", false)
        } else {
            intent.putExtra("canCredit", true)
        }
        intent.putExtra("orderActive", true)
        intent.putExtra("orderID", this.order.id)
        startActivityForResult(intent, PAID)
    }

    /**
     * Extra wash is allowed only after wash has started, and it needs a password. The successful
     * check leads to the reason dialog with type 1.
     */
    fun extraWashOnClick(view: View) {
        if (order.washHasStarted()) {
            startActivityForResult(Intent(this, CheckPasswordActivity::class.java), CHECK_PASSWORD_FOR_WASH)
        } else {
            Toast.makeText(this, getResourcesString(this, R.string.order_detail_need_wash_step_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Extra dry works the same way after dry has started, leading to the reason dialog with type
     * 2.
     */
    fun extraDryOnClick(view: View) {
        if (order.dryHasStarted()) {
            startActivityForResult(Intent(this, CheckPasswordActivity::class.java), CHECK_PASSWORD_FOR_DRY)
        } else {
            Toast.makeText(this, getResourcesString(this, R.string.order_detail_need_dry_step_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts StopMachineActivity without a request code, so coming back from it does not refresh
     * this screen.
     */
    fun stopMachineOnClick(view: View) {
        var intent = Intent(this, StopMachineActivity::class.java)
        intent.putExtra("orderId", this.order?.id!!)
        startActivity(intent)
    }

    /**
     * A request for the current status does nothing. Any other status needs confirmation, and
     * updateStatus still rejects a lower status.
     */
    public fun showDialogUpdateStatus(status: Int) {
        if (status == this.order.status) {
            return
        }

        val builder = AlertDialog.Builder(this)
        builder.setMessage(getResourcesString(this, R.string.order_detail_next_step_confirmation))
        builder.setPositiveButton(getResourcesString(this, R.string.yes)
        ) { dialog, whichButton -> updateStatus(status) }
        builder.setNegativeButton(getResourcesString(this, R.string.dismiss), null)
        builder.show()
    }
}
