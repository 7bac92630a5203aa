/*
 * Lets staff pick a service from the BaseService records stored in Realm and returns the chosen id
 * to the calling activity. The "forWorkshop" intent extra is read first, and it drives three
 * things: which records are queried, which price is bound, and whether the price view shows at
 * all. The query result is kept as a base list. Each edit of the search text replaces the shown
 * list with a name-filtered subset of that base list and refreshes the adapter. Tapping a row sets
 * RESULT_OK with the service id and finishes.
 */
package mobile.saku.laundry.activities.staff

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_service_selection.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.BaseService

class ServiceSelectionActivity: BaseActivity() {
    var forWorkshop = false
    lateinit var baseServices: RealmResults<BaseService>
    lateinit var services: RealmResults<BaseService>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_selection)

        // Defaults to false, so a caller that passes no extra gets every non-self-service entry,
        // each priced with its regular price.
        forWorkshop = intent.getBooleanExtra("forWorkshop", false)

        // Both branches drop self-service entries and sort by name. Workshop mode also keeps only
        // the SATUAN type, matched by its enum ordinal.
        baseServices = if (forWorkshop)
            Realm.getDefaultInstance()
                    .where(BaseService::class.java)
                    .equalTo("isSelfService", false)
                    .equalTo("type", BaseService.Type.SATUAN.ordinal)
                    .findAll().sort("name")
        else
            Realm.getDefaultInstance()
                    .where(BaseService::class.java)
                    .equalTo("isSelfService", false)
                    .findAll()
                    .sort("name")

        // The adapter reads `services`, not `baseServices`. Until the first edit, the full base
        // list is shown.
        services = baseServices

        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        keyEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The filter runs on `baseServices`, so workshop mode's type restriction carries
                // into every search. A case-insensitive substring such as "cuci" matches "Cuci
                // Kering".
                services = baseServices.where()
                        .contains("name", s.toString(), Case.INSENSITIVE).findAll().sort("name")
                // The adapter holds no copy of the list, so replacing `services` only shows once
                // this refresh runs.
                recyclerView.adapter!!.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.service_item, parent, false))
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The position indexes whichever list `services` points to right now, filtered or not.
            val service = services[position]!!
            // The id is kept on the holder so that a click can return it without looking the row
            // up again.
            holder.id = service.id
            holder.nameTextView.text = service.name
            if(forWorkshop)
                // The workshop price is bound here, but the holder's init hides this view in
                // workshop mode, so it is not displayed.
                holder.priceTextView.text = "Rp ${Utils.addThousandSeparator(service.workshopPrice)}"
            else
                holder.priceTextView.text = "Rp ${Utils.addThousandSeparator(service.price)}"
        }
        override fun getItemCount(): Int {
            return services.size
        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
            var id = 0
            val nameTextView: TextView = view.findViewById(R.id.name)
            val priceTextView: TextView = view.findViewById(R.id.price)

            init {
                view.setOnClickListener(this)
                if(forWorkshop)
                    priceTextView.visibility = View.GONE
            }

            /**
             * The result carries only the id, under the key "id". The caller must look the service
             * up itself.
             */
            override fun onClick(view: View) {
                val intent = Intent()
                intent.putExtra("id", id)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

}
