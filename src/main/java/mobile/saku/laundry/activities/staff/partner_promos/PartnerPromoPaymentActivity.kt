/*
 * Takes payment for a price passed in the "price" extra and returns the outcome to the caller. The
 * spinner lists App.paymentMethods. When the selected position is in paymentMethodCash, a pay
 * field appears, and each edit recomputes the entered amount minus the price. The confirm handler
 * first validates, then asks for confirmation. Only after the user answers "Ya" does it put
 * paidAmount and method into the result and finish with RESULT_OK. Cancelling leaves the activity
 * open and sets no result.
 */
package mobile.saku.laundry.activities.staff.partner_promos

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import mobile.saku.laundry.R
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.App
import mobile.saku.laundry.core.Utils

class PartnerPromoPaymentActivity : AppCompatActivity() {
    var price: Double = 0.0
    var intentData = Intent()
    /**
     * These are spinner positions, not method identifiers. Every check in this class compares
     * selectedItemPosition against them.
     */
    val paymentMethodCash = arrayOf(0, 10)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_selection)

        // The shared payment layout includes a promo section that this flow hides.
        findViewById<RelativeLayout>(R.id.promoLayout).visibility = View.GONE

        // A missing extra gives 0.0.
        price = intent.getDoubleExtra("price", 0.0)
        findViewById<TextView>(R.id.priceTextView).text =
            "Rp. ${Utils.addThousandSeparator(price)}"

        val spinnerAdapter =
            ArrayAdapter(this, R.layout.simple_spinner, App.paymentMethods)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        findViewById<Spinner>(R.id.methodSpinner).adapter = spinnerAdapter
        findViewById<Spinner>(R.id.methodSpinner).onItemSelectedListener =
            object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long,
                ) {
                    // Only the positions in paymentMethodCash need an entered amount, so the pay
                    // section is shown for them and hidden for all other methods.
                    if (position in paymentMethodCash) {
                        findViewById<LinearLayout>(R.id.payLayout).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.payLayout).visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        findViewById<EditText>(R.id.payEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Blank input returns early, so the previous difference and label stay on screen.
                if (s.toString().isBlank()) {
                    return
                }

                val amount = findViewById<EditText>(R.id.payEditText).text.toString().toDouble()

                // For example, with a price of 15000, entering 20000 gives 5000 labelled
                // "Kembali", and entering 10000 gives -5000 labelled "Kekurangan".
                val diff = amount - price
                findViewById<TextView>(R.id.diffTextView).text =
                    "Rp. ${Utils.addThousandSeparator(diff)}"
                // A difference of exactly zero counts as "Kembali".
                if (diff < 0) {
                    findViewById<TextView>(R.id.diffLabelTextView).text = "Kekurangan"
                } else {
                    findViewById<TextView>(R.id.diffLabelTextView).text = "Kembali"
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
    }

    fun paidButtonOnClick(view: View) {
        val diffString = findViewById<TextView>(R.id.diffTextView).text.toString()
        // The shortfall is detected by looking for a "-" in the displayed difference text rather
        // than by recomputing it from the numbers.
        if (findViewById<Spinner>(R.id.methodSpinner).selectedItemPosition in paymentMethodCash &&
            diffString.contains("-")
        ) {
            Alert.dialog(this, "Pembayaran harus dilakukan seluruhnya")
            return
        }

        // The empty-field check runs after the shortfall check, so it only applies when the
        // difference text has no minus sign.
        if (findViewById<Spinner>(R.id.methodSpinner).selectedItemPosition in paymentMethodCash) {
            val paidAmountString = findViewById<EditText>(R.id.payEditText).text.toString()
            if (paidAmountString.isEmpty()) {
                Alert.dialog(this, "Silahkan isi pembayaran terlebih dahulu")
                return
            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setMessage("Apakah transaksi sudah benar?").setPositiveButton(
            "Ya",
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    val paidAmount: Int =
                        if (findViewById<Spinner>(R.id.methodSpinner).selectedItemPosition in paymentMethodCash) {
                            // A decimal entry is parsed and truncated to a whole amount.
                            findViewById<EditText>(R.id.payEditText).text.toString().toDouble().toInt()
                        } else {
                            // Non-cash methods record the full price, truncated to a whole number.
                            price.toInt()
                        }

                    intentData.putExtra("paidAmount", paidAmount)
                    // The method is sent as the spinner position plus one, so the first entry is
                    // reported as 1.
                    intentData.putExtra(
                        "method",
                        findViewById<Spinner>(R.id.methodSpinner).selectedItemPosition + 1
                    )

                    setResult(Activity.RESULT_OK, intentData)
                    finish()
                }
            }).setNegativeButton(
            "Batal", null
        )

        builder.show()
    }
}
