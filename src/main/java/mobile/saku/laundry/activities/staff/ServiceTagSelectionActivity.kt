/*
 * Downloads the store's service tags, writes them into Realm, then lists the stored tags by name
 * for staff to pick one. The flow runs in order: create calls sync, and sync shows a loading
 * dialog while the request runs. On a successful response, the tags are written in a transaction
 * and only then is the list built, so the adapter never reads an unset `tags`. Tapping a row
 * returns the tag's id and name with RESULT_OK and finishes.
 */
package mobile.saku.laundry.activities.staff

import android.app.Activity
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

import kotlinx.android.synthetic.main.activity_service_tag_selection.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.ServiceTag

class ServiceTagSelectionActivity: BaseActivity() {
    /**
     * Assigned only in setupUI, which runs only after a successful response. Until then no adapter
     * exists to read it.
     */
    lateinit var tags: RealmResults<ServiceTag>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_tag_selection)

        sync()
    }

    // Fetches the service tags, stores them in Realm and then builds the list
    fun sync() {
        val dialog = LoadingDialog(this)
        dialog.show()
        API.createGetRequest(this, "stores/service-tags", API.getJSONParams(this))!!.setCallback { _, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // Realm writes must happen inside a transaction. The tags are committed before
                    // setupUI queries them.
                    realm.executeTransaction {
                        ServiceTag.fromJSONArray(realm, response.getAsJsonArray("tags"))
                    }
                    // Runs after the write so the query sees the new tags.
                    setupUI()
                }
            })
        }
    }

    fun setupUI() {
        // Queries every stored ServiceTag, not only those in this response, so any tags stored
        // earlier also appear.
        tags = Realm.getDefaultInstance().where(ServiceTag::class.java).findAll().sort("name")
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_item, parent, false))
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tag = tags[position]!!
            holder.tag = tag
            holder.nameTextView.text = tag.name
        }
        override fun getItemCount(): Int {
            return tags.size
        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
            lateinit var tag: ServiceTag
            val nameTextView: TextView = view.findViewById(R.id.name)
            val descriptionTextView: TextView = view.findViewById(R.id.description)

            init {
                view.setOnClickListener(this)
                // The shared search_item layout has a description view that tags don't use, so it
                // is hidden.
                descriptionTextView.visibility = View.GONE
            }

            override fun onClick(view: View) {
                val intent = Intent()
                // Both id and name are returned, so the caller can show the tag without a Realm
                // lookup.
                intent.putExtra("id", tag.id)
                intent.putExtra("name", tag.name)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }
}
