/*
 * Lets staff choose which master pieces belong to an order and how many of each, then saves that
 * choice in Realm under the order's "uuid" extra. onCreate loads every MasterPieces sorted by name
 * into items and pre-selects those already stored in that uuid's ListOfItemPcs, with their saved
 * quantities. The adapter's rows write checkbox and quantity edits straight back into the shared
 * items list. doneOnClick reads that list, builds new ItemPcs records and writes the ListOfItemPcs
 * with copyToRealmOrUpdate.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmList

import java.io.Serializable
import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.models.ItemPcs
import mobile.saku.laundry.models.ListOfItemPcs
import mobile.saku.laundry.models.MasterPieces

class SetPiecesOrderActivity : BaseActivity() {
    var items = ArrayList<Item>()

    /**
     * Every row starts unselected with quantity 0 and is changed only by a stored match or by user
     * edits.
     */
    inner class Item(val pcs: MasterPieces?, var isSelected: Boolean = false, var quantity: Int?) : Serializable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_order_piece)
        val masterPieces = Realm.getDefaultInstance().where(MasterPieces::class.java).findAll().sort("name")

        for(pcs in masterPieces) {
            items.add(Item(pcs, false, 0))
        }

        // The uuid extra is required, since `!!` throws if it is missing; a null result just
        // leaves every row unselected.
        val listOfItemPcs = ListOfItemPcs.get(intent.getStringExtra("uuid")!!)
        listOfItemPcs?.let {
            for (item in items) {
                // A stored piece is matched to a row by comparing pcs with ==, and the stored
                // quantity then overrides the default 0.
                it.itemPieces.find { it.pcs == item.pcs }?.let {
                    item.isSelected = true
                    item.quantity = it.quantity
                }
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
    }

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Set on every bind before setupQuantityLayout runs, so the checkbox listener always
             * sees an initialised item.
             */
            lateinit var item: Item
            val nameTextView: TextView = view.findViewById(R.id.name)
            val quantityEditText: EditText = view.findViewById(R.id.quantity)
            val checkbox: CheckBox = view.findViewById(R.id.checkbox)

            /**
             * INVISIBLE keeps the field's space in the row, so toggling the checkbox does not
             * shift the layout.
             */
            fun setupQuantityLayout() {
                if (item.isSelected)
                    quantityEditText.visibility = View.VISIBLE
                else
                    quantityEditText.visibility = View.INVISIBLE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.pieces_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.item = item
            holder.nameTextView.text = item.pcs!!.name!!
            holder.quantityEditText.setText(item.quantity.toString())
            // Removing the listener before setting isChecked stops a recycled holder's previous
            // listener from writing this row's state into another item.
            holder.checkbox.setOnCheckedChangeListener(null)
            holder.checkbox.isChecked = item.isSelected

            holder.checkbox.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                    item.isSelected = checked
                    holder.setupQuantityLayout()
                }
            })
            holder.setupQuantityLayout()
            holder.quantityEditText.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    val text = s.toString()
                    // Blank text is skipped, so clearing the field keeps the last quantity, e.g.
                    // deleting "3" leaves quantity at 3.
                    if (text.isBlank()) return
                    val quantity = text.toInt()
                    // Writes through adapterPosition, the holder's current position, rather than
                    // the item captured when the watcher was added.
                    items[holder.adapterPosition].quantity = quantity
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun doneOnClick(view: View) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(object: Realm.Transaction {
            override fun execute(r: Realm) {
                val list = RealmList<ItemPcs>()
                // A row is saved only if it is checked and its quantity is above zero, so a
                // checked row left at 0 is dropped.
                items.filter { it.isSelected && it.quantity!! > 0 }.forEach {
                    val pcs = ItemPcs().apply {
                        // The key is the current millisecond time plus the lowercased name with
                        // spaces removed, e.g. time 1000 and "Bed Sheet" give "1000_bedsheet".
                        uuid = "${Date().time}_${it.pcs!!.name!!.replace(" ", "").toLowerCase()}"
                        this.pcs = it.pcs
                        quantity = it.quantity!!
                    }
                    realm.copyToRealmOrUpdate(pcs)
                    list.add(pcs)
                }
                // itemPieces is rebuilt only from the filtered rows, so pieces that were
                // deselected are left out of the new list.
                val obj = ListOfItemPcs().apply {
                    uuid = intent.getStringExtra("uuid")!!
                    itemPieces = list
                }
                realm.copyToRealmOrUpdate(obj)
            }
        })
        // The back icon finishes without a result, so only this path reports RESULT_OK to the
        // caller.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
