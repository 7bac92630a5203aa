/*
 * Lists delivery orders handled by employees, either finished or on delivery, from the local Realm
 * store, and lets a courier search, date-filter, open a map and mark an order as sent. setupUI is
 * the one place that builds the Realm query from the date fields and the search box and swaps in a
 * fresh adapter, so every refresh path (typing, returning from the filter screen, onStart, and
 * both server callbacks) ends by calling it. syncOrder pulls orders from the server into Realm,
 * and send posts a delivery for one order, then both re-query. The adapter reads the shared orders
 * results, and its holders call back into openMap and send.
 */
package mobile.saku.laundry.activities.courier

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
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

class DeliveryListActivity : BaseSendLocationActivity() {
    /**
     * Replaced on each setupUI call, and the adapter reads positions and size from whichever
     * results are current.
     */
    lateinit var orders: RealmResults<Order>
    /**
     * Epoch milliseconds kept as a Double, where 0.0 means no filter; the filter only applies when
     * both this and endDateFilter are nonzero.
     */
    var startDateFilter: Double = 0.toDouble()
    var endDateFilter: Double = 0.toDouble()
    /**
     * Set to this in onCreate before setupUI and syncOrder run, because both read it and a
     * lateinit read before assignment throws.
     */
    lateinit var activity: Activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_staff_order)
        // Send reads the employee ID from this and writes the sendLocation flag to it.
        preferences = Preferences(this)

        findViewById<EditText>(R.id.keyEditText).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Every edit re-runs the whole query, but the search key only takes effect from three
            // characters on.
            override fun afterTextChanged(s: Editable) {
                setupUI()
            }
        })

        activity = this

        setupUI()
        syncOrder()
    }

    override fun onStart() {
        super.onStart()

        // Runs again after returning from the detail screens, so changes made there show up, and
        // on first launch it also repeats the setupUI call from onCreate.
        setupUI()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun filterIconOnClick(view: View) {
        val intent = Intent(this, FilterOrderActivity::class.java)
        // Type, status and paid are always sent as 0 and only the date range carries the current
        // state, with filterDate telling the filter screen to offer dates.
        intent.putExtra("type", 0)
        intent.putExtra("status", 0)
        intent.putExtra("paid", 0)
        intent.putExtra("startDate", startDateFilter)
        intent.putExtra("endDate", endDateFilter)
        intent.putExtra("filterDate", true)
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled filter screen leaves the current range unchanged.
        if (resultCode == Activity.RESULT_OK) {
            data!!

            // A missing extra defaults to 0, which clears the filter; for example, a result with
            // only startDate gives endDateFilter 0.0, so no date condition is applied.
            startDateFilter = data.getLongExtra("startDate", 0).toDouble()
            endDateFilter = data.getLongExtra("endDate", 0).toDouble()
            setupUI()
        }
    }

    fun setupUI() {
        val realm = Realm.getDefaultInstance()
        // The status OR is wrapped in a group so that the deliveryType condition is ANDed with the
        // whole pair rather than with only the second status.
        var query = realm.where(Order::class.java)
            .beginGroup()
            .equalTo("status", Order.Status.FINISHED.ordinal)
            .or()
            .equalTo("status", Order.Status.ON_DELIVERY.ordinal)
            .endGroup()
            .equalTo("deliveryType", Order.DeliveryType.EMPLOYEE.ordinal)

        // Realm between is inclusive on both ends, comparing created against Dates rebuilt from
        // the stored milliseconds.
        if (startDateFilter != 0.0 && endDateFilter != 0.0) {
            query =
                query.between("created", Date(startDateFilter.toLong()), Date(endDateFilter.toLong()))

            findViewById<ImageView>(R.id.filterIndicatorIcon).visibility = View.VISIBLE
        } else
            findViewById<ImageView>(R.id.filterIndicatorIcon).visibility = View.GONE

        val key = findViewById<EditText>(R.id.keyEditText).text.toString()
        // With "AB" no code condition is added, while "ABC" keeps orders whose code contains abc
        // in any case.
        if (key.length > 2)
            query =
                query.contains("code", key, Case.INSENSITIVE)

        // Status ordinals sort ascending, so the two statuses form two blocks, each with the
        // newest created first.
        orders =
            query.sort("status", Sort.ASCENDING, "created", Sort.DESCENDING)
                .findAll()

        // A new adapter is set because orders now points to a different results object.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this.activity)
    }

    fun syncOrder() {
        val dialog = LoadingDialog(activity)
        dialog.show()
        API.createGetRequest(this, "orders/index", API.getJSONParams(this))!!.setCallback { e, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // The server array is written inside one transaction, so the list is only
                    // re-queried after all orders are stored.
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            Order.fromJSONArray(realm, response.getAsJsonArray("orders"))
                        }
                    })
                    setupUI()
                }
            })
        }
    }

    fun send(order: Order) {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // With GPS off, no request is made and the user is only offered the location settings
        // screen, so the order stays unsent until they tap send again.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("GPS anda nonaktif, silahkan mengaktifkan GPS")
                .setCancelable(false)
                .setPositiveButton("Ya", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                })
                .setNegativeButton("Tidak", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        dialog.cancel()
                    }
                })
            val alert = builder.create()
            alert.show()
            return
        }

        val params = API.getJSONParams(this)
        // The server gets the order id and the employee ID stored in preferences as the courier.
        params.addProperty("order", order.id)
        params.addProperty("delivered_by", preferences.getInt("employeeID"))

        val dialog = LoadingDialog(this)
        dialog.show()
        API.createPostRequest(this, "orders/set-delivery/", params)!!.setCallback { e, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(json: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            // The response JSON is written back as an order, so its new status
                            // reaches Realm before setupUI re-queries inside the same transaction.
                            Order.fromJSON(realm, json)
                            setupUI()
                            preferences.set("sendLocation", true)
                        }
                    })
                }
            })
        }
    }

    fun openMap(order: Order) {
        // A coordinate of exactly 0.0 counts as not entered by the customer, so the map only opens
        // when both values are nonzero.
        if (order.latitude != 0.0 && order.longitude != 0.0) {
            val geoUri = "http://maps.google.com/maps?q=loc:" + order.latitude + "," + order.longitude + "(" + order.user!!.name + ")"
            val mapIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(geoUri))
            // The explicit class name sends the intent to the Maps app instead of letting the
            // system choose a browser.
            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            startActivity(mapIntent)
        } else Toast.makeText(this, "Data lokasi tidak diinputkan customer", Toast.LENGTH_SHORT).show()
    }
    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        /**
         * A holder's listeners are attached once, but each reads the order field when clicked, so
         * after recycling they act on the order bound last.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var codeTextView: TextView = itemView.findViewById(R.id.code)
            var statusTextView: TextView = itemView.findViewById(R.id.status)
            var addressTextView: TextView = itemView.findViewById(R.id.address)
            var mapIcon: ImageView = itemView.findViewById(R.id.map_icon)
            var sendButton: Button = itemView.findViewById(R.id.send_button)
            /**
             * Filled in by onBindViewHolder, and every click handler reads it with !!.
             */
            var order: Order? = null
            init {
                itemView.setOnClickListener(this)
                mapIcon.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        openMap(order!!)
                    }

                })
                sendButton.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        // The send only happens after the confirmation dialog's positive button,
                        // and the negative button just closes it.
                        val builder = AlertDialog.Builder(activity)
                        builder.setMessage("Yakin akan mengirim pesanan?")
                        builder.setPositiveButton("Ya", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                send(order!!)
                            }
                        })
                        builder.setNegativeButton("Batal", null)
                        builder.show()
                    }

                })
            }
            override fun onClick(v: View) {
                // Finished orders open the order details screen, and any status whose ordinal is
                // at most ON_DELIVERY's opens the pickup details screen, so with this query's two
                // statuses each row opens one of them.
                if (order!!.status!! == Order.Status.FINISHED.ordinal){
                    val intent = Intent(activity, CourierOrderDetailsActivity::class.java)
                    intent.putExtra("id", order!!.id)
                    startActivity(intent)
                } else if (order!!.status!! <= Order.Status.ON_DELIVERY.ordinal){
                    val intent = Intent(activity, CourierPickupDetailsActivity::class.java)
                    intent.putExtra("id", order!!.id)
                    startActivity(intent)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.delivery_item, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Orders are read live from the results, so positions follow the current query.
            val item = orders[position]
            holder.order = item
            holder.addressTextView.text = item!!.address
            // Pending orders show only the date, and other orders add their code after a colon.
            if (item.status == Order.Status.PENDING.ordinal)
                holder.codeTextView.text = (DateUtils.getSimpleDate(item.created!!)).toString()
            else
                holder.codeTextView.text = (DateUtils.getSimpleDate(item.created!!) + " : " + item!!.code)

            // Only finished orders show the send button; rows matching the on-delivery branch hide
            // it, which also resets a recycled row that showed it before.
            if (item.status == Order.Status.FINISHED.ordinal) {
                holder.statusTextView.background = ContextCompat.getDrawable(activity, R.drawable.orange_button)
                holder.statusTextView.text = "Siap Dikirim"
                holder.sendButton.visibility = View.VISIBLE
            } else if (item.status <= Order.Status.ON_DELIVERY.ordinal) {
                holder.statusTextView.background =
                    ContextCompat.getDrawable(activity, R.drawable.yellow_button)
                holder.statusTextView.text = "Dalam Perjalanan Pengiriman"
                holder.sendButton.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return orders.size
        }
    }

}
