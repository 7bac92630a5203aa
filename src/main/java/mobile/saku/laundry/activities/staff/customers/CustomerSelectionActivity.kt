package mobile.saku.laundry.activities.staff.customers

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.koushikdutta.ion.Response

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.User

/**
 * Lets staff pick a customer by typed mobile number, by scanned QR code or by registering a new
 * one, and returns the pick to the caller as "userID" and "userName" with RESULT_OK.
 */
class CustomerSelectionActivity : BaseActivity() {
    val SCAN = 123
    var usersData: JsonArray? = null
    var userID: Int = 0
    var hasResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_selection)

        val editText = findViewById<EditText>(R.id.nameEditText) // Initialize the name EditText field

        editText.addTextChangedListener(object : TextWatcher { // Initialize the TextWatcher listener to the text field
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // not used
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // hide the previous results
                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                recyclerView.visibility = View.GONE

                // we do these every text change
                val errorTextView = findViewById<TextView>(R.id.errorTextView)
                errorTextView.visibility = View.GONE

                // call the search function everytime the text field's content changes
                search()
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Handle back icon click button
     *
     * @param view
     */
    fun backIconOnClick(@Suppress("UNUSED_PARAMETER")view: View) {
        this.finish()
    }

    /**
     * Do the AJAX search
     */
    fun search() {
        val editText = findViewById<EditText>(R.id.nameEditText)
        val mobileNumber = editText.text.toString()
        // Fewer than 3 typed characters only blocks the search while userID is 0. Once userID is
        // set, the field text is ignored and the lookup goes by ID.
        if (mobileNumber.length < 3) {
            // do not allow search if the input is less than 3 characters and no user ID is set
            if (userID == 0) // check if no userID set
                return
        }

        // Call the API query with the typed input or the user ID
        val json = API.getJSONParams(this)
        // With a userID, the request sends type "id" with the numeric key. Otherwise it sends only
        // the typed text as key, with no type property.
        if (userID != 0) {
            json.addProperty("type", "id")
            json.addProperty("key", userID)
        } else {
            json.addProperty("key", mobileNumber)
        }

        val request = API.createGetRequest(this, "users/details/", json)

        // Each keystroke of 3 or more characters starts its own request, and each callback redraws
        // the list. When replies arrive out of order, the last one to arrive wins, not the last
        // one typed.
        request!!.setCallback { e, result ->
            handleResponse(result)
            // This is set after the response has been drawn, whether or not the search succeeded.
            hasResult = true
        }
    }

    /**
     * Handle the server's response
     *
     * @param result
     */
    fun handleResponse(result: Response<JsonObject>?) {
        // no response received
        if (result == null) {
            setErrorLayout()
            return
        }

        // no result body
        if (result.result == null) {
            setErrorLayout()
            return
        }

        // continue processing
        val statusCode = result.headers.code()
        val data = result.result

        if (statusCode == 403) { // session expired
            API.promptForLogin(this)
            return
        }

        if (statusCode != 200) { // an error occurred
            setErrorLayout()
            return
        }

        // usersData is replaced only on a 200 reply that has a body. The adapter reads it
        // directly, so the list must not be shown before this assignment.
        usersData = data.getAsJsonArray("users")
        // An empty users array is shown as "not found", the same as a failed request.
        if (usersData!!.size() == 0) {
            setErrorLayout()
            return
        }

        setSuccessLayout()
    }

    /**
     * Set the activity layout when error is encountered
     */
    fun setErrorLayout() {
        val textView = findViewById<TextView>(R.id.errorTextView)
        textView.visibility = View.VISIBLE

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.visibility = View.GONE

        val errorTextView = findViewById<TextView>(R.id.errorTextView)
        val editText = findViewById<EditText>(R.id.nameEditText)
        // The not-found message repeats the current field text, so it reflects what is typed when
        // the reply arrives.
        errorTextView.text = getString(R.string.customer_selection_not_found_message, editText.text.toString())
    }

    /**
     * Set the activity layout when results are found
     */
    fun setSuccessLayout() {
        val textView = findViewById<TextView>(R.id.errorTextView)
        textView.visibility = View.GONE

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.visibility = View.VISIBLE

        // A new adapter is built on every successful search so the list redraws from the latest
        // usersData.
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isFocusable = false
    }

    /**
     * Goto customer registration activity
     *
     * @param view
     */
    fun registerCustomerOnClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val newIntent = Intent(this, AddCustomerActivity::class.java)
        // Any request code other than SCAN is treated as registration in onActivityResult.
        startActivityForResult(newIntent, 1) // request code number unused
    }

    /**
     * Scan QR code button click
     *
     * @param view
     */
    fun scanOnClick(@Suppress("UNUSED_PARAMETER") view: View) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { // camera permission is already granted
            startScanner()
        } else {
            // The grant result is handled in onRequestPermissionsResult, which starts the scanner
            // when the first result is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    /**
     * Start scanner activity
     */
    fun startScanner() {
        val intent = Intent(this, QrCodeScannerActivity::class.java)
        startActivityForResult(intent, SCAN)
    }

    /**
     * Handle permission result
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Refusal does nothing. grantResults can be empty when the request is interrupted, so
        // length is checked first.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission granted
            startScanner()
        }
    }

    /**
     * Handle activity result:
     * - catch child's finish
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            // After a scan, the customer's id is read from the QR value ("SAKU" + 3 digits +
            // 5-digit id + 3 digits, see Utils.getQrCodeValue) and searched by id.
            if (requestCode == SCAN) { // the result is from the scanner activity
                userID = data!!.getStringExtra("value")!!.substring(7, 12).toInt()
                search()
            } else {
                // the result is from the registration activity, so prepare our data then dismiss
                val dataIntent = Intent()
                // The registration result must carry data. A null Intent with RESULT_OK throws
                // here. A missing userID passes 0 on.
                dataIntent.putExtra("userID", data!!.getIntExtra("userID", 0))
                dataIntent.putExtra("userName", data.getStringExtra("userName"))

                setResult(RESULT_OK, dataIntent)
                finish() // close the activity and pass the new customer back
            }
        }
    }

    /**
     * Adapter for the items view list
     */
    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        /**
         * Create a new view holder for the adapter
         *
         * @param parent
         * @param viewType
         * @return
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.customer_item, parent, false)

            return ViewHolder(view)
        }

        /**
         * Bind data to view holder
         *
         * @param holder
         * @param position
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // usersData holds one JSON object per customer, with id, name, mobile_number and
            // address read below. A missing id or name field throws.
            val data = usersData!![position] as JsonObject

            holder.userData = data

            holder.id = data.get("id").asInt

            // A JSON null mobile number shows as "-", and that dash is also what onClick returns
            // as mobileNumber.
            val mobileNumber =
                if (data.get("mobile_number").isJsonNull)
                    "-"
                else
                    data.get("mobile_number").asString

            holder.nameTextView.text = data.get("name").asString
            holder.mobileNumberTextView.text = mobileNumber

            // Set the address (placeholder text if empty)
            if (data.get("address").isJsonNull) {
                holder.addressTextView.text = "(" + getResourcesString(this@CustomerSelectionActivity, R.string.customer_selection_empty_address_text) + ")"
            } else {
                holder.addressTextView.text = data.get("address").asString
            }
        }

        /**
         * Number of users found
         *
         * @return
         */
        override fun getItemCount(): Int {
            return usersData!!.size()
        }

        /**
         * View holder to handle all the view instances
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val nameTextView: TextView
            val mobileNumberTextView: TextView
            val addressTextView: TextView

            var id: Int = 0
            lateinit var userData: JsonObject

            init {
                nameTextView = itemView.findViewById(R.id.name)
                mobileNumberTextView = itemView.findViewById(R.id.mobile_number)
                addressTextView = itemView.findViewById(R.id.address)

                itemView.setOnClickListener(this) // set click event
            }

            /**
             * Return the selected customer to the calling activity
             */
            override fun onClick(view: View) {
                // Get realm instance and save the user data
                val realm = Realm.getDefaultInstance()
                // Before returning, the chosen customer's JSON is written into Realm, so callers
                // can look the user up locally by the returned ID.
                realm.executeTransaction { User.fromJSON(realm, userData) }

                val data = Intent()
                // This returns mobileNumber too, which the registration path does not.
                data.putExtra("userID", id)
                data.putExtra("userName", nameTextView.text.toString())
                data.putExtra("mobileNumber", mobileNumberTextView.text.toString())
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }
}
