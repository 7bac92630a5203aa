/*
 * Lists the coupons stored in Realm and refreshes them from the server. onCreate draws the cached
 * coupons at once through setupUI. syncCoupons then fetches the list, writes it into Realm in a
 * transaction and calls setupUI again, so the list is rebuilt from the updated store. The adapter
 * reads the coupons field directly, so setupUI must run before the RecyclerView asks for items.
 */
package mobile.saku.laundry.activities.customers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_coupon_list.*

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Coupon
import mobile.saku.laundry.models.DateUtils

class CouponListActivity : AppCompatActivity() {

    /**
     * Only setupUI sets this field; reading it before then throws because it is lateinit.
     */
    lateinit var coupons : RealmResults<Coupon>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_list)

        // Showing the cached coupons first keeps the list filled while the request runs.
        setupUI()
        syncCoupons()

    }

    fun syncCoupons() {

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val params = API.getJSONParams(this)
        val request = API.createGetRequest(this, "coupons", params)

        // The loading dialog closes before the response is handled, whether the request succeeded
        // or not.
        request!!.setCallback { _, response ->

            Utils.dismissDialog(loadingDialog)

            val handler = object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {

                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        Coupon.fromJSONArray(realm, response.getAsJsonArray("coupons"))
                    }

                    // A new adapter over a fresh query replaces the old one, so the rows reflect
                    // the synced data.
                    setupUI()

                }
            }

            API.handleIonResponse(this, response, handler)

        }

    }

    fun setupUI() {

        val realm = Realm.getDefaultInstance()
        coupons = realm.where(Coupon::class.java).findAll()

        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
    }


    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.coupon_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = coupons.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val data = coupons[position]

            // Both the coupon and its created date are asserted non-null; a coupon without a date
            // makes binding throw.
            holder.createdTextView.text = DateUtils.getSimpleDate(data!!.created!!)
            holder.serviceTextView.text = data.serviceName

            // Example: quantity 10 and used 3 give 7, shown as "Tersisa 7 dari total 10".
            val remainder = data.quantity - data.used

            holder.detailsTextView.text = "Tersisa " + remainder+ " dari total " + data.quantity

        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var createdTextView: TextView = view.findViewById(R.id.created)
            var serviceTextView: TextView = view.findViewById(R.id.service)
            var detailsTextView: TextView = view.findViewById(R.id.details)
        }
    }

}
