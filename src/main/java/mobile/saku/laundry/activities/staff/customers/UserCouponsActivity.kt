/*
 * Shows staff one customer's deposit balance, cashback balance and remaining coupons, and lets
 * them make that customer the store's default or start a deposit top-up. Each onResume loads the
 * user by the "id" intent extra, fills the header, fetches the coupon data and hides the default
 * button if needed. Network calls show a LoadingDialog, close it in the Ion callback and pass the
 * response to API.handleIonResponse, whose onSuccess updates the screen. The coupons field is
 * rebuilt by setupUI, and the adapter reads it directly.
 */
package mobile.saku.laundry.activities.staff.customers

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_user_coupons.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.NumberTextWatcherForThousand
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.User

class UserCouponsActivity: BaseActivity() {

    lateinit var user: User
    /**
     * Display lines in the form "<remaining>x <service name>", one per row; replaced on each
     * successful fetch.
     */
    var coupons = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_coupons)
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so coming back from EditCustomerActivity reloads the user and
        // refetches coupons. The !! throws if User.get finds no user for the id, and a missing
        // extra falls back to id 0.
        user = User.get(intent.getIntExtra("id", 0))!!
        nameTextView.text = user.name
        addressTextView.text = user.address
        mobileNumberTextView.text = "(" + user.mobileNumber!! + ")"

        getCouponsData()
        setupButton()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * Hides the button when this user matches the stored defaultCustomerId; it never makes the
     * button visible again. It is called again after a successful set-default.
     */
    fun setupButton() {
        val defaultCustomerId = Preferences(this).getInt("defaultCustomerId")
        if (defaultCustomerId == user.id) {
            setDefaultButton.visibility = View.GONE
        }
    }

    /**
     * Asks for confirmation first; only "Ya" sends the request, and "Tidak" just closes the
     * dialog.
     */
    fun setDefaultCustomerOnClick(view: View) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage("Yakin akan membuat sebagai default customer?")
        dialogBuilder.setPositiveButton("Ya", { _, _ ->
            setDefaultCustomer()
        })
        dialogBuilder.setNegativeButton("Tidak", null)
        dialogBuilder.show()
    }

    private fun setDefaultCustomer() {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val params = API.getJSONParams(this)
        params.addProperty("user", user.id)

        val future = API.createPostRequest(this, "stores/set-default-customer/", params)

        // The dialog is dismissed before the response is handled, so it also closes when the
        // request fails.
        future!!.setCallback { _, response ->
            Utils.dismissDialog(loadingDialog)

            API.handleIonResponse(this@UserCouponsActivity, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // Stores the server's response as the default customer, then setupButton
                    // compares against the stored id again.
                    Session.saveDefaultCustomer(this@UserCouponsActivity, response)
                    Toast.makeText(this@UserCouponsActivity, "Berhasil membuat default customer", Toast.LENGTH_LONG).show()
                    setupButton()
                }
            })
        }
    }

    fun editIconOnClick(view: View) {
        val intent = Intent (this, EditCustomerActivity::class.java)
        intent.putExtra("id", user.id)
        startActivity(intent)
    }

    fun getCouponsData() {

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val params = API.getJSONParams(this)
        // Reads the id from the intent, not from user.id; both are the same because user was
        // loaded from that id. The coupons are scoped to the employee's store.
        params.addProperty("id", getIntent().getIntExtra("id", 0))
        params.addProperty("store_id", Preferences(this).getInt("employeeStoreID"))

        val future = API.createGetRequest(this, "users/coupons/", params)

        future!!.setCallback { _, response ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(this@UserCouponsActivity, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    setupUI(response)
                }
            })
        }
    }

    fun setupUI(response: JsonObject) {
        // Both "balance" and "cashback_balance" must be present in the response, because Gson's
        // get returns null for a missing key and .asDouble then throws.
        balanceTextView.text = this@UserCouponsActivity.getResourcesString(R.string.deposit) + " : " + Utils.addThousandSeparator(response.get("balance").asDouble)
        cashbackBalanceTextView.text = this@UserCouponsActivity.getResourcesString(R.string.cashback) + " : " + Utils.addThousandSeparator(response.get("cashback_balance").asDouble)
        coupons = mutableListOf<String>()

        for (couponJSON in response.getAsJsonArray("coupons")) {
            val coupon = couponJSON.asJsonObject
            // For example, {"remaining": 2, "service_name": "Cuci Kering"} becomes "2x Cuci
            // Kering".
            coupons.add(coupon.get("remaining").asInt.toString() + "x " + coupon.get("service_name").asString)
        }

        // A new adapter is attached after each fetch, so the list shows the rebuilt coupons
        // without any notify call.
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    fun addBalanceButtonOnClick(view: View) {
        // Leaves without showing the dialog when the subscription check fails.
        if (!Utils.subscriptionTypeIsComplete(this))
            return

        val builder = AlertDialog.Builder(this)
        val v = layoutInflater.inflate(R.layout.input_dialog, null)
        builder.setView(v)

        val inputEditText = v.findViewById<View>(R.id.input) as EditText
        inputEditText.inputType = InputType.TYPE_CLASS_NUMBER
        // Inserts thousand separators while typing; the submit handler has to remove them before
        // parsing.
        inputEditText.addTextChangedListener(NumberTextWatcherForThousand(inputEditText))

        builder.setTitle(this.getResourcesString(R.string.customer_detail_add_amount_text))

        builder.setPositiveButton(this.getResourcesString(R.string.submit), { dialog: DialogInterface, i: Int ->
            var amount = inputEditText.text.toString()
            // Strip the thousand separators before parsing
            amount = amount.replace(".","")

            // For example, "25.000" becomes "25000" and is sent as price 25000.0. An empty entry
            // only shows a toast, and the positive button still closes the dialog.
            if (amount.isEmpty()) {
                Toast.makeText(this, this.getResourcesString(R.string.customer_detail_amount_required_message), Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(this, BalancePaymentSelectionActivity::class.java)
                intent.putExtra("price", amount.toDouble())
                intent.putExtra("userId", user.id)
                intent.putExtra("userMobileNumber", user.mobileNumber)

                startActivity(intent)
            }
        })

        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * One row per coupons entry, inflated from single_item and filled into its name TextView.
     */
    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.single_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.nameTextView.text = coupons[position]
        }

        override fun getItemCount(): Int {
            return coupons.size
        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val nameTextView: TextView = view.findViewById(R.id.name)
        }
    }
}
