/*
 * Records payment for an order. The price from the launching intent is shown, the payment methods
 * from App fill a spinner, and the difference between the typed amount and the price updates as
 * the amount is typed. Confirming the dialog posts the order id to the server. On success the
 * returned order is saved into Realm and the paid flag, amount and method go back to the caller as
 * the activity result.
 */
package mobile.saku.laundry.activities.courier

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_courier_payment_selection.*

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.App
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Order

class CourierPaymentSelectionActivity : AppCompatActivity() {

    /**
     * Collects the extras returned to the caller; setOrderIsPaid fills it, and it reaches
     * setResult only after the server reports success.
     */
    var intentData = Intent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_courier_payment_selection)
        // Defaults to 0.0 when the launcher passes no price; the text watcher below captures this
        // same value.
        val price = intent.getDoubleExtra("price", 0.0)

        priceTextView.text = "Rp. ${Utils.addThousandSeparator(price)}"

        val adapter = ArrayAdapter(this, R.layout.simple_spinner, App.getPaymentMethods())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        methodSpinner.adapter = adapter

        methodSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                // Spinner position 1 hides the amount field, and paidButtonOnClick also sends no
                // request for that position.
                if (position == 1) {
                    payLayout.visibility = View.GONE
                } else {
                    payLayout.visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        payEditText.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {

                // Clearing the field also clears the difference, so a blank entry is never parsed
                // as a number.
                if (s.toString().isBlank()) {
                    diffTextView.text = ""
                    return
                }
                // Example: price 50000 and typed 60000 give 10000; typed 45000 gives -5000, which
                // setOrderIsPaid then rejects.
                val diff = payEditText.text.toString().toDouble() - price
                diffTextView.text = "Rp. ${Utils.addThousandSeparator(diff)}"
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
    }

    fun paidButtonOnClick(view: View) {

        val builder = AlertDialog.Builder(this)
        builder.setMessage("Apakah transaksi sudah benar?")

        builder.setPositiveButton("Ya"){_,_->
            if (methodSpinner.selectedItemPosition != 1) {
                setOrderIsPaid()
            }
        }
        builder.setNegativeButton("Batal", null)
        builder.show()

    }

    fun setOrderIsPaid() {

        // Underpayment is read from the displayed difference text rather than recomputed, so it
        // depends on the watcher having updated diffTextView.
        if (diffTextView.text.toString().contains("-")) {
            Alert.dialog(this, "Maaf nominal pembayaran harus lebih besar atau sama dengan transaksi")
            return
        }

        // An empty field yields 0.0 instead of a parse failure.
        val pay = if (payEditText.text.toString().isNotEmpty()) payEditText.text.toString().toDouble() else 0.0

        intentData.putExtra("isPaid", true)
        intentData.putExtra("pay", pay)
        // Spinner positions start at 0, so the returned method is shifted by one: position 0
        // becomes 1.
        intentData.putExtra("method", methodSpinner.selectedItemPosition+1)

        val params = API.getJSONParams(this)
        // Falls back to id 0 if the launcher passes no orderID.
        params.addProperty("id", intent.getIntExtra("orderID", 0))

        val dialog = LoadingDialog(this)
        dialog.show()

        val request = API.createPostRequest(this, "orders/set-paid/", params)
        // The loading dialog is dismissed before the response is handled, so it closes on success
        // and on failure alike.
        request!!.setCallback { _, response ->

            Utils.dismissDialog(dialog)

            val handler = object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val realm = Realm.getDefaultInstance()
                    // setResult and finish run inside the transaction, after Order.fromJSON has
                    // stored the returned order.
                    realm.executeTransaction {

                        val order = response.getAsJsonObject("order")
                        Order.fromJSON(realm, order)

                        setResult(Activity.RESULT_OK, intentData)
                        finish()
                    }
                }
            }

            API.handleIonResponse(this, response, handler)

        }

    }
}
