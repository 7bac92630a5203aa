/*
 * A picker that lets the user choose a cost type and returns its id to the calling screen. On
 * create it fetches the types from "costs/type" and writes them into Realm. setupUI then queries
 * the types that match the "type" intent extra, and employees of type 2 see only types with
 * permissionType 2. baseTypes holds that result, while types is what the adapter shows, narrowed
 * by the search box. Tapping a row sets RESULT_OK with an "id" extra and finishes.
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
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import io.realm.Realm
import io.realm.RealmResults
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.CostType

class CostTypeSelectionActivity : BaseActivity() {
    /**
     * baseTypes is the full sorted set for this screen, and types is the set the adapter reads.
     * Both are assigned only in setupUI and the search watcher.
     */
    lateinit var baseTypes: RealmResults<CostType>
    lateinit var types: RealmResults<CostType>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cost_type_selection)

        findViewById<EditText>(R.id.keyEditText).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(p0: Editable) {
                // Until setupUI has run, baseTypes is unset, so reading it here would throw.
                if (!this@CostTypeSelectionActivity::baseTypes.isInitialized) return
                // Filtering starts only with more than two characters. For example, "ab" shows
                // every base type, while "abc" narrows the list to names containing "abc",
                // re-sorted by name.
                if (p0.toString().length > 2)
                    types = baseTypes.where().contains("name", p0.toString())
                        .findAll().sort("name")
                else
                    types = baseTypes

                // The adapter is only attached in setupUI after the sync succeeds, so typing
                // before then returns early above.
                findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }
        })

        // The list stays empty until this request succeeds.
        sync()
    }

    fun sync() {
        val progressDialog = LoadingDialog(this)
        progressDialog.show()

        val future = API.createGetRequest(this, "costs/type", API.getJSONParams(this))
        future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // The dialog closes on every outcome, before the response is handled.
                Utils.dismissDialog(progressDialog)
                API.handleIonResponse(
                    this@CostTypeSelectionActivity,
                    result,
                    object : API.responseHandler {
                        override fun onSuccess(response: JsonObject) {
                            val realm = Realm.getDefaultInstance()
                            realm.executeTransaction(object : Realm.Transaction {
                                override fun execute(transactionRealm: Realm) {
                                    // The rows are written inside the transaction, so they are
                                    // stored before setupUI queries them.
                                    CostType.fromJSONArray(realm, response.getAsJsonArray("types"))
                                }
                            })
                            // setupUI runs only from the success path, so a failed sync leaves the
                            // adapter unset.
                            setupUI()
                        }
                    })
            }
        })
    }

    fun setupUI() {
        // If the caller passed no "type" extra, it defaults to 0.
        val type = intent.getIntExtra("type", 0)
        val realm = Realm.getDefaultInstance()
        val query = realm.where(CostType::class.java).equalTo("type", type)
        // RealmQuery.equalTo modifies the query itself, so the ignored return value still adds the
        // permission filter.
        if (Preferences(this).getInt("employeeType") == 2) query.equalTo(
            "permissionType",
            2
        )

        baseTypes = query.findAll().sort("name")
        types = baseTypes

        // Attaching the adapter here is what allows the search watcher to proceed past its early
        // return.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
    }

    fun backIconOnClick(view: View) {
        // Finishing without setResult leaves the caller with the default canceled result and no
        // id.
        finish()
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.search_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Positions come from getItemCount, which reads the same types set, so the !! assumes
            // the set has not shrunk since the last notify.
            val type = types.get(position)!!
            holder.type = type
            holder.nameTextView.text = type.name
        }

        override fun getItemCount(): Int {
            return types.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val nameTextView: TextView
            val descriptionTextView: TextView
            lateinit var type: CostType

            init {
                nameTextView = view.findViewById(R.id.name)
                descriptionTextView = view.findViewById(R.id.description)
                view.setOnClickListener(this)
                // Only the name is shown, because the shared search_item layout's description line
                // is hidden.
                descriptionTextView.visibility = View.GONE
            }

            override fun onClick(view: View) {
                var intent = Intent()
                // The caller reads the chosen type's id from the "id" extra.
                intent.putExtra("id", type.id)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

    }
}
