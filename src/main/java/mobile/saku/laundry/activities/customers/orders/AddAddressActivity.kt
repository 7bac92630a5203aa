/*
 * Lets the user check or edit an address, prefilled from the "defaultAddress" intent extra, and
 * passes the non-empty text on to OrderPreviewActivity under that same extra key.
 */
package mobile.saku.laundry.activities.customers.orders

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import mobile.saku.laundry.R
import mobile.saku.laundry.core.Alert

class AddAddressActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)

        val defaultAddress = intent.getStringExtra("defaultAddress")
        val address = findViewById<EditText>(R.id.address)
        address.setText(defaultAddress)
    }

    fun setAddressOnClick(view: View){
        val address = findViewById<EditText>(R.id.address)
        // An empty field shows an alert and returns, so OrderPreviewActivity is only started with
        // some address text.
        if (address.text.isEmpty()){
            Alert.dialog(this, "Please enter your location")
            return
        }

        val intent = Intent(this, OrderPreviewActivity::class.java)

        intent.putExtra("defaultAddress", address.text.toString())
        startActivity(intent)
    }
}
