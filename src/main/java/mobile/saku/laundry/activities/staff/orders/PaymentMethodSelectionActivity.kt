/*
 * Shows the amount to be paid and a spinner of every payment method. Once the staff member
 * confirms, it returns the chosen method's id to the calling activity under the "paymentMethod"
 * extra with RESULT_OK. The store is loaded from the "employeeStoreID" preference when the screen
 * opens, and the price comes from the launching intent.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.PaymentMethod
import mobile.saku.laundry.models.Store

class PaymentMethodSelectionActivity : BaseActivity() {
    lateinit var store : Store

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_method_selection)

        // The store is expected to be set in the preferences; fail if it isn't.
        store = Store.get(Preferences(this).getInt("employeeStoreID"))!!
        // A missing "price" extra is displayed as 0.0.
        val price = intent.getDoubleExtra("price", 0.0)

        val priceTextView = findViewById<TextView>(R.id.priceTextView)
        priceTextView.text = "Rp. " + Utils.addThousandSeparator(price)

        val methodSpinner = findViewById<Spinner>(R.id.methodSpinner)
        val paymentMethodAdapter = ArrayAdapter(this, R.layout.simple_spinner, PaymentMethod.allPaymentMethods)
        paymentMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        methodSpinner.adapter = paymentMethodAdapter
    }

    fun paidButtonOnClick(view: View) {
        // Ask for confirmation before marking the payment as done.
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(getResourcesString(this, R.string.payment_dialog_confirmation))
        dialog.setPositiveButton(getResourcesString(this, R.string.yes)) {_: DialogInterface, _: Int ->
            val spinner = findViewById<Spinner>(R.id.methodSpinner)
            // The method is looked up again by the spinner item's string form, so
            // PaymentMethod.get must accept the same text that the item's toString produces. If it
            // finds nothing, the dialog closes, no result is set and the screen stays open.
            val value : String = spinner.selectedItem.toString()
            val paymentMethod = PaymentMethod.get(value)
            if (paymentMethod != null) {
                val result = Intent()
                result.putExtra("paymentMethod", paymentMethod.id)
                setResult(RESULT_OK, result)
                finish()
            }
        }
        // A null listener means Dismiss only closes the dialog.
        dialog.setNegativeButton(getResourcesString(this, R.string.dismiss), null)

        dialog.show()
    }
}
