/*
 * Staff screen for selling partner promotions. onCreate loads the product list with a GET request,
 * and its response handler fills products and calls setupUI to build two tabs. Selecting a product
 * checks the mobile number, stores the product as selectedProduct and asks for confirmation.
 * Confirming posts the number and the promotion id. The print button fetches the last partner
 * promo transaction, and each request shows a LoadingDialog that its callback dismisses.
 */
package mobile.saku.laundry.activities.staff.partner_promos

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog

class PartnerPromoActivity : AppCompatActivity() {
    /**
     * Assigned only in setupUI, and addFragment is called only from there after that assignment.
     */
    lateinit var adapter: ViewPagerAdapter
    /**
     * Replaced as a whole by GetProductsResponseHandler on each successful load.
     */
    var products = mutableListOf<Product>()
    /**
     * Must be set before submitTransaction runs, because that method reads its id.
     */
    lateinit var selectedProduct: Product

    companion object {
        /**
         * Request code that onActivityResult checks before it resubmits the transaction.
         */
        const val SUBMIT = 1221
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_promo)
        // The tabs appear only after the response arrives, and until then adapter is still
        // uninitialized.
        getProducts()
    }

    /**
     * The unused View parameter matches the signature that layout onClick attributes require.
     */
    fun printLayoutOnClick (view: View) {
        val loadingDialog = LoadingDialog(this@PartnerPromoActivity)
        loadingDialog.show()

        val params = API.getJSONParams(this@PartnerPromoActivity)
        // The !! turns a null request builder into a NullPointerException instead of skipping the
        // call.
        API.createGetRequest(this@PartnerPromoActivity, "promotions/promo-partner-get-last", params)!!
                .setCallback(PrintLayoutCallback(this, loadingDialog))
    }

    fun productOnSelected (product: Product) {
        val mobileNumberEditText = findViewById(R.id.mobileNumberEditText) as EditText

        val mobileNumber = mobileNumberEditText.getText().toString()
        // Only an empty field is rejected, so any other text, even a single space, goes ahead.
        if (mobileNumber.length == 0) {
            Alert.dialog(this@PartnerPromoActivity, "Silahkan isi nomor HP terlebih dahulu")
            return
        }

        // Stored before the dialog is shown, so both the "Ya" button and a later onActivityResult
        // submit this product.
        selectedProduct = product

        val dialog = AlertDialog.Builder(this@PartnerPromoActivity)
        dialog.setMessage("Anda yakin akan membeli?")
        dialog.setPositiveButton("Ya",
                DialogInterface.OnClickListener { dialog, _ ->
                    submitTransaction()
                })
        // A null listener means "Batal" only closes the dialog, and selectedProduct stays set.
        dialog.setNegativeButton("Batal", null)

        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both conditions must hold; a cancelled result or any other request code is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == SUBMIT) {
            submitTransaction()
        }
    }

    fun backIconOnClick (view: View) {
        this.finish()
    }

    private fun submitTransaction () {
        // The field is read again at submit time, so whatever it holds when the request is built
        // is what gets sent.
        val mobileNumberEditText = findViewById(R.id.mobileNumberEditText) as EditText
        val mobileNumber = mobileNumberEditText.getText().toString()

        val params = API.getJSONParams(this@PartnerPromoActivity)
        params.addProperty("mobile_number", mobileNumber)
        params.addProperty("promotion", selectedProduct.id)

        val loadingDialog = LoadingDialog(this@PartnerPromoActivity)
        loadingDialog.show()

        API.createPostRequest(this@PartnerPromoActivity, "promotions/add-promo-partner", params)!!
                .setCallback(SubmitTransactionCallback(this, loadingDialog))
    }

    private fun getProducts () {
        val loadingDialog = LoadingDialog(this@PartnerPromoActivity)
        loadingDialog.show()

        val params = API.getJSONParams(this@PartnerPromoActivity)
        API.createGetRequest(this@PartnerPromoActivity, "promotions/partner", params)!!
                .setCallback(GetProductsCallback(this, loadingDialog))
    }

    internal fun setupUI () {
        // A new adapter is created on each call, and it starts with no pages.
        adapter = ViewPagerAdapter(this.supportFragmentManager)
        // Tab order follows call order, so "Pulsa" is position 0. Each fragment gets its number
        // under the "type" argument key.
        addFragment(1, "Pulsa")
        addFragment(2, "Paket Data")

        val viewPager = findViewById(R.id.viewPager) as ViewPager
        viewPager.adapter = adapter

        val tabLayout = findViewById(R.id.tabLayout) as TabLayout
        // Tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(findViewById(R.id.viewPager) as ViewPager)
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    private fun addFragment(type: Int, title: String) {
        val data = Bundle()
        data.putInt("type", type)

        val partnerPromoFragment = PartnerPromoFragment()
        partnerPromoFragment.arguments = data

        adapter.addFragment(partnerPromoFragment, title)
    }

    /**
     * Keeps two parallel lists that addFragment always extends together, so one position indexes
     * both the fragment and its title.
     */
    class ViewPagerAdapter(supportFragmentManager: FragmentManager) : FragmentPagerAdapter(supportFragmentManager) {
        private val fragmentList = ArrayList<Fragment>()
        private val fragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return fragmentTitleList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            fragmentTitleList.add(title)
        }
    }

    /**
     * Plain holder for one promotion element from the list response.
     */
    class Product (val id: Int, val name: String, val type: Int, val price: Double)
}
