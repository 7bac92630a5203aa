/*
 * Lets staff pick one order from those created in a chosen date range and returns its id to the
 * calling activity. onCreate sets a default range from seven days ago to now and loads it at once.
 * getData sends the range to the server, stores the returned orders in Realm inside a transaction,
 * and then installs a fresh adapter over the orders list. The date pickers only change startDate,
 * endDate and their labels; a new request runs only when the filter button is tapped. Tapping a
 * row sets RESULT_OK with that order's id and finishes.
 */
package mobile.saku.laundry.activities.staff

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmList

import java.util.Calendar

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Order

class OrderSelectionActivity : BaseActivity() {
    /**
     * Assigned in getData's success callback before the adapter is created, and the adapter reads
     * it for both item count and binding.
     */
    lateinit var orders: RealmList<Order>
    /**
     * Both start at the moment the activity is created; onCreate moves startDate back seven days,
     * so opening at 10:00 on the 15th gives a range from 10:00 on the 8th to 10:00 on the 15th
     * until a date is picked.
     */
    var startDate: Calendar = Calendar.getInstance()
    var endDate: Calendar = Calendar.getInstance()

    override fun onCreate(
        savedInstanceState: Bundle?,
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_selection)

        startDate.add(Calendar.DATE, -7)
        findViewById<TextView>(R.id.startDateTextView).text = DateUtils.toDisplayString(startDate.time)
        findViewById<TextView>(R.id.endDateTextView).text = DateUtils.toDisplayString(endDate.time)

        getData()
    }

    fun getData() {
        val context = this@OrderSelectionActivity
        val params = API.getJSONParams(context)
        // Both bounds are sent in ISO form on top of the base parameters from API.getJSONParams.
        params.addProperty("start_date", DateUtils.toISOString(startDate.time))
        params.addProperty("end_date", DateUtils.toISOString(endDate.time))
        val dialog = LoadingDialog(context)
        dialog.show()
        val request = API.createGetRequest(context, "orders/filter-by-satuan", params)
        // The loading dialog is dismissed first, whatever the outcome, and the result is then
        // passed to API.handleIonResponse with onSuccess as the handler.
        request!!.setCallback { _, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(context, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()

                    // The orders array from the response is turned into Order objects within a
                    // write transaction on the default Realm.
                    realm.executeTransaction { transactionRealm: Realm ->
                        val orderArray = response.getAsJsonArray("orders")
                        orders = Order.fromJSONArray(realm, orderArray)
                    }

                    // Each load sets a new adapter, so the list always reflects the range of the
                    // latest request.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
                    findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                        LinearLayoutManager(this@OrderSelectionActivity)
                }
            })
        }
    }

    fun startDateOnClick(view: View) {
        // The picker opens on the current startDate; Calendar months and the picker's months are
        // both zero-based, so they pass straight through.
        val dialog =
            DatePickerDialog(this,
                { _, year, month, day ->
                    startDate.set(year, month, day)
                    // Clearing the time makes the start date cover its whole day; a picked end
                    // date is likewise set to the end of its day.
                    startDate.set(Calendar.HOUR_OF_DAY, 0)
                    startDate.set(Calendar.MINUTE, 0)
                    startDate.set(Calendar.SECOND, 0)
                    findViewById<TextView>(R.id.startDateTextView).text = DateUtils.toDisplayString(startDate.time)
                },
                startDate.get(Calendar.YEAR),
                startDate.get(Calendar.MONTH),
                startDate.get(Calendar.DAY_OF_MONTH))
        dialog.show()
    }

    fun endDateOnClick(view: View) {
        val dialog =
            DatePickerDialog(this,
                { _, year, month, day ->
                    endDate.set(year, month, day)
                    // With start cleared to midnight and end pushed to its end of day, picking the
                    // 15th for both covers that whole day.
                    DateUtils.setEndOfDay(endDate)
                    findViewById<TextView>(R.id.endDateTextView).text = DateUtils.toDisplayString(endDate.time)
                },
                endDate.get(Calendar.YEAR),
                endDate.get(Calendar.MONTH),
                endDate.get(Calendar.DAY_OF_MONTH))
        dialog.show()
    }

    fun filterButtonOnClick(view: View) {
        // The pickers never reload on their own; the new range takes effect only here.
        getData()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    inner class RecyclerViewAdapter :
        RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): ViewHolder {
            val itemView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.order_search_item, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int,
        ) {
            // Rows map one-to-one onto orders by position, and each order's created and user are
            // asserted non-null.
            val order = orders[position]!!
            holder.order = order
            holder.codeTextView.text = order.code
            holder.createdTextView.text = DateUtils.toDisplayString(order.created!!)
            // Shows, for example, "name : 3 Items" for an order with three items.
            holder.nameTextView.text = "${order.user!!.name} : ${order.items.size} Items"
        }

        override fun getItemCount(): Int {
            return orders.size
        }

        /**
         * The holder keeps the order last bound to it, so a click returns the order on screen even
         * after the recycler reuses the holder.
         */
        inner class ViewHolder(v:View):
            RecyclerView.ViewHolder(v),
            View.OnClickListener {
                lateinit var order: Order
                val nameTextView: TextView = v.findViewById(R.id.name)
                val createdTextView: TextView = v.findViewById(R.id.created)
                val codeTextView:TextView = v.findViewById(R.id.code)

                override fun onClick(v:View) {
                val returnIntent = Intent()
                // The caller reads the order id under "id"; leaving with the back icon finishes
                // without setting a result.
                returnIntent.putExtra("id", order.id)
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }

            init {
                v.setOnClickListener(this)
            }
        }
    }
}
