/*
 * Shows a staff member's order list, stored in the local Realm database and reloaded from the
 * server on demand. Filter choices live in activity fields. Status tabs, the filter screen result,
 * the search box, the QR scan result and pull-to-refresh each update those fields and then call
 * getData, which builds the request, replaces every stored Order with the server's list and
 * queries them again. A change listener on that query calls setupUI, which redraws the
 * RecyclerView, whose adapter reads rows straight from the orders field. Tab counts are written
 * only while the totals are null, so they stay fixed until the filter screen returns and clears
 * them.
 */
package mobile.saku.laundry.activities.staff.orders

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.SakuSwipeRefreshLayout
import mobile.saku.laundry.activities.courier.CourierOrderDetailsActivity
import mobile.saku.laundry.activities.staff.customers.QrCodeScannerActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Store
import mobile.saku.laundry.models.User

class StaffOrderActivity : BaseActivity() {
    companion object {
        /**
         * Status ids sent as the "status" request parameter and matched in setTextFilterColor to
         * pick the highlighted tab; a statusFilter of 0 means all statuses.
         */
        const val FILTER_ID_INPROGRESS = 5
        const val FILTER_ID_WASH = 6
        const val FILTER_ID_DRY = 7
        const val FILTER_ID_FINISH = 9
        /**
         * Request code shared by the filter screen result and the camera/image permission request.
         */
        const val FILTER_CODE = 123
        /**
         * Request code for the QR scanner result handled in onActivityResult.
         */
        const val SCAN = 10
    }
    /**
     * Each filter field uses 0 for "not set", and getData adds a request parameter only for
     * non-zero values.
     */
    var statusFilter = 0
    var typeFilter = 0
    var paymentMethodFilter = 0
    var serviceTagFilter = 0
    var paidFilter = 0
    /**
     * Dates are epoch milliseconds held as Double; getData turns them back into Long to build a
     * Date.
     */
    var startDateFilter :Double = 0.0
    var endDateFilter :Double= 0.0
    var withFilter = false
    /**
     * Live Realm query of all stored Orders, newest first. The adapter indexes into it directly,
     * so getData reassigns it after each load.
     */
    lateinit var orders : RealmResults<Order>
    var key = "orders"
    /**
     * User type read from preferences; a tapped row opens the courier details screen when it
     * equals the courier ordinal.
     */
    var type = 0
    /**
     * False between onStop and onStart, so a response that arrives while the screen is stopped
     * does not touch the stored orders.
     */
    var isActive = true
    /**
     * Tab counts. Null means they are not loaded yet, so the next successful response fills all
     * four and rewrites the tab labels.
     */
    var totalOnProgress :Int? = null
    var totalWash :Int? = null
    var totalDry :Int? = null
    var totalFinished :Int? = null
    /**
     * From Android 13 (TIRAMISU), image reads need READ_MEDIA_IMAGES; older versions use
     * READ_EXTERNAL_STORAGE.
     */
    private val readImagePermission =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
    lateinit var preferences: Preferences

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_order)
        preferences = Preferences(this)
        // Both this and the employeeStoreID lookup below use !!, so a missing preference or store
        // throws during onCreate.
        type = preferences.getInt("type")!!
        // The layout is shared with the courier lists, which lack these handlers, so they are joined here.
        mapOf(R.id.allStatusTextView to ::allStatusOnClick, R.id.inprogressStatusTextView to ::inprogressStatusOnClick,
            R.id.washStatusTextView to ::washStatusOnClick, R.id.dryStatusTextView to ::dryStatusOnClick,
            R.id.finishStatusTextView to ::finishStatusOnClick, R.id.machideDetailLayout to ::machineDetailOnClick)
            .forEach { (id, handler) -> findViewById<View>(id).setOnClickListener(handler) }
        // Only this list has the scan; the courier lists keep it hidden.
        findViewById<View>(R.id.scanTextView).visibility = View.VISIBLE

        // Store comes from local data by the employee's store id; its hideMachine flag removes the
        // machine-list entry from the screen.
        val store = Store.get(preferences.getInt("employeeStoreID")!!)!!
        if(store.hideMachine) {
            findViewById<TextView>(R.id.machideDetailLayout).visibility = View.GONE
        }
        orders = Realm.getDefaultInstance().where(Order::class.java)
            .sort("created", Sort.DESCENDING)
            .findAll()

        // The adapter must be attached before the first setupUI, which dereferences it with !!.
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = RecyclerViewAdapter(this@StaffOrderActivity)
        }
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@StaffOrderActivity)
        // Fires whenever the stored Orders change, for example after getData's replace
        // transaction, and redraws the list.
        orders.addChangeListener{e ->
            setupUI()
        }

        setupUI()

        // The spinner is switched off in getData's callback, not here.
        findViewById<SakuSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                val swipe = findViewById<SakuSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                swipe.isRefreshing = true
                getData()
            }

        })

        // The search action reloads only when the key has at least 3 characters; it returns true
        // for the search action either way. For example, "ab" consumes the action without a
        // request.
        findViewById<EditText>(R.id.keyEditText).setOnEditorActionListener (object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, actionId: Int, p2: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val keyEditText = findViewById<EditText>(R.id.keyEditText)
                    if(keyEditText.text.toString().length > 2) {
                        getData()
                    }
                    return true
                }
                return false
            }
        })

        // The first load has no filters set, so it goes to orders/index/ unless the search box
        // already holds a key.
        getData()
        setTextFilterColor()
    }

    override fun onStart() {
        super.onStart()
        isActive = true
    }

    override fun onStop() {
        super.onStop()
        isActive = false
    }

    fun machineDetailOnClick(view: View) {
        startActivity(Intent(this, MachineListActivity::class.java))
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * Clears only the status filter; type, payment, tag, paid and date filters stay in effect.
     */
    fun allStatusOnClick(view: View) {
        statusFilter = 0
        setTextFilterColor()
        getData()
    }

    fun inprogressStatusOnClick(view: View) {
        setFilterStatus(FILTER_ID_INPROGRESS)
    }

    fun washStatusOnClick(view: View) {
        setFilterStatus(FILTER_ID_WASH)
    }

    fun dryStatusOnClick(view: View) {
        setFilterStatus(FILTER_ID_DRY)
    }

    fun finishStatusOnClick(view: View) {
        setFilterStatus(FILTER_ID_FINISH)
    }

    /**
     * Shared by the four status tabs: store the status, recolour the tabs, then reload.
     */
    fun setFilterStatus(status: Int) {
        withFilter = true
        statusFilter = status
        setTextFilterColor()
        getData()
    }

    /**
     * Passes the current filters so the filter screen can show them; its answer comes back to
     * onActivityResult under FILTER_CODE.
     */
    fun filterIconOnClick(view: View) {
        val intent = Intent(this@StaffOrderActivity, FilterOrderActivity::class.java)
        intent.putExtra("type", typeFilter)
        intent.putExtra("status", statusFilter)
        intent.putExtra("paymentMethod", paymentMethodFilter)
        intent.putExtra("serviceTagId", serviceTagFilter)
        intent.putExtra("paid", paidFilter)
        intent.putExtra("startDate", startDateFilter)
        intent.putExtra("endDate", endDateFilter)
        startActivityForResult(intent, FILTER_CODE)
    }

    /**
     * The scanner opens only when both camera and image-read permissions are held; otherwise both
     * are requested and the answer arrives in onRequestPermissionsResult.
     */
    fun scanOnClick(view: View) {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                readImagePermission
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            openScan()
        } else {
            val permissions = arrayOf(
                Manifest.permission.CAMERA,
                readImagePermission
            )
            ActivityCompat.requestPermissions(this, permissions, FILTER_CODE)
        }
    }

    fun openScan() {
        val intent = Intent(this@StaffOrderActivity, QrCodeScannerActivity::class.java)
        startActivityForResult(intent, SCAN)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Index 0 is CAMERA, following the order of the array built in scanOnClick; otherwise an
        // explanatory alert is shown and the scanner stays closed.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScan()
        }else{
            Alert.dialog(this, "Maaf dengan tidak mengijinkan akses kamera dan penyimpanan, " +
                    "tahapan ini tidak dapat dilanjutkan.")
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Clearing the totals makes the next response rewrite the tab counts for the new filter.
        // Date extras arrive as Long milliseconds and are stored as Double.
        if(resultCode == RESULT_OK && requestCode == FILTER_CODE) {
            totalOnProgress = null
            totalWash = null
            totalDry = null
            totalFinished = null
            withFilter = true
            typeFilter = data!!.getIntExtra("type", 0)
            statusFilter = data!!.getIntExtra("status", 0)
            paymentMethodFilter = data!!.getIntExtra("paymentMethod", 0)
            serviceTagFilter = data!!.getIntExtra("serviceTagId", 0)
            paidFilter = data!!.getIntExtra("paid", 0)
            startDateFilter = data!!.getLongExtra("startDate", 0).toDouble()
            endDateFilter = data!!.getLongExtra("endDate", 0).toDouble()
            getData()
            setTextFilterColor()
        }else if(requestCode == SCAN && data != null) {
            val keyEditText = findViewById<EditText>(R.id.keyEditText)
            keyEditText.setText(data!!.getStringExtra("value"))
            getData()
        }
    }

    /**
     * Resets all five tabs to dark gray and then colours the selected one orange. A statusFilter
     * that matches none of the ids, such as one returned by the filter screen, leaves every tab
     * gray.
     */
    fun setTextFilterColor() {
        findViewById<TextView>(R.id.allStatusTextView).setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        findViewById<TextView>(R.id.inprogressStatusTextView).setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        findViewById<TextView>(R.id.washStatusTextView).setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        findViewById<TextView>(R.id.dryStatusTextView).setTextColor(ContextCompat.getColor(this, R.color.dark_gray))
        findViewById<TextView>(R.id.finishStatusTextView).setTextColor(ContextCompat.getColor(this, R.color.dark_gray))

        if(statusFilter == 0) {
            findViewById<TextView>(R.id.allStatusTextView).setTextColor(ContextCompat.getColor(this, R.color.orange))
        }else if(statusFilter == FILTER_ID_INPROGRESS) {
            findViewById<TextView>(R.id.inprogressStatusTextView).setTextColor(ContextCompat.getColor(this, R.color.orange))
        }else if(statusFilter == FILTER_ID_WASH) {
            findViewById<TextView>(R.id.washStatusTextView).setTextColor(ContextCompat.getColor(this, R.color.orange))
        }else if(statusFilter == FILTER_ID_DRY) {
            findViewById<TextView>(R.id.dryStatusTextView).setTextColor(ContextCompat.getColor(this, R.color.orange))
        }else if(statusFilter == FILTER_ID_FINISH) {
            findViewById<TextView>(R.id.finishStatusTextView).setTextColor(ContextCompat.getColor(this, R.color.orange))
        }
    }

    /**
     * Redraws every row, because the adapter reads the current orders field directly, and shows
     * the filter indicator whenever withFilter is set.
     */
    fun setupUI() {
        findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()

        if(withFilter) {
            findViewById<ImageView>(R.id.filterIndicatorIcon).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.filterIndicatorIcon).visibility = View.GONE
        }
    }

    fun openWAMessanger(order: Order) {
        // The amount still owed is price minus paidAmount; for example, a price of 50000 with
        // 20000 paid gives 30000, formatted with thousand separators.
        val price = Utils.addThousandSeparator(order.price - order.paidAmount)
        // Builds a WhatsApp send link to the customer's number with a prefilled reminder. The text
        // uses + for spaces and %2C/%2E for comma and period, and user, store and date values are
        // inserted without further encoding. Throws if the order has no user, store or created
        // date.
        val uri = "https://api.whatsapp.com/send/?phone=" +
                order.user!!.mobileNumber +
                "&text=Hi+Kak+" + order.user!!.name +
                "%2C+Kami+dari+" + order.store!!.name +
                "%2C+" + "Ingin+Menyampaikan+Anda+memiliki+tagihan+Rp+" + price + "+yang" +
                "+belum+terbayar%2C+dengan+nomor+" + order.code + "+yang+tercetak+" +
                "pada+" + DateUtils.toDisplayString(order.created!!) + "%2C+Mohon+segera+melunasi+" +
                "tagihan+tersebut%2E+Mohon+Abaikan+Pesan+ini+Jika+Sudah+Dibayarkan%2E+Terima+Kasih"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setData(Uri.parse(uri))
        startActivity(intent)
    }

    fun getData() {
        // A new dialog is shown on every call and dismissed in the request callback.
        val loadingDialog = LoadingDialog(this@StaffOrderActivity)
        loadingDialog.show()

        var json = API.getJSONParams(this@StaffOrderActivity)
        var isFilter = false
        // Each non-zero filter adds its parameter and marks the request as filtered.
        if(startDateFilter != 0.0) {
            json.addProperty("start_date", DateUtils.toISOString(Date(startDateFilter.toLong())))
            isFilter = true
        }
        if(endDateFilter != 0.0) {
            json.addProperty("end_date", DateUtils.toISOString(Date(endDateFilter.toLong())))
            isFilter = true
        }
        if(statusFilter != 0) {
            json.addProperty("status", statusFilter)
            isFilter = true
        }
        if(paymentMethodFilter != 0) {
            json.addProperty("payment_method", paymentMethodFilter)
            isFilter = true
        }
        if(serviceTagFilter != 0) {
            json.addProperty("tag", serviceTagFilter)
            isFilter = true
        }
        if(paidFilter != 0) {
            // A paidFilter of 1 sends is_paid true; any other non-zero value sends false.
            json.addProperty("is_paid", paidFilter == 1)
            isFilter = true
        }

        // Only a typeFilter of 1 adds a parameter; other values send no type restriction.
        if(typeFilter == 1) {
            json.addProperty("is_pickup", true)
            isFilter = true
        }

        val keyEditText = findViewById<EditText>(R.id.keyEditText)
        // Same 3-character minimum as the search action, so a shorter key is left out of the
        // request.
        if(keyEditText.text.toString().length > 2) {
            json.addProperty("key", keyEditText.text.toString())
            isFilter = true
        }

        // Any active filter or search key goes through the filter endpoint
        var request: Future<Response<JsonObject>>?
        if(isFilter) {
            request = API.createPostRequest(this@StaffOrderActivity, "orders/filter/", json)
        }else{
            request = API.createGetRequest(this@StaffOrderActivity, "orders/index/", json)
        }
        // The dialog and spinner are cleared before the response is handled, so they stop whether
        // the request succeeds or fails.
        request!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: java.lang.Exception?, result: Response<JsonObject>?) {
                Utils.dismissDialog(loadingDialog)
                val swipe = findViewById<SakuSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                swipe.isRefreshing = false
                API.handleIonResponse(this@StaffOrderActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        if(!isActive) {
                            return
                        }
                        val realm = Realm.getDefaultInstance()
                        realm.executeTransaction(object : Realm.Transaction{
                            override fun execute(realm: Realm) {
                                // Deletes every local Order and inserts the server's list in one
                                // transaction, so the list always mirrors the latest response and
                                // the change listener fires once it commits.
                                realm.where(Order::class.java).findAll().deleteAllFromRealm()
                                val jsonArray = response.getAsJsonArray("orders")
                                Order.fromJSONArray(realm, jsonArray)
                            }
                        })
                        // A fresh query and listener replace the earlier ones for the adapter to
                        // read.
                        orders = Realm.getDefaultInstance().where(Order::class.java)
                            .sort("created", Sort.DESCENDING)
                            .findAll()
                        orders.addChangeListener{e ->
                            setupUI()
                        }

                        // The response must include all four totals when they are null; the labels
                        // show the resource text plus the count, e.g. "... (12)".
                        if(totalOnProgress == null) {
                            totalOnProgress = response.get("total_on_progress").asInt
                            totalWash = response.get("total_wash").asInt
                            totalDry = response.get("total_dry").asInt
                            totalFinished= response.get("total_finished").asInt

                            findViewById<TextView>(R.id.inprogressStatusTextView).setText(getResourcesString(this@StaffOrderActivity, R.string.order_list_filter_inprogress_status) + " (" + totalOnProgress + ")")
                            findViewById<TextView>(R.id.washStatusTextView).setText(getResourcesString(this@StaffOrderActivity, R.string.order_list_filter_wash_status) + " (" + totalWash + ")")
                            findViewById<TextView>(R.id.dryStatusTextView).setText(getResourcesString(this@StaffOrderActivity, R.string.order_list_filter_dry_status) + " (" + totalDry + ")")
                            findViewById<TextView>(R.id.finishStatusTextView).setText(getResourcesString(this@StaffOrderActivity, R.string.order_list_filter_completed_status) + " (" + totalFinished + ")")
                        }
                        setupUI()
                    }
                })
            }
        })
    }

    /**
     * An inner class, so it reads the activity's current orders field on every bind and count.
     */
    inner class RecyclerViewAdapter(val context: Context) : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.staff_order_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Pending orders show "-" as the code and need a user. Other orders show the code and
            // leave the name blank when there is no user.
            val order = orders[position]!!
            holder.order = order

            holder.createdTextView.text = DateUtils.getSimpleDate(order.created!!)
            holder.priceTextView.text = "Rp. " + Utils.addThousandSeparator(order.price)
            holder.statusTextView.text = order.getStatusDisplay(this@StaffOrderActivity)
            if(order.status == Order.Status.PENDING.ordinal) {
                holder.codeTextView.text = "-"
                holder.nameTextView.text = order.user!!.name
            }else {
                if(order.user == null) {
                    holder.codeTextView.text = order.code
                    holder.nameTextView.text = ""
                }else {
                    holder.codeTextView.text = order.code
                    holder.nameTextView.text = order.user!!.name
                }
            }
            // Reset on every bind because holders are recycled. The layout is shown again only for
            // unpaid finished or delivery rows, and tapping it opens the WhatsApp reminder.
            holder.notPaidLayout.visibility = View.GONE

            if(order.status == Order.Status.COMPLETED.ordinal) {
                holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
            }else if(order.status == Order.Status.COMPLAINT.ordinal || order.status == Order.Status.CANCELED.ordinal) {
                holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
            }else if(order.status == Order.Status.FINISHED.ordinal ||
                order.status == Order.Status.ON_DELIVERY.ordinal ||
                order.status == Order.Status.DELIVERY_SUCCESS.ordinal) {
                holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                if(!order.isPaid) {
                    holder.notPaidLayout.visibility = View.VISIBLE
                    holder.notPaidLayout.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {
                            openWAMessanger(order)
                        }
                    })
                }
            }else if(order.status < Order.Status.ON_PROGRESS.ordinal) {
                holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.green_200))
            }else {
                holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.blue_500))
            }
        }

        override fun getItemCount(): Int {
            return orders.size
        }

        /**
         * The whole row is clickable, and order is set at bind time so the click opens the order
         * shown in that row.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var nameTextView = view.findViewById<TextView>(R.id.name)!!
            var createdTextView = view.findViewById<TextView>(R.id.created)!!
            var priceTextView = view.findViewById<TextView>(R.id.price)!!
            var codeTextView = view.findViewById<TextView>(R.id.code)!!
            var statusTextView = view.findViewById<TextView>(R.id.status)!!
            var notPaidLayout = view.findViewById<LinearLayout>(R.id.notPaidLayout)!!
            var order: Order? = null

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                var intent: Intent
                // Couriers get the courier details screen and everyone else the staff screen; both
                // receive the order id as "id".
                if(type == User.Type.COURIER.ordinal) {
                    intent = Intent(this@StaffOrderActivity, CourierOrderDetailsActivity::class.java)
                }else{
                    intent = Intent(this@StaffOrderActivity, StaffOrderDetailsActivity::class.java)
                }
                intent.putExtra("id", order!!.id)
                startActivity(intent)
            }
        }
    }
}
