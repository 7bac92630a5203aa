/*
 * Finds the store whose id is stored in pref storePreferenceID and fills the name, address and
 * phone views from it.
 */
package mobile.saku.laundry.activities.customers

import android.os.Bundle
import android.widget.TextView

import mobile.saku.laundry.R
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.models.Store

/**
 * Contact details of the user's preferred store (pref storePreferenceID).
 */
class ContactUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        // An unset pref reads as 0. When Store.get gives null, the method returns and the views
        // keep their layout text.
        val store = Store.get(Preferences(this).getInt("storePreferenceID")) ?: return
        findViewById<TextView>(R.id.storeNameTextView).text = store.name
        findViewById<TextView>(R.id.storeAddressTextView).text = store.address
        findViewById<TextView>(R.id.storePhoneTextView).text = store.phone
    }
}
