/*
 * Lets staff pick a workshop and hands its id back to the calling activity. On creation it shows a
 * loading dialog and requests the workshop list from the server. On success the list is written
 * into the default Realm, and only then does setupUI query Realm and attach the adapter. Each row
 * shows a workshop name, and tapping it puts that workshop's id under "id" in a RESULT_OK result
 * and finishes.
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

import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_service_selection.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Workshop

class WorkshopSelectionActivity : BaseActivity() {

    /**
     * Name-sorted query results that the adapter indexes by position; assigned only in setupUI, so
     * the adapter must not be attached before then.
     */
    lateinit var workshops: RealmResults<Workshop>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_selection)

        val dialog = LoadingDialog(this)
        dialog.show()
        val future = API.createGetRequest(this, "stores/workshops", API.getJSONParams(this))!!
        future.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        Workshop.fromJSONArray(realm, response.getAsJsonArray("workshops"))
                    }

                    // Runs after the write transaction has completed, so the query in setupUI sees
                    // the workshops just stored.
                    setupUI()
                }
            })
        }
    }

    fun setupUI() {
        val realm = Realm.getDefaultInstance()
        // Sorted ascending by name, so row order is alphabetical and not the order in which the
        // server sent the workshops.
        workshops = realm.where(Workshop::class.java).findAll().sort("name")

        recyclerView.setAdapter(RecyclerViewAdapter())
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    fun backIconOnClick(view: View) = finish()

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.search_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Positions range from 0 to workshops.size - 1, as reported by getItemCount.
            val workshop = workshops[position]!!

            holder.workshop = workshop
            holder.nameTextView.text = workshop.name
        }

        override fun getItemCount(): Int {
            return workshops.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val nameTextView = view.findViewById<TextView>(R.id.name)
            val descriptionTextView = view.findViewById<TextView>(R.id.description)
            /**
             * Set in onBindViewHolder before the row is shown, so onClick always has a workshop to
             * read.
             */
            lateinit var workshop: Workshop

            init {
                view.setOnClickListener(this)
                // The shared search_item layout has a description line that this list never fills,
                // so it is hidden.
                descriptionTextView.visibility = View.GONE
            }

            override fun onClick(view: View) {
                val resultIntent = Intent()
                resultIntent.putExtra("id", workshop.id)
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
    }

}
