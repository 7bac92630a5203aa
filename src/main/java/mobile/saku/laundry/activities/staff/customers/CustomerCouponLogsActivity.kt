/*
 * Lists a customer's remaining coupons at the store saved in preferences and shows how many coupon
 * entries there are. onCreate looks up the customer from the "id" extra and sets an adapter. Each
 * onResume calls getCouponsData, which passes a successful response to setupUI. setupUI rebuilds
 * the coupon strings, updates the count and installs a new adapter and layout manager. Each row
 * shows one string built ahead of time.
 */
package mobile.saku.laundry.activities.staff.customers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.User

class CustomerCouponLogsActivity : BaseActivity() {

    lateinit var user: User
    /**
     * Holds ready-to-show lines rather than coupon objects. It is empty until the first response
     * arrives.
     */
    var coupons: MutableList<String> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_coupons_logs)

        // A missing extra becomes id 0. If User.get returns null, the !! throws.
        user = User.get(intent.getIntExtra("id", 0))!!
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
    }

    override fun onResume() {
        super.onResume()
        // Fetches again every time the screen returns to the foreground.
        getCouponsData()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun getCouponsData() {
        val dialog = LoadingDialog(this)
        dialog.show()
        val params = API.getJSONParams(this)
        params.addProperty("id", user.id)
        // The coupons are limited to the store id saved under employeeStoreID.
        params.addProperty("store_id", Preferences(this).getInt("employeeStoreID"))
        val future = API.createGetRequest(this, "users/coupons/", params)
        // The dialog is dismissed before the response is handled, so it closes whatever the
        // outcome. Only onSuccess is overridden.
        future!!.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    setupUI(response)
                }
            })
        }
    }

    fun setupUI(response: JsonObject) {
        // A fresh list replaces the old one, so repeated resumes don't append duplicates.
        coupons = mutableListOf()
        for (couponJSON in response.getAsJsonArray("coupons")) {
            val coupon = couponJSON.asJsonObject
            // Example: remaining 3 and service_name "Wash" give "3x Wash". Both fields are read
            // without null checks.
            coupons.add("${coupon["remaining"].asInt}x ${coupon["service_name"].asString}")
        }
        // Counts coupon entries, not remaining uses. Two coupons with 3 and 2 remaining show "2".
        findViewById<TextView>(R.id.couponTextView).text = coupons.size.toString()
        // A new adapter makes the list redraw from the rebuilt coupons without calling
        // notifyDataSetChanged.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
    }

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val nameTextView: TextView = view.findViewById(R.id.name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.single_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The position indexes coupons directly, and the string is shown as it is.
            val item = coupons[position]
            holder.nameTextView.text = item
        }

        override fun getItemCount(): Int {
            return coupons.size
        }
    }
}
