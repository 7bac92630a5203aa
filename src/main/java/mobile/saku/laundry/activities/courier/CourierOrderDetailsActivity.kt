/*
 * Shows one order to a courier, loading it from the local Realm store by the "id" intent extra and
 * refreshing it from the server each time the screen resumes. onResume first draws the stored
 * order through setupUI, then syncOrder fetches "orders/details", writes the returned order into
 * Realm and calls setupUI again to redraw. The adapter reads the items field that setupUI assigns.
 * Tapping the unpaid section opens payment selection for the remaining balance.
 */
package mobile.saku.laundry.activities.courier

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm
import io.realm.RealmList

import kotlinx.android.synthetic.main.activity_courier_order_details.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseSendLocationActivity
import mobile.saku.laundry.activities.staff.orders.PaymentSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.Order

class CourierOrderDetailsActivity : BaseSendLocationActivity() {
    /**
     * Assigned by setupUI from order.items and read by the adapter for its count and rows.
     */
    lateinit var items: RealmList<Item>
    lateinit var order: Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_courier_order_details)
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun unpaidLayoutOnClick(view: View){
        val intent = Intent(this, PaymentSelectionActivity::class.java)
        // Sends the remaining balance, so a price of 50000 with 20000 already paid passes 30000.
        intent.putExtra("price", order.price - order.paidAmount)
        // Credit is offered only when nothing has been paid yet; a partial payment passes its
        // amount as firstPayment instead.
        if (order.paidAmount > 0) {
            intent.putExtra("firstPayment", order.paidAmount)
            intent.putExtra("canCredit", false)
        } else {
            intent.putExtra("canCredit", true)
        }
        intent.putExtra("orderActive", true)
        intent.putExtra("orderID", order.id)
        startActivityForResult(intent, 1)
    }

    override fun onResume() {
        super.onResume()
        // setupUI must run first because syncOrder reads order.id, and order is lateinit until
        // setupUI assigns it.
        setupUI()
        syncOrder()
    }

    fun syncOrder() {
        val dialog = LoadingDialog(this)
        dialog.show()
        val params = API.getJSONParams(this)
        params.addProperty("id", order.id)
        val future = API
                .createGetRequest(this, "orders/details", params)
        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // Dismissed before the response is handled, so the dialog closes on failure as
                // well as success.
                Utils.dismissDialog(dialog)
                API.handleIonResponse(this@CourierOrderDetailsActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // Realm only accepts writes inside a transaction; fromJSON stores the
                        // server's order there.
                        realm.executeTransaction {
                            Order.fromJSON(realm, response.getAsJsonObject("order"))
                        }
                        // Redraws by reloading the order from Realm by id, which picks up the data
                        // just written.
                        setupUI()
                    }
                })
            }
        })
    }

    fun setupUI() {
        // The id defaults to 0 when the extra is absent, and the !! throws if Realm holds no order
        // with that id.
        order = Order.get(intent.getIntExtra("id", 0))!!
        items = order.items

        if (order.user != null)
            nameTextView.text = order.user!!.name

        codeTextView.text = order.code
        // created must be set, or the !! throws.
        createdTextView.text = DateUtils.toDisplayString(order.created!!)

        priceTextView.text = "Rp. " + Utils.addThousandSeparator(order.price)

        // Setup recycler view

        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)

        // A pending order hides both payment sections whatever isPaid says; otherwise isPaid picks
        // which one shows.
        if (order.status == Order.Status.PENDING.ordinal) {
            paidLayout.visibility = View.GONE
            unpaidLayout.visibility = View.GONE
        } else if (order.isPaid) {
            paidLayout.visibility = View.VISIBLE
            unpaidLayout.visibility = View.GONE
        } else {
            paidLayout.visibility = View.GONE
            unpaidLayout.visibility = View.VISIBLE
        }
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.courier_order_details_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A null item or an item without a service throws here.
            val item = items[position]!!
            val service = item.service!!
            holder.id = item.id
            // For example, quantity 2 of a service named Wash with totalPcs 6 reads "2X Wash (6
            // PCS)".
            holder.detailsTextView.text = "${item.quantity}X ${service.name} (${item.totalPcs} PCS)"
            // Shows the service's own price, not multiplied by the quantity.
            holder.priceTextView.text = "Rp " + Utils.addThousandSeparator(service.price)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val priceTextView: TextView = view.findViewById(R.id.price)
            val detailsTextView: TextView = view.findViewById(R.id.details)
            /**
             * Holds the id of the item bound to this row, set in onBindViewHolder.
             */
            var id: Int = 0

        }
    }
}
