/*
 * Lets staff choose orders and a workshop, lists every item of the chosen orders, and posts them
 * together as one workshop transaction. Orders and the workshop come back from two selection
 * screens through onActivityResult; each accepted order is added to orders, and then the rows,
 * list adapter and total are rebuilt. The orders list is the shared state here: the delete button
 * in each row removes from it and redraws the same way. submit requires a workshop; on a
 * successful response it saves the result in Realm and closes the screen.
 */
package mobile.saku.laundry.activities.workshops

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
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

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.staff.OrderSelectionActivity
import mobile.saku.laundry.activities.staff.WorkshopSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Workshop
import mobile.saku.laundry.models.WorkshopTransaction

class CreateWorkshopTransactionActivity: AppCompatActivity() {

    /**
     * Flattened copy of orders with one entry per item, rebuilt by setupUI, so change orders
     * rather than carts. For example, two orders with 3 and 1 items give 4 rows.
     */
    var carts = arrayListOf<CartData>()
    var orders = arrayListOf<Order>()
    lateinit var workshop: Workshop

    /**
     * Request codes that let onActivityResult tell which selection screen returned.
     */
    val ORDER = 121
    val WORKSHOP = 122

    /**
     * Pairs an item with its order so a row can show the customer and order code, and its delete
     * button can drop the whole order.
     */
    class CartData(val order: Order, val item: Item)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_workshop)
    }

    fun backIconOnClick(v: View) {
        finish()
    }

    fun addOrdersOnClick(v: View) {
        val intent = Intent(this, OrderSelectionActivity::class.java)
        startActivityForResult(intent, ORDER)
    }

    fun searchDataOnClick(v: View) {
        val intent = Intent(this, WorkshopSelectionActivity::class.java)
        startActivityForResult(intent, WORKSHOP)
    }

    fun setupUI() {
        // The submit button is shown only while at least one order is picked.
        if (orders.size == 0) {
            (findViewById(R.id.submitButton) as Button).visibility = View.GONE
            (findViewById(R.id.totalLayout) as RelativeLayout).visibility = View.GONE
        } else {
            (findViewById(R.id.submitButton) as Button).visibility = View.VISIBLE
            (findViewById(R.id.totalLayout) as RelativeLayout).visibility = View.GONE
        }

        // Rebuilt from scratch on each call, and a new adapter is attached, so the list always
        // mirrors orders.
        carts = arrayListOf()
        for (order in orders) {
            for (item in order.items) {
                carts.add(CartData(order, item))
            }
        }
        (findViewById(R.id.recyclerView) as RecyclerView).adapter = RecyclerViewAdapter()
        (findViewById(R.id.recyclerView) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewById(R.id.recyclerView) as RecyclerView).setFocusable(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ORDER) {
                // A missing extra gives 0, and the forced non-null on the lookup throws if no
                // order matches the id.
                val orderId = data!!.getIntExtra("id", 0)
                val order = Order.get(orderId)!!
                // An order that is already in the list by equals is ignored, so each order shows
                // up once.
                if (!orders.contains(order)) {
                    orders.add(order)
                    setupUI()
                    setupTotalPrice()
                }
            } else if (requestCode == WORKSHOP) {
                // Picking again replaces the earlier workshop and its displayed name.
                val workshopId = data!!.getIntExtra("id", 0)
                workshop = Workshop.get(workshopId)!!
                (findViewById(R.id.dataTextView) as TextView).text = workshop.name
            }
        }
    }

    fun submitOnClick(v: View) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Yakin data sudah sesuai?")
        builder.setPositiveButton("Ya") { dialog, id ->
            submit()
        }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    fun submit() {
        // Checking the lateinit property prevents the exception that reading an unset workshop
        // below would throw.
        if (!::workshop.isInitialized) {
            Toast.makeText(this, "Pilih workshop terlebih dahulu", Toast.LENGTH_LONG).show()
            return
        }
        // One object per order holding only its id; the items are not listed one by one.
        val array = JsonArray()
        for (order in orders) {
            val obj = JsonObject()
            obj.addProperty("order", order.id)
            array.add(obj)
        }

        val data = JsonObject()
        // This needs a workshop picked first; if none was chosen, submit() has already returned
        // with a prompt.
        data.addProperty("setting", workshop.id)
        data.addProperty("notes", (findViewById(R.id.notesEditText) as EditText).text.toString())
        // Starts from the common request parameters, then adds the workshop data and the order
        // list.
        val json = API.getJSONParams(this)
        json.add("data", data)
        json.add("items", array)
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        val future = API.createPostRequest(this, "workshops/add/", json)
        // The dialog is dismissed before the response is handled, so it closes whether the request
        // succeeded or failed.
        future!!.setCallback { e, r ->
            loadingDialog.dismiss()
            API.handleIonResponse(this, r, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // The response is stored inside a Realm transaction; the toast and finish run
                    // in the same block, after fromJSON.
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(transactionRealm: Realm?) {
                            WorkshopTransaction.fromJSON(realm, response)
                            Toast.makeText(this@CreateWorkshopTransactionActivity, "Transfer Item berhasil dibuat", Toast.LENGTH_LONG).show()
                            finish()
                        }

                    })
                }
            })
        }
    }

    fun setupTotalPrice() {
        // Sums the price of each order, not each item. For orders of 15000 and 7500 the label
        // reads "Rp. " followed by 22500 formatted by Utils.addThousandSeparator.
        var totalPrice = 0.0
        for (order in orders) {
            totalPrice += order.price
        }

        (findViewById(R.id.totalPriceTextView) as TextView).text = "Rp. " + Utils.addThousandSeparator(totalPrice)
    }

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val itemTextView = itemView.findViewById(R.id.item) as TextView
            val codeTextView = itemView.findViewById(R.id.code) as TextView
            val nameTextView = itemView.findViewById(R.id.name) as TextView
            val deleteIcon = itemView.findViewById(R.id.delete) as Button
            /**
             * Set on each bind, so delete acts on the order of the row currently shown; all rows
             * of that order disappear because carts is rebuilt.
             */
            var order: Order? = null

            init {
                deleteIcon.setOnClickListener {
                    orders.remove(order)
                    setupUI()
                    setupTotalPrice()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.workshop_cart_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return carts.size
        }

        /**
         * The order's user and the item's service are forced non-null, so a row with either
         * missing throws here.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = carts[position]
            val order = data.order
            val item = data.item
            holder.order = order
            holder.nameTextView.text = order.user!!.name
            holder.itemTextView.text = "${item.quantity}x ${item.service!!.name}"
            holder.codeTextView.text = order.code
        }
    }

}
