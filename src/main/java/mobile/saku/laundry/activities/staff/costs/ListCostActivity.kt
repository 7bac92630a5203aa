/*
 * Shows a list of Cost records from the default Realm, narrowed by filters returned from
 * FilterCostActivity and by a search key, and refreshes those records from the server. setupUI
 * rebuilds the Realm query from the filter fields and the search text each time, stores the
 * results in costs and attaches a new adapter that reads from them. syncCosts fetches the "costs"
 * endpoint, writes the returned array into Realm in one transaction, then calls setupUI again, so
 * the list always shows stored data rather than the response itself. Filter state lives in the
 * four filter fields, which go to the filter screen as intent extras and come back in
 * onActivityResult.
 */
package mobile.saku.laundry.activities.staff.costs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.SakuSwipeRefreshLayout
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Cost
import mobile.saku.laundry.models.DateUtils

class ListCostActivity : BaseActivity() {
    /**
     * Set to this at the end of onCreate; setupUI and syncCosts use it as the context for the
     * layout manager and the loading dialog, so they rely on onCreate having finished.
     */
    lateinit var activity: Activity
    lateinit var costs: RealmResults<Cost>
    /**
     * 0 means no type filter; any other value must equal Cost.type exactly.
     */
    var typeFilter = 0
    /**
     * null means no dataType filter; an empty string from the filter screen is turned into null in
     * onActivityResult.
     */
    var costTypeFilter: String? = null
    /**
     * Start and end are epoch milliseconds held as Double; the date range applies only when both
     * are non-zero, so start 1000.0 with end 0.0 adds no between clause.
     */
    var startDateFilter: Double = 0.0
    var endDateFilter: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_cost)

        val keyEditText = findViewById<EditText>(R.id.keyEditText)
        // Every edit rebuilds the whole query and adapter, so the Realm search re-runs for each
        // typed character.
        keyEditText.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(params: Editable) {
                setupUI()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
        })

        val swipeRefreshLayout = findViewById<SakuSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            syncCosts()
        }

        activity = this
    }

    override fun onStart() {
        super.onStart()
        // setupUI must run before syncCosts, because syncCosts reads costs.size and costs is
        // lateinit until setupUI assigns it.
        setupUI()
        syncCosts()
    }

    fun filterIconOnClick(view: View) {
        val intent = Intent(this, FilterCostActivity::class.java)
        intent.putExtra("type", typeFilter)
        intent.putExtra("costType", costTypeFilter)
        intent.putExtra("startDate", startDateFilter)
        intent.putExtra("endDate", endDateFilter)
        // Request code 1 is sent, but onActivityResult does not check requestCode, so any
        // RESULT_OK result is read as filter data.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            // A RESULT_OK result must carry an intent; a missing extra falls back to 0 or null and
            // so clears that filter.
            typeFilter = data!!.getIntExtra("type", 0)
            costTypeFilter = data.getStringExtra("costType")?.ifEmpty { null }
            // Dates arrive as Long extras but are kept as Double to match the fields, and setupUI
            // turns them back into Long for Date.
            startDateFilter = data.getLongExtra("startDate", 0).toDouble()
            endDateFilter = data.getLongExtra("endDate", 0).toDouble()

            setupUI()
        }
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun addOnClick(view: View) {
        val intent = Intent(this, InputCostActivity::class.java)
        startActivity(intent)
    }

    fun setupUI() {
        var query = Realm.getDefaultInstance().where(Cost::class.java)
        var isFilterActive = false
        // Employees of type 2 are kept from costs whose dataTypeForManager is true; this clause
        // does not set isFilterActive, so it never shows the filter indicator.
        if (Preferences(this).getInt("employeeType") == 2) {
            query = query.notEqualTo("dataTypeForManager", true)
        }
        if (typeFilter != 0) {
            query = query.equalTo("type", typeFilter)
            isFilterActive = true
        }
        costTypeFilter?.let {
            query = query.equalTo("dataType", it)
            isFilterActive = true
        }
        if (startDateFilter != 0.0 && endDateFilter != 0.0) {
            val startDate = Date(startDateFilter.toLong())
            val endDate = Date(endDateFilter.toLong())
            query = query.between("createdDate", startDate, endDate)
            isFilterActive = true
        }

        val keyEditText = findViewById<EditText>(R.id.keyEditText)
        val key = keyEditText.text.toString()
        if (key.length > 2)
            // The group binds only these two contains() clauses into the chain, so the other
            // filters still apply; keys of one or two characters are ignored and show the
            // unfiltered list.
            query = query.beginGroup().contains("code", key, Case.INSENSITIVE).or().contains("notes", key, Case.INSENSITIVE).endGroup()

        // Sorted by id, highest first; costs is replaced on every call and a fresh adapter is
        // attached to read it.
        costs = query.sort("id", Sort.DESCENDING).findAll()
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val filterIndicatorIcon = findViewById<ImageView>(R.id.filterIndicatorIcon)
        if (isFilterActive)
            filterIndicatorIcon.visibility = View.VISIBLE
        else
            filterIndicatorIcon.visibility = View.GONE
    }

    fun syncCosts() {
        // The loading dialog appears only when the list is empty; otherwise the swipe spinner is
        // the only progress sign. The same flag decides dismissal in the callback, so show and
        // dismiss stay paired.
        val shouldShowLoadingDialog = costs.size == 0
        val loadingDialog = LoadingDialog(activity)
        if (shouldShowLoadingDialog) loadingDialog.show()

        val request = API.createGetRequest(this, "costs", API.getJSONParams(this))
        request!!.setCallback { _, response ->
            if (shouldShowLoadingDialog) Utils.dismissDialog(loadingDialog)

            val swipeRefreshLayout = findViewById<SakuSwipeRefreshLayout>(R.id.swipeRefreshLayout)
            // Stops the spinner on every response, success or not, including syncs started from
            // onStart.
            swipeRefreshLayout.isRefreshing = false

            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // fromJSONArray writes to Realm, so it runs inside a transaction; setupUI
                    // afterwards re-queries to pick up the new rows.
                    realm.executeTransaction {
                        Cost.fromJSONArray(realm, response.getAsJsonArray("costs"))
                    }
                    setupUI()
                }
            })
        }
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        /**
         * Index 0 holds the process label and index 1 the cancel label; onBindViewHolder subtracts
         * one from status, so status 1 shows process and 2 shows cancel.
         */
        val statusDisplays = arrayOf(getResourcesString(this@ListCostActivity, R.string.process), getResourcesString(this@ListCostActivity, R.string.cancel))

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cost_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cost = costs[position]!!
            holder.cost = cost

            holder.inputDateTextView.text = DateUtils.getSimpleDate(cost.createdDate!!)
            holder.codeTextView.text = cost.code
            holder.amountTextView.text = "Rp. " + Utils.addThousandSeparator(cost.amount)
            holder.statusTextView.text = statusDisplays[cost.status - 1]

            // Income rows (type PEMASUKAN) show a fixed income label in place of their dataType.
            if (cost.type == Cost.Type.PEMASUKAN.ordinal)
                holder.nameTextView.text = getResourcesString(this@ListCostActivity, R.string.cost_page_income)
            else
                holder.nameTextView.text = cost.dataType
        }

        override fun getItemCount(): Int {
            return costs.size
        }

        inner class ViewHolder : RecyclerView.ViewHolder, View.OnClickListener {
            /**
             * Reassigned in every onBindViewHolder, so onClick opens the cost last bound to this
             * recycled holder.
             */
            var cost: Cost? = null

            var inputDateTextView : TextView
            var amountTextView : TextView
            var codeTextView : TextView
            var nameTextView : TextView
            var statusTextView : TextView

            constructor(view: View) : super(view) {
                inputDateTextView = view.findViewById(R.id.inputDate)
                amountTextView = view.findViewById(R.id.amount)
                codeTextView = view.findViewById(R.id.code)
                nameTextView = view.findViewById(R.id.name)
                statusTextView = view.findViewById(R.id.status)
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val intent = Intent(this@ListCostActivity, CostDetailsActivity::class.java)
                intent.putExtra("id", cost!!.id)
                startActivity(intent)
            }
        }
    }

}
