/*
 * Confirmation screen shown after an order is placed: it prints the code passed in the "orderCode"
 * extra, and its button opens MainCustomerActivity.
 */
package mobile.saku.laundry.activities.customers.orders

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.menu.MainCustomerActivity

class OrderSuccessActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_success)

        // getStringExtra returns null when the extra is missing, and the template then prints the
        // word null.
        val orderCode = intent.getStringExtra("orderCode")


        val codeText = findViewById<TextView>(R.id.descOrderCode)
        codeText.text = "Transaksi Anda dengan nomor ${orderCode}"
    }

    fun backToHomeOnClick(view: View) {
        startActivity(Intent(this, MainCustomerActivity::class.java))
    }

    /**
     * The empty override ignores Back, so the button is the only way out.
     */
    override fun onBackPressed() {
    }
}
