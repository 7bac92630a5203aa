/*
 * Serves as the customer's home screen: it may open a given order's details, then downloads
 * banners into Realm and shows the active ones in a swipeable pager with a dot indicator. Banner
 * data goes from the banners/index/ response through Banner.fromJSONArray into Realm, and setupUI
 * reads it back from Realm rather than from the response. The pickup button checks local orders in
 * Realm to decide whether a new order may be started, and back sends the app to the home screen.
 */
package mobile.saku.laundry.activities.menu

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.google.gson.JsonObject

import io.realm.Realm

import me.relex.circleindicator.CircleIndicator

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.customers.BaseActivity
import mobile.saku.laundry.activities.customers.CouponListActivity
import mobile.saku.laundry.activities.customers.ImageAdapter
import mobile.saku.laundry.activities.customers.orders.OrderDetailsActivity
import mobile.saku.laundry.activities.customers.orders.OrderIndexActivity
import mobile.saku.laundry.activities.customers.orders.OrderPreviewActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.HeightWrappingViewPager
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Banner
import mobile.saku.laundry.models.Order

class MainCustomerActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val settingsIcon = findViewById<ImageView>(R.id.settingsIcon)
        settingsIcon.visibility = View.VISIBLE
        val orderID = intent.getIntExtra("orderID", 0)
        // Unlike the courier menu, this branch does not return, so the banner sync below still
        // runs after the order screen is started.
        if (orderID != 0) {
            val i = Intent(this, OrderDetailsActivity::class.java)
            i.putExtra("id", orderID)
            Utils.startOrderActivity(this, i, orderID)
        }
        syncBannerData()
    }

    private fun syncBannerData() {
        val dialog = LoadingDialog(this)
        dialog.show()
        // The !! throws if createGetRequest returns null; setupUI runs only from onSuccess, so
        // after a failed request the banner layout keeps the visibility the layout file gives it.
        API.createGetRequest(this, "banners/index/", API.getJSONParams(this))!!.setCallback { e, result ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this@MainCustomerActivity, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val r = Realm.getDefaultInstance()
                    r.executeTransaction { Banner.fromJSONArray(r, response.getAsJsonArray("banners")) }
                    setupUI()
                }
            })
        }
    }

    fun setupUI() {
        val r = Realm.getDefaultInstance()
        // Only banners flagged active are shown; inactive ones stay stored but do not count, so
        // all-inactive data hides the layout.
        val results = r.where(Banner::class.java).equalTo("isActive", true).findAll()
        if (results.isEmpty()) {
            val bannerLayout = findViewById<RelativeLayout>(R.id.bannerLayout)
            bannerLayout.visibility = View.GONE
        } else {
            val bannerLayout = findViewById<RelativeLayout>(R.id.bannerLayout)
            bannerLayout.visibility = View.VISIBLE
            val bannerUrls = ArrayList<String>()
            // The !! throws if any active banner has no pictureUrl; the list keeps the query's
            // order, which fixes the page order.
            for (b in results) bannerUrls.add(b.pictureUrl!!)
            val adapter = ImageAdapter(this, bannerUrls)
            val vp = findViewById<HeightWrappingViewPager>(R.id.viewPager)
            vp.adapter = adapter
            val indicator = findViewById<CircleIndicator>(R.id.circleIndicator)
            // The pager is looked up again by id; it is the same view already held in vp.
            indicator.setViewPager(findViewById<HeightWrappingViewPager>(R.id.viewPager))
        }
    }

    fun buttonOrderOnClick(view: View) {
        startActivity(Intent(this, OrderIndexActivity::class.java))
    }

    fun buttonCouponOnClick(view: View) {
        startActivity(Intent(this, CouponListActivity::class.java))
    }

    // A new pickup is only allowed when no order is still in progress
    fun buttonPickUpOnClick(view: View) {
        // Status is stored as the enum ordinal, so this matches any order whose status is not
        // COMPLETED, CANCELED or COMPLAINT; reordering Order.Status would change which stored
        // values these ordinals match.
        val activeOrder = Realm.getDefaultInstance().where(Order::class.java).not().`in`("status", arrayOf(Order.Status.COMPLETED.ordinal, Order.Status.CANCELED.ordinal, Order.Status.COMPLAINT.ordinal)).findFirst()
        // With such an order, the user gets the toast and that order's details instead of the
        // preview; findFirst picks one if several are still open.
        if (activeOrder != null) {
            val i = Intent(this, OrderDetailsActivity::class.java)
            i.putExtra("id", activeOrder.id)
            Toast.makeText(this, "Selesaikan terlebih dahulu Order Anda agar bisa melanjutkan order yang lain", Toast.LENGTH_LONG).show()
            startActivity(i)
        } else startActivity(Intent(this, OrderPreviewActivity::class.java))
    }

    // Back sends the user to the home screen instead of closing this activity
    override fun onBackPressed(){
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        // super.onBackPressed is not called, so this activity is not finished and stays behind the
        // home screen.
        startActivity(homeIntent)
    }
}
