/*
 * Searches customers on the server as the staff member types and lists the matches; tapping one
 * saves it to Realm and opens its detail screen. Each text change hides the error text and list,
 * then calls search. search skips queries under 3 characters unless userID is set, and otherwise
 * sends a GET to "users/details/". handleResponse stores the "users" array in usersData and either
 * shows the not-found message or attaches a fresh RecyclerViewAdapter over it. The floating button
 * opens AddCustomerActivity, and a RESULT_OK from it goes straight to the new customer's detail
 * screen.
 */
package mobile.saku.laundry.activities.staff.customers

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
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.koushikdutta.ion.Response
import io.realm.Realm
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.User

class SearchCustomerActivity : BaseActivity() {
    
    /**
     * The adapter reads this on every bind and count, so it must be non-null before
     * setSuccessLayout attaches an adapter. Each successful response replaces it as a whole.
     */
    var usersData: JsonArray? = null
    var hasResult = false
    /**
     * When non-zero, search looks the customer up by id with type "id" and skips the 3-character
     * minimum.
     */
    var userID = 0
    
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_customer)
        
        // What to do when text changes
        (findViewById<View>(R.id.nameEditText) as EditText).addTextChangedListener(object : TextWatcher {
            // This runs on every edit. Hiding both views first means a query too short to search
            // leaves the screen blank rather than showing stale results.
            public override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Reset all to default
                findViewById<TextView>(R.id.errorTextView).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                
                // Do search
                search()
            }
            
            public override fun afterTextChanged(s: Editable) {}
            
            public override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
            ) {
            }
        })
    }
    
    fun backIconOnClick(view: View) {
        finish()
    }
    
    fun fabOnClick(view: View) {
        // onActivityResult does not check this request code, so any RESULT_OK result is treated as
        // coming from the add screen.
        startActivityForResult(Intent(this, AddCustomerActivity::class.java), 1)
    }
    
    fun search() {
        // Get Search Query
        val searchQuery = (findViewById<View>(R.id.nameEditText) as EditText).text.toString()
        
        // Minimal Length is 3
        if (searchQuery.length < 3 && userID == 0) {
            // Queries of 0 to 2 characters end here with no request sent. For example, "ab" leaves
            // a blank screen, while "abc" sends a request.
            return
        }
        
        // Search API
        val params = API.getJSONParams(this)
        if (userID != 0) {
            params.addProperty("type", "id")
            params.addProperty("key", userID)
        } else {
            // A name search sends only "key", with no "type" property.
            params.addProperty("key", searchQuery)
        }
        
        API.createGetRequest(this, "users/details/", params)!!.setCallback { e, result ->
            handleResponse(result)
            // hasResult is set only after handleResponse has updated the layout.
            hasResult = true
        }
    }
    
    fun handleResponse(result: Response<JsonObject>?) {
        // Handle null
        if (result == null) {
            // Make default layout
            setErrorLayout()
            return
        }
        // A missing response and a missing body both fall back to the same not-found layout as an
        // empty list.
        if (result.result == null) {
            // Make default layout
            setErrorLayout()
            return
        }
        
        // 403
        val result_code = result.headers.code()
        val data = result.result
        // A 403 is checked before any other status and only prompts for login, so the error text
        // and list stay hidden.
        if (result_code == 403) {
            API.promptForLogin(this)
            return
        }
        
        // Handle error (!= 200)
        if (result_code != 200) {
            // Make default layout
            setErrorLayout()
        } else {
            // Get data
            usersData = data.getAsJsonArray("users")
            
            // An empty "users" array shows the same message as a failed request. A missing "users"
            // key makes usersData null, and the !! throws.
            if (usersData!!.size() == 0) {
                // Make default layout
                setErrorLayout()
            } else {
                setSuccessLayout()
            }
        }
    }
    
    /**
     * The message puts the current search text into customer_selection_not_found_message, so it is
     * used for errors and empty results alike.
     */
    fun setErrorLayout() {
        findViewById<TextView>(R.id.errorTextView).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        
        // Set error message
        findViewById<TextView>(R.id.errorTextView).text = getString(
            R.string.customer_selection_not_found_message,
            (findViewById<View>(R.id.nameEditText) as EditText).text.toString()
        )
    }
    
    fun setSuccessLayout() {
        findViewById<TextView>(R.id.errorTextView).visibility = View.GONE
        
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        // A new adapter is built on each successful response instead of updating the old one, so
        // the list always reflects the latest usersData.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).isFocusable = false
    }
    
    // Handle response from Add Activity
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (resultCode == Activity.RESULT_OK) {
            val intent = Intent(this, CustomerDetailActivity::class.java)
            // data!! throws if the add screen returns RESULT_OK without an Intent; a missing
            // "userID" extra opens the detail screen with id 0.
            intent.putExtra("id", data!!.getIntExtra("userID", 0))
            startActivity(intent)
        }
    }
    
    /**
     * =================================================================================================================
     * Recycler View
     * =================================================================================================================
     */
    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        public override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): RecyclerViewAdapter.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_customer_item, parent, false))
        }
        
        public override fun onBindViewHolder(
                holder: RecyclerViewAdapter.ViewHolder,
                position: Int
        ) {
            // Get Data
            val userJson = usersData!!.get(position) as JsonObject
            
            // Set Data
            holder.userJson = userJson
            // The holder keeps the id and raw JSON so a tap can save and open this customer
            // without another request.
            holder.id = userJson.get("id").asInt
            // JSON nulls get placeholders: a null mobile number shows "-", a null balance counts
            // as 0.0 and a null address shows the empty-address text in parentheses. "id" and
            // "name" must be present and non-null.
            holder.mobileNumberTextView.text =
                if (userJson.get("mobile_number").isJsonNull) "-" else userJson.get("mobile_number").asString
            holder.nameTextView.text = userJson.get("name").asString
            holder.balanceTextView.text = "Rp. " + Utils.addThousandSeparator(
                if (userJson.get("balance").isJsonNull) 0.0 else userJson.get("balance").asDouble
            )
            
            if (userJson.get("address").isJsonNull) {
                holder.addressTextView.text =
                    "(" + getResourcesString(this@SearchCustomerActivity, R.string.customer_selection_empty_address_text) + ")"
            } else {
                holder.addressTextView.text = userJson.get("address").asString
            }
        }
        
        public override fun getItemCount(): Int {
            // usersData!! holds here because this adapter is only attached after handleResponse
            // has set usersData to a non-empty array.
            return usersData!!.size()
        }
        
        /**
         * Holders are reused across positions, and onBindViewHolder overwrites userJson and id on
         * each bind, so onClick acts on the row currently shown.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) ,
                View.OnClickListener {
            
            val nameTextView: TextView = itemView.findViewById(R.id.name)
            val mobileNumberTextView: TextView = itemView.findViewById(R.id.mobile_number)
            val addressTextView: TextView = itemView.findViewById(R.id.address)
            val balanceTextView: TextView = itemView.findViewById(R.id.balance)
            
            lateinit var userJson: JsonObject
            var id: Int = 0
            
            init {
                itemView.setOnClickListener(this)
            }
            
            public override fun onClick(view: View) {
                // Save to database
                val realm = Realm.getDefaultInstance()
                // The tapped row is written to Realm before the detail screen starts, so a local
                // User record with this id exists when it opens with only the id.
                realm.executeTransaction { User.fromJSON(realm, userJson) }
                
                // Change Activity
                val intent = Intent(this@SearchCustomerActivity, CustomerDetailActivity::class.java)
                intent.putExtra("id", id)
                startActivity(intent)
            }
        }
    }
}
