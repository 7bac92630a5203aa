/*
 * Shows a courier the pickup orders stored in the local Realm database, filtered by status, type,
 * an optional creation-date range and a search on the order code, and lets the courier confirm a
 * new order. onCreate builds the list from local data first, then syncOrder downloads orders,
 * writes them into Realm and rebuilds the list. FilterOrderActivity returns a date range through
 * onActivityResult, which is kept in startDateFilter and endDateFilter and applied by setupUI. The
 * adapter reads the shared orders field, and each row can open a details screen, open a map, or
 * confirm the order on the server.
 */
package mobile.saku.laundry.activities.courier

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseSendLocationActivity
import mobile.saku.laundry.activities.staff.orders.FilterOrderActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Order

class PickupListActivity : BaseSendLocationActivity() {
    /**
     * setupUI replaces this on every call and the adapter indexes into it, so setupUI must run
     * before any row is bound.
     */
    lateinit var orders: RealmResults<Order>
    lateinit var activity: Activity
    /**
     * Milliseconds since the epoch held as a Double, with 0.0 meaning unset; the date filter
     * applies only when both bounds are non-zero.
     */
    var startDateFilter = 0.0
    var endDateFilter = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_order)

        preferences = Preferences(this)

        // Every edit to the search box reruns the whole query and installs a fresh adapter.
        findViewById<EditText>(R.id.keyEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                setupUI()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // Set before the first setupUI call, which passes it to the layout manager and row
        // drawables.
        activity = this

        setupUI()
        // Runs after the local list is shown, so cached orders appear while the download is in
        // progress.
        syncOrder()
    }

    override fun onStart() {
        super.onStart()
        // Reruns the query so changes made on the details screens show up on return; on first
        // launch this repeats the setupUI call from onCreate.
        setupUI()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun filterIconOnClick(view: View) {
        val intent = Intent(this, FilterOrderActivity::class.java)
        // Type, status and paid are sent as 0, and filterDate asks the filter screen for date
        // fields; the request code 1 is not checked when the result comes back.
        intent.putExtra("type", 0)
        intent.putExtra("status", 0)
        intent.putExtra("paid", 0)
        intent.putExtra("startDate", startDateFilter)
        intent.putExtra("endDate", endDateFilter)
        intent.putExtra("filterDate", true)
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result is accepted whatever the request code, and an OK result without data
        // throws.
        if (resultCode == RESULT_OK) {
            if (data == null) throw NullPointerException()

            // A missing extra reads as 0, which switches the date filter off in setupUI.
            startDateFilter = data.getLongExtra("startDate", 0).toDouble()
            endDateFilter = data.getLongExtra("endDate", 0).toDouble()

            setupUI()
        }
    }

    fun setupUI() {
        // Keeps statuses from NEW through EMPLOYEE_PICKUP by ordinal, so the range depends on the
        // declaration order of Order.Status; customer drop-off orders are excluded.
        var query = Realm.getDefaultInstance().where(Order::class.java)
                .greaterThanOrEqualTo("status", Order.Status.NEW.ordinal)
                .lessThanOrEqualTo("status", Order.Status.EMPLOYEE_PICKUP.ordinal)
                .notEqualTo("type", Order.Type.CUSTOMER_DROPOFF.ordinal)

        // For example, start 1000 and end 0 leave the range unapplied and hide the filter
        // indicator.
        if (startDateFilter != 0.0 && endDateFilter != 0.0) {
            query = query.between("created", Date(startDateFilter.toLong()),
                    Date(endDateFilter.toLong()))
            findViewById<ImageView>(R.id.filterIndicatorIcon).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.filterIndicatorIcon).visibility = View.GONE
        }

        val text = findViewById<EditText>(R.id.keyEditText).text.toString()
        // Searching starts at three characters, so typing "ab" still shows every matching order.
        if (text.length > 2)
            query = query.contains("code", text, Case.INSENSITIVE)

        // Lower status ordinals come first, and within a status the newest created order comes
        // first.
        orders = query.sort("status", Sort.ASCENDING, "created", Sort.DESCENDING).findAll()

        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
    }

    fun syncOrder() {
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.show()
        // The !! throws if no request is returned.
        API.createGetRequest(this, "orders/index", API.getJSONParams(this))!!
                .setCallback(FutureCallback { _, response ->
                    Utils.dismissDialog(loadingDialog)
                    API.handleIonResponse(this, response, object : API.responseHandler {
                        override fun onSuccess(response: JsonObject) {
                            Realm.getDefaultInstance().executeTransaction {
                                // All downloaded orders are written in one transaction, and the
                                // list is rebuilt only after it commits.
                                Order.fromJSONArray(it, response.getAsJsonArray("orders"))
                            }
                            setupUI()
                        }
                    })
                })
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.pickup_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The !! throws if the result set yields null at this index.
            val order = orders[position]!!

            holder.order = order
            holder.addressTextView.text = order.address
            holder.statusTextView.text = order.getStatusDisplay(this@PickupListActivity)

            // PENDING rows show only the date; every other status shows the date followed by the
            // order code.
            if (order.status == Order.Status.PENDING.ordinal)
                holder.codeTextView.text = DateUtils.getSimpleDate(order.created!!).toString()
            else
                holder.codeTextView.text = "${DateUtils.getSimpleDate(order.created!!)} : ${order.code}"

            // Only NEW orders get the confirm button; NEW and CONFIRMED use a green status badge,
            // and other statuses up to ON_DELIVERY use yellow.
            if (order.status == Order.Status.NEW.ordinal) {
                holder.statusTextView.background = ContextCompat.getDrawable(activity, R.drawable.green_button)
                holder.confirmButton.visibility = View.VISIBLE
            } else if (order.status == Order.Status.CONFIRMED.ordinal) {
                holder.statusTextView.background = ContextCompat.getDrawable(activity, R.drawable.green_button)
                holder.confirmButton.visibility = View.GONE
            } else if (order.status <= Order.Status.ON_DELIVERY.ordinal) {
                holder.statusTextView.background = ContextCompat.getDrawable(activity, R.drawable.yellow_button)
                holder.confirmButton.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return orders.count()
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            /**
             * Filled in by onBindViewHolder; the click listeners set in init read it when clicked,
             * so a recycled holder acts on the order it currently shows.
             */
            var order: Order? = null
            var codeTextView: TextView
            var statusTextView: TextView
            var addressTextView: TextView
            var mapIcon: ImageView
            var confirmButton: Button

            init {
                codeTextView = view.findViewById(R.id.code)
                statusTextView = view.findViewById(R.id.status)
                addressTextView = view.findViewById(R.id.address)
                mapIcon = view.findViewById(R.id.map_icon)
                confirmButton = view.findViewById(R.id.confirm_button)

                view.setOnClickListener(this)
                mapIcon.setOnClickListener { openMap(order!!) }

                confirmButton.setOnClickListener {
                    val prompt = AlertDialog.Builder(this@PickupListActivity)
                    prompt.setMessage("Yakin akan mengambil pesanan?")
                    // Confirmation runs only on the positive answer; the negative button just
                    // closes the prompt.
                    prompt.setPositiveButton("Ya") { _, _ ->
                        confirm(order!!)
                    }
                    prompt.setNegativeButton("Batal", null)
                    prompt.show()
                }
            }

            override fun onClick(v: View?) {
                // NEW orders open CourierOrderDetailsActivity and all others open
                // CourierPickupDetailsActivity, each receiving the order id.
                if (order!!.status == Order.Status.NEW.ordinal) {
                    val intent = Intent(this@PickupListActivity, CourierOrderDetailsActivity::class.java)
                    intent.putExtra("id", order!!.id)
                    startActivity(intent)
                } else {
                    val intent = Intent(this@PickupListActivity, CourierPickupDetailsActivity::class.java)
                    intent.putExtra("id", order!!.id)
                    startActivity(intent)
                }
            }

        }
    }

    fun confirm(order: Order) {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked; when it is off, the user is offered the location
        // settings screen and no request is sent.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            val alertDialogBuilder = AlertDialog.Builder(this)

            alertDialogBuilder.setMessage("GPS anda nonaktif, silahkan mengaktifkan GPS")
                    .setCancelable(false)
                    .setPositiveButton("Ya", { dialog, which ->
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    })
                    .setNegativeButton("Tidak", { dialog, which ->
                        dialog.cancel()
                    })
            val alert = alertDialogBuilder.create()
            alert.show()
            return
        } else {
            val params = API.getJSONParams(this)
            // The order id is added to the common parameters from API.getJSONParams.
            params.addProperty("order", order.id)

            val dialog = LoadingDialog(this)
            dialog.show()

            // Captured so the Toast inside the anonymous handler gets the activity as its context.
            val activity = this
            API.createPostRequest(this, "employees/confirm-order/", params)!!
                    .setCallback(FutureCallback { _, response ->
                        dialog.dismiss()
                        API.handleIonResponse(this, response, object : API.responseHandler {
                            override fun onSuccess(response: JsonObject) {
                                val defaultRealm = Realm.getDefaultInstance()
                                defaultRealm.executeTransaction {
                                    // The updated order from the response replaces the local copy,
                                    // then the unconfirmedOrder preference is removed and
                                    // sendLocation is set to true.
                                    Order.fromJSON(it, response["order"].asJsonObject)
                                    Toast.makeText(activity, "Order berhasil dikonfirmasi", Toast.LENGTH_LONG).show()
                                    preferences.delete("unconfirmedOrder")
                                    preferences["sendLocation"] = true
                                    // Runs inside the transaction block, so the rebuilt list is
                                    // queried before the write commits.
                                    setupUI()
                                }
                            }
                        })
                    })
        }
    }

    fun openMap(order: Order) {
        // A coordinate of exactly 0.0 counts as missing; latitude -6.2 with longitude 0.0 shows
        // the toast instead of a map.
        if (order.latitude != 0.0 && order.longitude != 0.0) {
            // The customer's name goes in parentheses after the coordinates, and the !! on user
            // throws when the order has no user.
            val uri = "http://maps.google.com/maps?q=loc:${order.latitude},${order.longitude}(${order.user!!.name})"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // Pins the intent to the named maps app package instead of letting Android choose a
            // handler.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            startActivity(intent)
        } else {
            Toast.makeText(this, "Data lokasi tidak diinputkan customer", Toast.LENGTH_SHORT).show()
        }
    }
}
