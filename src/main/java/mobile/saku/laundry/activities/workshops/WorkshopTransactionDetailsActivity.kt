/*
 * Shows one workshop transaction between a store and a workshop, and lets the current side move it
 * forward, cancel it or hand over single items. onCreate reads the side from preferences, loads
 * the transaction by the intent's id and calls setupUI. setupUI flattens the transaction's items
 * into rows, builds the list and decides which buttons show. Each button handler posts an id to a
 * server endpoint, writes the returned transaction into Realm on success and calls setupUI again,
 * so setupUI is the one place the screen is redrawn.
 */
package mobile.saku.laundry.activities.workshops

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.WorkshopItem
import mobile.saku.laundry.models.WorkshopTransaction

class WorkshopTransactionDetailsActivity : AppCompatActivity() {
    /**
     * Set in onCreate before setupUI runs; every handler reads its id and status from here.
     */
    lateinit var transaction: WorkshopTransaction

    /**
     * True on the workshop side, where the title names the store and the pickup and delivery
     * actions are offered; false on the store side, which can cancel and receive items.
     */
    var isWorkshop = false

    /**
     * One list row per sub-item; the parent item's id, order fields and status are copied into
     * each of its rows, so a button on a row acts on the whole parent item.
     */
    class ItemDetail (
        val id: Int,
        val orderCode: String,
        val orderUser: String,
        val status: Int,
        val item: Item,
        val deliveryBy: String = "",
        val receivedBy: String = "",
        val canDelivery: Boolean = false,
        val canReceive: Boolean = false
    ) {}

    /**
     * Rebuilt by each setupUI call and read directly by the adapter for its rows and count.
     */
    var items: ArrayList<ItemDetail> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workshop_details)

        val preferences = Preferences(this)
        // Either flag puts the screen in workshop mode.
        isWorkshop = preferences.getBoolean("isWorkshop") || preferences.getBoolean("employeeStoreHybridToWorkshop")

        // The same extra is read again in logsOnClick to open the log screen; it defaults to 0
        // when absent.
        val id = intent.getIntExtra("id", 0)
        transaction = WorkshopTransaction.get(id)!!

        setupUI()
    }

    fun setupUI() {
        // Labels indexed by status minus one, so status values run from 1 to 6; status 1 shows
        // NEW. The same array also labels the action button with the next state.
        val status = arrayOf(
            "NEW",
            "PICKUP",
            "RECEIVED",
            "DELIVERY",
            "COMPLETED",
            "CANCELED"
        )

        val statusTextView = findViewById<TextView>(R.id.statusTextView)
        statusTextView.text = status[transaction.status - 1]

        if (transaction.status == WorkshopTransaction.Status.PICKUP.ordinal) findViewById<TextView>(R.id.statusTextView).text = "Pickup by ${transaction.pickupBy ?: "-"}"

        // The title names the other party: the store for a workshop user, the workshop otherwise.
        findViewById<TextView>(R.id.titleTextView).text = if (isWorkshop) transaction.storeName else transaction.workshopName

        items = ArrayList()
        for (item in transaction.items) {
            // Each sub-item becomes its own row. A parent with three sub-items and status FINISHED
            // adds three rows, and only the first gets canDelivery, so one delivery button shows
            // per parent.
            item.items.forEachIndexed { index, it ->
                val canDelivery = index == 0 && item.status == WorkshopItem.Status.FINISHED.ordinal
                val canReceive = index == 0 && item.status == WorkshopItem.Status.DELIVERY.ordinal
                items.add(ItemDetail(
                    item.id,
                    item.orderCode!!,
                    item.orderUser!!,
                    item.status!!,
                    it,
                    item.deliveryBy ?: "",
                    item.receivedBy ?: "",
                    canDelivery = canDelivery,
                    canReceive = canReceive
                ))
            }
        }

        // A fresh adapter is set on every call, which is how the list picks up the rebuilt items
        // after a server update.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        // A canceled transaction still lists its items but offers no actions; returning here skips
        // the button logic below.
        if (transaction.status == WorkshopTransaction.Status.CANCELED.ordinal) {
            findViewById<Button>(R.id.actionButton).visibility = View.GONE
            findViewById<Button>(R.id.cancelButton).visibility = View.GONE
            return
        }

        if (!isWorkshop) {
            // Only the store side can cancel, and only while the transaction is new.
            if (transaction.status == WorkshopTransaction.Status.NEW.ordinal) findViewById<Button>(R.id.cancelButton).visibility = View.VISIBLE
        }

        // A received transaction can only move on once every item is finished
        val allItemsFinished = transaction.items.all { it.status == WorkshopItem.Status.FINISHED.ordinal }
        // Also limited to the workshop side and to states before DELIVERY. The label is
        // status[transaction.status], the name of the next state: status 1 shows PICKUP, status 2
        // shows RECEIVED.
        if (isWorkshop && transaction.status < WorkshopTransaction.Status.DELIVERY.ordinal && (allItemsFinished || transaction.status != WorkshopTransaction.Status.RECEIVED.ordinal)) {
            findViewById<Button>(R.id.actionButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.actionButton).text = status[transaction.status]
        }
        else {
            findViewById<Button>(R.id.actionButton).visibility = View.GONE
        }
    }

    inner class RecyclerViewAdapter() : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        inner class ViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
            val nameTextView = view.findViewById<TextView>(R.id.name)
            val statusTextView = view.findViewById<TextView>(R.id.status)
            val codeTextView = view.findViewById<TextView>(R.id.code)
            val orderNameTextView = view.findViewById<TextView>(R.id.order_name)
            val deliveryButton = view.findViewById<Button>(R.id.deliveryButton)
            val receiveButton = view.findViewById<Button>(R.id.receiveButton)

            init {
                deliveryButton.setOnClickListener {
                    // The id is read when the button is tapped, not when the holder is built, so a
                    // recycled holder acts on the row it is currently bound to.
                    deliveryItem(id!!)
                }
                receiveButton.setOnClickListener {
                    receiveItem(id!!)
                }
            }

            /**
             * Declared after init, but the listeners only read it on a click, after
             * onBindViewHolder has set it to the row's parent item id.
             */
            var id: Int? = null
        }

        /**
         * Item status labels, indexed by status minus one for values 1 to 5; for DELIVERY and
         * COMPLETED the label is then replaced with who delivered or received the item.
         */
        val status = arrayOf(
            "New",
            "On Progress",
            "Finished",
            "Deliver",
            "Selesai"
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.workshop_detail_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.id = item.id
            holder.nameTextView.text = "${item.item.quantity}x ${item.item.service!!.name}"
            holder.codeTextView.text = item.orderCode
            holder.orderNameTextView.text = item.orderUser
            holder.statusTextView.text = status[item.status - 1]
            if (item.status == WorkshopItem.Status.DELIVERY.ordinal) holder.statusTextView.text = "Deliver by ${item.deliveryBy}"
            else if (item.status == WorkshopItem.Status.COMPLETED.ordinal) holder.statusTextView.text = "Selesai - ${item.receivedBy}"

            // Delivery is a workshop action and receiving a store action, each shown only on the
            // first row of its parent item.
            if (isWorkshop && item.canDelivery) holder.deliveryButton.visibility = View.VISIBLE
            else holder.deliveryButton.visibility = View.GONE

            if (!isWorkshop && item.canReceive) holder.receiveButton.visibility = View.VISIBLE
            else holder.receiveButton.visibility = View.GONE

        }

        /**
         * Counts rows, that is sub-items, not parent items.
         */
        override fun getItemCount() = items.size
    }

    fun logsOnClick(view: View) {
        // Read before the local intent below shadows the activity's intent.
        val id = intent.getIntExtra("id", 0)
        val intent = Intent(this, WorkshopLogActivity::class.java)
        intent.putExtra("id", id)
        startActivity(intent)
    }

    fun cancelButtonOnClick(view: View) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Yakin akan cancel?")
        // Only the positive button cancels; the negative one just closes the dialog.
        builder.setPositiveButton("Ya") { dialog, which ->
            cancelTransaction()
        }
        builder.setNegativeButton("Tidak", null)
        builder.show()
    }

    fun cancelTransaction() {
        val context = this

        val params = API.getJSONParams(context)
        params.addProperty("id", transaction.id)

        val dialog = LoadingDialog(context)
        dialog.show()

        val request = API.createPostRequest(context, "workshops/cancel/", params)!!

        // The loading dialog is dismissed before the response is examined, whatever the outcome.
        // On success the returned transaction is written into Realm and the screen is redrawn
        // inside the same write transaction.
        request.setCallback { e, response ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        WorkshopTransaction.fromJSON(realm, response)
                        setupUI()
                    }
                }
            })
        }
    }

    fun actionButtonOnClick(view: View) {
        val context = this

        val params = API.getJSONParams(context)
        params.addProperty("id", transaction.id)

        val dialog = LoadingDialog(context)
        dialog.show()

        // The endpoint is chosen by status minus one: status 1 posts to workshops/pickup/, status
        // 2 to workshops/received/ and status 3 to workshops/delivery-all/.
        val endpoint = arrayOf(
            "pickup",
            "received",
            "delivery-all"
        )[transaction.status - 1]

        val request = API.createPostRequest(context, "workshops/${endpoint}/", params)!!

        request.setCallback { e, response ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        WorkshopTransaction.fromJSON(realm, response)
                        setupUI()
                    }
                }
            })
        }
    }

    /**
     * Hands one parent item over for delivery. The id is the parent item id taken from the tapped
     * row, and the response is parsed as the whole transaction.
     */
    fun deliveryItem(id: Int) {
        val context = this

        val params = API.getJSONParams(context)
        params.addProperty("id", id)

        val dialog = LoadingDialog(context)
        dialog.show()

        val request = API.createPostRequest(context, "workshops/delivery/", params)!!

        request.setCallback { e, response ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        WorkshopTransaction.fromJSON(realm, response)
                        setupUI()
                    }
                }
            })
        }
    }

    /**
     * Store-side counterpart of deliveryItem: posts the parent item id to the stores receive
     * endpoint and redraws from the returned transaction.
     */
    fun receiveItem(id: Int) {
        val context = this

        val params = API.getJSONParams(context)
        params.addProperty("id", id)

        val dialog = LoadingDialog(context)
        dialog.show()

        val request = API.createPostRequest(context, "stores/receive-item/", params)!!

        request.setCallback { e, response ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        WorkshopTransaction.fromJSON(realm, response)
                        setupUI()
                    }
                }
            })
        }
    }

    fun backIconOnClick(view: View) {
        finish()
    }
}
