/*
 * Reads every Store from the default Realm sorted by name and shows the names in a list. A tap
 * opens RegistrationActivity with that store's id and name, plus the mobileNumber extra copied
 * from this screen's own intent.
 */
package mobile.saku.laundry.activities.auth

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_store_selection_for_auth.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.models.Store

/**
 * Lists the stored stores by name, as StoreSelectionActivity does; the tapped one starts
 * registration with the number CheckAccountActivity passed on.
 */
class StoreSelectionForAuthActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_selection_for_auth)

        val stores = Realm.getDefaultInstance().where(Store::class.java).findAll().sort("name")
        // The names are copied into a list once, so the adapter does not follow later changes to
        // the stored stores.
        listView.adapter = ArrayAdapter(this, R.layout.search_item, R.id.name, stores.map { it?.name })
        // position indexes the same sorted results the adapter was built from, so the tapped row
        // and the store always match.
        listView.setOnItemClickListener { _, _, position, _ ->
            val store = stores[position]!!
            val i = Intent(this, RegistrationActivity::class.java)
            // The number is passed through as is. If the opening intent lacks it,
            // RegistrationActivity receives null.
            i.putExtra("mobileNumber", intent.getStringExtra("mobileNumber"))
            i.putExtra("storeId", store.id)
            i.putExtra("storeName", store.name)
            startActivity(i)
        }
    }
}
