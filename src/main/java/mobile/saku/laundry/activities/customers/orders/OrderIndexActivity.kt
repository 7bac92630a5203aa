/*
 * Lists the customer's orders from the local Realm store, narrowed by filters and a code search,
 * and refreshes them from the server. onCreate hooks the search box and starts syncOrder.
 * syncOrder fetches "orders/index", writes the orders into Realm in one transaction, records the
 * sync time and calls setupUI. setupUI turns the five filter fields and the search text into a
 * query, stores the result in orders and installs a new adapter that reads orders by position.
 * FilterOrderActivity returns new filter values through onActivityResult, which overwrites the
 * fields and rebuilds the list.
 */
package mobile.saku.laundry.activities.customers.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.customers.BaseActivity
import mobile.saku.laundry.activities.staff.orders.FilterOrderActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Sync
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Order

class OrderIndexActivity : BaseActivity() {
    /**
     * Written only by setupUI, before it sets the adapter, so the adapter never reads it
     * uninitialised.
     */
    lateinit var orders: RealmResults<Order>

    /**
     * Name under which Sync records when orders were last fetched.
     */
    var key = "orders"
    lateinit var activity: Activity

    /**
     * A zero in any filter field means that filter is off, and setupUI skips it.
     */
    var typeFilter = 0
    var statusFilter = 0
    var paidFilter = 0
    var startDateFilter = 0.0
    var endDateFilter = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_index)

        // Kept so the network callback and the adapter have a Context; it must be set before
        // syncOrder, which builds its LoadingDialog from it.
        this.activity = this

        // Each edit rebuilds the query and a new adapter.
        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                setupUI()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Runs asynchronously, so onResume first shows whatever Realm already holds and the list
        // refreshes when the response arrives.
        syncOrder()

    }

    override fun onResume() {
        super.onResume()
        this.setupUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelling the filter screen leaves the current filters unchanged; missing extras fall
        // back to 0, which turns that filter off.
        if (resultCode == Activity.RESULT_OK) {
            typeFilter = data!!.getIntExtra("type", 0)
            statusFilter = data.getIntExtra("status", 0)
            paidFilter = data.getIntExtra("paid", 0)
            startDateFilter = data.getLongExtra("startDate", 0).toDouble()
            endDateFilter = data.getLongExtra("endDate", 0).toDouble()

            setupUI()
        }
    }

    fun setupUI() {
        val realm = Realm.getDefaultInstance()
        var rows = realm.where(Order::class.java)
        var showIcon = false

        if (typeFilter != 0) {
            rows = rows.equalTo("type", typeFilter)
            showIcon = true
        }
        if (statusFilter != 0) {
            rows = rows.equalTo("status", statusFilter)
            showIcon = true
        }
        if (paidFilter != 0) {
            // 1 keeps only paid orders; any other nonzero value keeps only unpaid ones.
            if (paidFilter == 1) {
                rows = rows.equalTo("isPaid", true)
            } else {
                rows = rows.equalTo("isPaid", false)
            }
            showIcon = true
        }
        // Both bounds are needed: a start date with an end of 0 adds no date condition and does
        // not light the icon.
        if (startDateFilter != 0.0 && endDateFilter != 0.0) {
            rows = rows.between("created", Date(startDateFilter.toLong()), Date(endDateFilter.toLong()))
            showIcon = true
        }

        val search = findViewById<EditText>(R.id.searchEditText)
        val searchCondition = search.text.toString()
        // Searching by code only starts from three characters
        if (searchCondition.length > 2) {
            // Search narrows the rows but does not set showIcon, so the icon reflects only the
            // filter fields.
            rows = rows.contains("code", searchCondition, Case.INSENSITIVE)
        }

        // Newest orders come first.
        rows = rows.sort("created", Sort.DESCENDING)

        orders = rows.findAll()
        // A new adapter is set so the list reads the orders assigned just above.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)

        if (showIcon) {
            findViewById<ImageView>(R.id.filterIndicatorIcon).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.filterIndicatorIcon).visibility = View.GONE
        }
    }

    fun syncOrder() {
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.show()
        val params = API.getJSONParams(this)
        params.addProperty("is_self_service", false)
        API.createGetRequest(this, "orders/index", params)!!.setCallback { _, result ->
            Utils.dismissDialog(loadingDialog)
            // The dialog is dismissed before the response is examined, so it also closes when the
            // request fails.
            API.handleIonResponse(this, result, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // The parsed orders are written to Realm inside one transaction.
                    realm.executeTransaction {
                        Order.fromJSONArray(realm, response.getAsJsonArray("orders"))
                    }

                    Sync.setSyncTime(activity, key)

                    // Rebuilds the query so the rows just written appear under the current filters
                    // and search.
                    setupUI()
                }
            })
        }
    }

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerViewAdapter.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.customer_order_item, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerViewAdapter.ViewHolder, position: Int) {
            // The position indexes the current query result, which getItemCount also reports.
            val order = orders[position]!!
            holder.order = order
            holder.createdTextView.text = DateUtils.getSimpleDate(order.created!!)
            holder.storeTextView.text = order.store!!.name
            holder.codeTextView.text = order.code
            holder.statusTextView.text = order.getStatusDisplay(this@OrderIndexActivity)
            // The checks run in order and the first match wins: PENDING is orange, any other
            // status whose ordinal is at most ON_PROGRESS's is green, CANCELED is red and anything
            // else is blue.
            if (order.status == Order.Status.PENDING.ordinal) {
                holder.statusTextView.background = ContextCompat.getDrawable(activity, R.drawable.orange_button)
            } else if (order.status <= Order.Status.ON_PROGRESS.ordinal) {
                holder.statusTextView.background = ContextCompat.getDrawable(activity, R.drawable.green_button)
            } else if (order.status == Order.Status.CANCELED.ordinal) {
                holder.statusTextView.background = ContextCompat.getDrawable(activity, R.drawable.red_button)
            } else {
                holder.statusTextView.background = ContextCompat.getDrawable(activity, R.drawable.blue_button)
            }
        }

        override fun getItemCount(): Int {
            return orders.size
        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
            lateinit var createdTextView: TextView
            lateinit var storeTextView: TextView
            lateinit var codeTextView: TextView
            lateinit var statusTextView: TextView
            /**
             * Set in onBindViewHolder so onClick knows which order the row shows.
             */
            var order: Order? = null

            init {
                createdTextView = view.findViewById(R.id.order_created)
                storeTextView = view.findViewById(R.id.order_location)
                codeTextView = view.findViewById(R.id.order_code)
                statusTextView = view.findViewById(R.id.status)
                view.setOnClickListener(this)
            }

            override fun onClick(view: View?) {
                // Canceled orders do not open; any other order passes its id to
                // OrderDetailsActivity.
                if (order!!.status != Order.Status.CANCELED.ordinal) {
                    val intent = Intent(this@OrderIndexActivity, OrderDetailsActivity::class.java)
                    intent.putExtra("id", order!!.id)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Sends the current filters so the filter screen starts from them; onActivityResult does not
     * check request code 1.
     */
    fun filterIconOnClick(view: View) {
        val intent = Intent(this, FilterOrderActivity::class.java)
        intent.putExtra("type", typeFilter)
        intent.putExtra("status", statusFilter)
        intent.putExtra("paid", paidFilter)
        intent.putExtra("startDate", startDateFilter)
        intent.putExtra("endDate", endDateFilter)
        intent.putExtra("referrer", "customer")
        startActivityForResult(intent, 1)
    }
}
