/*
 * Shows workshop transactions stored in the local Realm database as a searchable, filterable list
 * and keeps them in step with the server. setupUI builds a Realm query from the shared filter
 * fields and the search box, stores the results in transactions and tells the adapter to redraw.
 * syncData fetches from the server, writes the response into Realm and then calls setupUI again.
 * onStart runs setupUI before syncData, and that order is required because syncData reads
 * transactions, a lateinit field that setupUI assigns. The filter screen sends new dates and a
 * workshop back through onActivityResult, and tapping a row opens that transaction's details.
 */
package mobile.saku.laundry.activities.workshops

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.SakuSwipeRefreshLayout
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.WorkshopTransaction

class WorkshopTransactionListActivity : AppCompatActivity() {
    /**
     * Filter bounds, turned into Date values as epoch milliseconds. 0.0 means unset, and the date
     * filter applies only when both bounds are non-zero.
     */
    var startDateFilter: Double = 0.0
    var endDateFilter: Double = 0.0
    var workshopID = 0
    /**
     * Passed to and read back from the filter screen, but not used by either the local or the
     * server query.
     */
    var origin = 0
    lateinit var transactions: RealmResults<WorkshopTransaction>
    lateinit var activity: Activity
    var isWorkshop: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_workshop)
        val pref = Preferences(this)
        // True for a workshop account or for a hybrid employee acting as a workshop. It picks the
        // server endpoint and whether rows show the source store or the destination workshop.
        this.isWorkshop = pref.getBoolean("isWorkshop") || pref.getBoolean("employeeStoreHybridToWorkshop")

        if (pref.getBoolean("employeeStoreHybridToWorkshop")) {
            val addButton = findViewById<Button>(R.id.btnAdd)
            addButton.visibility = View.GONE
        }

        val keyEditText = findViewById<EditText>(R.id.keyEditText)
        keyEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Re-runs only the local query on every edit; the search text never triggers a server
            // call.
            override fun afterTextChanged(s: Editable) {
                setupUI()
            }
        })

        val refreshLayout = findViewById<SakuSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        refreshLayout.setOnRefreshListener {
            // The spinner is cleared in syncData's callback, whether the request succeeds or
            // fails.
            refreshLayout.isRefreshing = true
            syncData()
        }

        activity = this
        // The adapter reads the activity's transactions field directly, so it has nothing to show
        // until setupUI assigns it.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
    }

    override fun onStart() {
        super.onStart()
        setupUI()
        syncData()
    }

    fun filterIconOnClick(view: View) {
        val intent = Intent(this, FilterWorkshopActivity::class.java)
        intent.putExtra("startDate", startDateFilter)
        intent.putExtra("endDate", endDateFilter)
        intent.putExtra("workshopID", workshopID)
        intent.putExtra("origin", origin)
        intent.putExtra("forWorkshop", this.intent.getBooleanExtra("forWorkshop", false))
        // onActivityResult does not check the request code, so any result with RESULT_OK is taken
        // as a filter result.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            // data is assumed non-null on RESULT_OK. A missing extra reads as 0, which clears that
            // filter, and the workshop comes back under the key "workshop" rather than
            // "workshopID". On this path the list is re-queried with the new filters only when
            // syncData's request succeeds.
            startDateFilter = data!!.getLongExtra("startDate", 0).toDouble()
            endDateFilter = data.getLongExtra("endDate", 0).toDouble()
            workshopID = data.getIntExtra("workshop", 0)
            origin = data.getIntExtra("origin", 0)
            syncData()
        }
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun addOnClick(view: View) {
        startActivity(Intent(this, CreateWorkshopTransactionActivity::class.java))
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        /**
         * Indexed by status - 1, so status 1 shows "NEW" and status 5 shows "COMPLETED". A status
         * outside 1..6 would fall outside the array.
         */
        val statusDisplays = arrayOf("NEW", "PICKUP", "RECEIVED", "DELIVERY", "COMPLETED", "CANCELED")

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.workshop_item, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each position is assumed to hold a transaction with a non-null created date.
            val item = transactions[position]!!
            holder.transaction = item
            holder.createdTextView.text = DateUtils.getSimpleDate(item.created!!)
            holder.codeTextView.text = item.code
            holder.statusTextView.text = statusDisplays[item.status - 1]

            if (isWorkshop) {
                holder.detailsTextView.text = "From: ${item.storeName}"
            } else {
                holder.detailsTextView.text = "To: ${item.workshopName}"
            }

            holder.itemsTextView.text = "Nota: ${item.items.size}"

            // Green for completed, red for canceled and orange for any other status. The color is
            // set on every bind because holders are reused and would otherwise keep an earlier
            // row's color.
            if (item.status == WorkshopTransaction.Status.COMPLETED.ordinal) {
                holder.statusTextView.setTextColor(ContextCompat.getColor(activity, R.color.green_200))
            } else if (item.status == WorkshopTransaction.Status.CANCELED.ordinal) {
                holder.statusTextView.setTextColor(ContextCompat.getColor(activity, R.color.red))
            } else {
                holder.statusTextView.setTextColor(ContextCompat.getColor(activity, R.color.orange))
            }
        }

        override fun getItemCount(): Int {
            return transactions.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var createdTextView: TextView
            var detailsTextView: TextView
            var codeTextView: TextView
            var statusTextView: TextView
            var itemsTextView: TextView
            /**
             * Set on each bind, so a click opens whichever transaction the recycled row currently
             * shows.
             */
            var transaction: WorkshopTransaction? = null

            init {
                createdTextView = view.findViewById(R.id.created)
                detailsTextView = view.findViewById(R.id.details)
                codeTextView = view.findViewById(R.id.code)
                statusTextView = view.findViewById(R.id.status)
                itemsTextView = view.findViewById(R.id.items)
                view.setOnClickListener(this)
            }

            override fun onClick(view: View?) {
                val intent = Intent(this@WorkshopTransactionListActivity, WorkshopTransactionDetailsActivity::class.java)
                intent.putExtra("id", transaction!!.id)
                startActivity(intent)
            }
        }
    }

    fun setupUI() {
        val realm = Realm.getDefaultInstance()
        // Only the date and workshop filters turn on the filter indicator; the search text does
        // not.
        var filtered = false
        var query = realm.where(WorkshopTransaction::class.java)

        if (startDateFilter != 0.0 && endDateFilter != 0.0) {
            query = query.between("created", Date(startDateFilter.toLong()), Date(endDateFilter.toLong()))
            filtered = true
        }

        if (workshopID != 0) {
            // A transaction keeps its workshop as settingId and no direction, so origin has no
            // effect on the query.
            query = query.equalTo("settingId", workshopID)
            filtered = true
        }

        val editText = findViewById<EditText>(R.id.keyEditText)
        val key = editText.text.toString()
        // Search starts at three characters. For example, "ab" lists everything, while "abc" keeps
        // codes that contain abc in any letter case.
        if (key.length > 2) {
            query = query.contains("code", key, Case.INSENSITIVE)
        }

        // Newest ids first. The adapter is told to redraw because it reads this field rather than
        // holding its own copy.
        transactions = query.sort("id", Sort.DESCENDING).findAll()
        findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()

        if (filtered) {
            findViewById<ImageView>(R.id.filterIndicatorIcon).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.filterIndicatorIcon).visibility = View.GONE
        }
    }

    fun syncData() {
        // Only block with a dialog when there is nothing cached to show yet
        val showLoading = transactions.isEmpty()
        val dialog = LoadingDialog(this.activity)
        if (showLoading) {
            dialog.show()
        }

        // Only the date range is sent to the server. The workshop and search filters are applied
        // locally by setupUI.
        val params = API.getJSONParams(this)

        if (startDateFilter != 0.0 && endDateFilter != 0.0) {
            params.addProperty("start_date", DateUtils.toISOString(DateUtils.fromLongTime(startDateFilter.toLong())))
            params.addProperty("end_date", DateUtils.toISOString(DateUtils.fromLongTime(endDateFilter.toLong())))
        }

        // Workshop users load from the workshop endpoint, and store users load the store's
        // workshop transactions.
        val url = if (isWorkshop) "workshops/" else "stores/workshop-transactions"
        val call = API.createGetRequest(this, url, params)!!
        call.setCallback { e, result ->
            if (showLoading) {
                Utils.dismissDialog(dialog)
            }

            findViewById<SakuSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

            API.handleIonResponse(this@WorkshopTransactionListActivity, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()

                    // The server's transactions array is written inside one Realm transaction.
                    // setupUI then re-queries so the list and the filter indicator reflect the
                    // stored data.
                    realm.executeTransaction {
                        WorkshopTransaction.fromJSONArray(realm, response.getAsJsonArray("transactions"))
                    }

                    setupUI()
                }
            })
        }
    }
}
