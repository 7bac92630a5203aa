package mobile.saku.laundry.activities.staff.customers

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.User

/**
 * Screen showing one customer's contact details, deposit, cashback and coupon count, with actions
 * to edit, view logs or mark the customer as the store default.
 */
class CustomerDetailActivity : BaseActivity() {
    lateinit var user: User
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_detail)

        // The id extra defaults to 0 when absent, and the non-null assertion makes the screen
        // crash if User.get finds no matching user.
        user = User.get(intent.getIntExtra("id", 0))!!
        val nameTextView = findViewById<TextView>(R.id.nameTextView)
        nameTextView.text = user.name
        val addressTextView = findViewById<TextView>(R.id.addressTextView)
        addressTextView.text = user.address
        val mobileNumberTextView = findViewById<TextView>(R.id.mobileNumberTextView)
        // Throws if the stored user has no mobile number, unlike name and address, which are
        // assigned as they are.
        mobileNumberTextView.text = user.mobileNumber!!
        setupButton()
    }

    /**
     * Balances and coupons are refetched on every resume, so values changed on the edit or log
     * screens show when the user comes back; each refetch shows a loading dialog.
     */
    override fun onResume() {
        super.onResume()
        getData()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * Only ever hides the button, never shows it again, so it stays visible unless the stored
     * default customer id equals this user's id.
     */
    fun setupButton() {
        val prefs = Preferences(this)
        val defaultCustomerId = prefs.getInt("defaultCustomerId")
        if (defaultCustomerId == user.id) {
            val setDefaultButton = findViewById<Button>(R.id.setDefaultButton)
            setDefaultButton.visibility = View.GONE
        }
    }

    /**
     * The request is sent only after the user confirms in the dialog; the negative button just
     * closes it.
     */
    fun setDefaultCustomerOnClick(view: View) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Yakin akan membuat sebagai default customer?")
        builder.setPositiveButton("Ya") { _, _ ->
            setDefaultCustomer()
        }
        builder.setNegativeButton("Tidak", null)
        builder.show()
    }

    /**
     * Posts this user's id as the store's default customer, then saves the response through
     * Session.
     */
    private fun setDefaultCustomer() {
        val context = this
        val dialog = LoadingDialog(this)
        dialog.show()
        val obj = API.getJSONParams(this)
        obj.addProperty("user", user.id)
        val request = API.createPostRequest(this, "stores/set-default-customer/", obj)!!
        // The dialog is dismissed before the response is checked, so it closes on failure too;
        // handleIonResponse decides whether onSuccess runs.
        request.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(context, result, object : API.responseHandler {
                override fun onSuccess(json: JsonObject) {
                    Session.saveDefaultCustomer(this@CustomerDetailActivity, json)
                    Toast.makeText(this@CustomerDetailActivity, "Berhasil membuat default customer", Toast.LENGTH_LONG).show()
                    // Re-reads the preference, so the button hides only if saving the response
                    // updated the stored default customer id.
                    setupButton()
                }
            })
        }
    }

    /**
     * Each navigation handler passes the user's id under the same "id" key this screen reads its
     * own user from.
     */
    fun editIconOnClick(view: View) {
        val intent = Intent(this, EditCustomerActivity::class.java)
        intent.putExtra("id", user.id)
        startActivity(intent)
    }

    fun depositLayoutOnClick(view: View) {
        val intent = Intent(this, CustomerBalanceLogsActivity::class.java)
        intent.putExtra("id", user.id)
        startActivity(intent)
    }

    fun cashbackLayoutOnClick(view: View) {
        val intent = Intent(this, CustomerCachbackLogsActivity::class.java)
        intent.putExtra("id", user.id)
        startActivity(intent)
    }

    fun couponLayoutOnClick(view: View) {
        val intent = Intent(this, CustomerCouponLogsActivity::class.java)
        intent.putExtra("id", user.id)
        startActivity(intent)
    }

    /**
     * Sends the user id and the employee's store id, then fills the three summary fields from one
     * response.
     */
    fun getData() {
        val context = this
        val dialog = LoadingDialog(context)
        dialog.show()

        val obj = API.getJSONParams(context)
        obj.addProperty("id", user.id)
        val prefs = Preferences(context)
        obj.addProperty("store_id", prefs.getInt("employeeStoreID"))
        val request = API.createGetRequest(context, "users/coupons/", obj)!!
        request.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(context, result, object : API.responseHandler {
                override fun onSuccess(json: JsonObject) {
                    val couponLayout = findViewById<RelativeLayout>(R.id.couponLayout)
                    // The coupon row is made visible only after a successful load.
                    couponLayout.visibility = View.VISIBLE
                    val coupons = json.getAsJsonArray("coupons")
                    val couponTextView = findViewById<TextView>(R.id.couponTextView)
                    // Shows how many entries the coupons array has, for example three coupons
                    // display as "3".
                    couponTextView.text = coupons.size().toString()

                    // Read as a double and formatted by Utils.addThousandSeparator before display;
                    // a missing "balance" key would throw here.
                    val balance = json.get("balance").asDouble
                    val depositTextView = findViewById<TextView>(R.id.depositTextView)
                    depositTextView.text = Utils.addThousandSeparator(balance).toString()

                    val cashbackBalance = json.get("cashback_balance").asDouble
                    val cashbackTextView = findViewById<TextView>(R.id.cashbackTextView)
                    cashbackTextView.text = Utils.addThousandSeparator(cashbackBalance).toString()
                }
            })
        }
    }
}
