/*
 * Shows every Store record in the default Realm as a tappable list and acts as a picker. Tapping a
 * row puts that store's id and name into the result intent under "storeID" and "storeName", sets
 * RESULT_OK and closes. The adapter reads the activity's stores field directly, so onCreate must
 * fill it before attaching the adapter. Leaving with the back icon finishes without setting a
 * result.
 */
package mobile.saku.laundry.activities.staff

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_service_selection.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.models.Store

class StoreSelectionActivity: BaseActivity() {

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.search_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The adapter indexes the query results by position, and getItemCount uses the same
            // collection's size, so every bound position is within range.
            val item = stores[position]!!
            holder.store = item
            holder.nameTextView.text = item.name
        }

        override fun getItemCount(): Int = stores.size

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

            /**
             * Set on every bind, before the row can be clicked, so onClick reads the store this
             * row currently shows.
             */
            lateinit var store: Store
            val nameTextView: TextView = view.findViewById(R.id.name)
            val descriptionTextView: TextView = view.findViewById(R.id.description)

            init {
                view.setOnClickListener(this)
                // The shared search_item layout has a description line that this list does not
                // use.
                descriptionTextView.visibility = View.GONE
            }

            override fun onClick(view: View) {
                val intent = Intent()
                intent.putExtra("storeID", store.id)
                intent.putExtra("storeName", store.name)
                setResult(RESULT_OK, intent)
                finish()
            }

        }

    }

    lateinit var stores: RealmResults<Store>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_selection)

        // Fetches all stores with no filter and sorts them by name in ascending order; this must
        // run before the adapter below is attached.
        stores = Realm.getDefaultInstance().where(Store::class.java).findAll().sort("name")

        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    fun backIconOnClick(view: View) {
        finish()
    }

}
