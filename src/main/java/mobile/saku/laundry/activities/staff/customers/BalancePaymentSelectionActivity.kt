/*
 * Lets staff add balance to a customer account for the price passed in the starting intent, using
 * a payment method picked from a spinner. For cash, the typed amount is compared with the price to
 * show change or remaining amount. The pay button checks the input and asks for confirmation, then
 * calls addBalance, which may first send the user to OTP verification; a successful result comes
 * back through onActivityResult and calls addBalance again. The balance request is then posted to
 * the server, and the reply leads either to the main staff screen or to deposit printing.
 */
package mobile.saku.laundry.activities.staff.customers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_balance_payment_selection.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.menu.MainStaffActivity
import mobile.saku.laundry.activities.staff.orders.OTPVerificationActivity
import mobile.saku.laundry.activities.staff.print.PrintDepositActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.NumberTextWatcherForThousand
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.PaymentMethod
import mobile.saku.laundry.models.Store
import mobile.saku.laundry.models.User

class BalancePaymentSelectionActivity : BaseActivity() {

    companion object {
        /**
         * Request code for the OTP verification screen, matched in onActivityResult.
         */
        val OTP = 1234
    }

    var mobileNumber: String? = null
    /**
     * Set only after OTP verification returns RESULT_OK, so a second addBalance call skips
     * verification.
     */
    var mobileNumberVerified = false
    /**
     * Amount sent to the server as the balance to add; read once from the intent, defaulting to
     * 0.0.
     */
    var price = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance_payment_selection)

        // May be null; addBalance then refuses to start verification for stores that require it.
        mobileNumber = intent.getStringExtra("userMobileNumber")

        price = intent.getDoubleExtra("price", 0.0)
        priceTextView.text = "Rp. ${Utils.addThousandSeparator(price)}"

        methodSpinner.adapter = ArrayAdapter(this, R.layout.simple_spinner, PaymentMethod.allPaymentMethodForRegularPayment).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        methodSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(pv: AdapterView<*>, view: View, position: Int, long: Long) {
                // Looks up the method by the spinner label, so the method list and
                // PaymentMethod.get must agree on names.
                val method = PaymentMethod.get(methodSpinner.selectedItem.toString())
                if (method != null) {
                    // QR code payment is only allowed on a complete subscription; otherwise the
                    // spinner jumps back to the first entry, which fires this listener again for
                    // that entry.
                    if (method.code == "qr_code" && !Utils.subscriptionTypeIsComplete(this@BalancePaymentSelectionActivity)) {
                        methodSpinner.setSelection(0)
                        return
                    }

                    // The cash-entry layout is shown only for cash methods.
                    if (method.isCash()) {
                        payLayout.visibility = View.VISIBLE
                    } else {
                        payLayout.visibility = View.GONE
                    }
                }
            }

            override fun onNothingSelected(pv: AdapterView<*>) { }
        }

        payEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable) {
                // An empty field leaves the last difference on screen instead of failing to parse.
                if (p0.toString().isBlank()) {
                    return
                }

                // Dots are stripped as thousand separators before parsing; with price 35000,
                // typing 50.000 gives 15000 (change), and 20.000 gives -15000 (remaining).
                val diff = payEditText.text.toString().replace(".", "").toDouble() - price
                diffTextView.text = "Rp. ${Utils.addThousandSeparator(diff)}"
                if (diff < 0) {
                    diffLabelTextView.text = getResourcesString(this@BalancePaymentSelectionActivity, R.string.remaining_amount)
                } else {
                    diffLabelTextView.text = getResourcesString(this@BalancePaymentSelectionActivity, R.string.change_amount)
                }
            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) { }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) { }
        })

        payEditText.addTextChangedListener(NumberTextWatcherForThousand(payEditText))
    }

    fun paidButtonOnClick(view: View) {
        val methodName = methodSpinner.selectedItem.toString()

        val method = PaymentMethod.get(methodName)

        if (method != null) {
            val diff = diffTextView.text.toString()
            // Relies on the text from the watcher above: a minus sign means the cash typed is
            // below the price, so payment is refused.
            if (diff.contains("-")) {
                Alert.dialog(this, getResourcesString(this, R.string.payment_must_full_amount_message))
                return
            }

            if (method.isCash()) {
                val payment = payEditText.text.toString()
                // Cash payments need an amount typed in; other methods skip this check.
                if (payment.isEmpty()) {
                    Alert.dialog(this, getResourcesString(this, R.string.payment_amount_required_message))
                    return
                }
            }

            if (method.isCash()) {
                val payment = payEditText.text.toString().replace(".", "").toDouble()
            }

            // Nothing is sent until the user confirms in this dialog.
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getResourcesString(this, R.string.payment_dialog_confirmation))
            builder.setPositiveButton(getResourcesString(this, R.string.yes)) { _, _ ->
                addBalance()
            }
            builder.setNegativeButton(getResourcesString(this, R.string.dismiss), null)
            builder.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed verification leaves mobileNumberVerified false and sends nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            OTP -> {
                mobileNumberVerified = true
                addBalance()
            }
        }
    }

    fun addBalance() {
        val method = PaymentMethod.get(methodSpinner.selectedItem.toString())

        if (method != null) {
            // The employee's store must already be stored in Realm, or this throws.
            val store = Store.get(Preferences(this).getInt("employeeStoreID"))!!
            // When the store requires verified deposits, the first call only starts OTP
            // verification and returns; the request is sent on the call made after verification
            // succeeds.
            if (store.depositWithVerification && !mobileNumberVerified) {
                if (mobileNumber == null) {
                    Alert.dialog(this, getResourcesString(this, R.string.payment_mobile_number_required_message))
                } else {
                    startActivityForResult(Intent(this, OTPVerificationActivity::class.java).apply {
                        putExtra("mobileNumber", mobileNumber)
                    }, OTP)
                }
                return
            }

            // Shown before the request and dismissed in the callback whether or not it failed.
            val dialog = LoadingDialog(this)
            dialog.show()

            val jsonObject = API.getJSONParams(this).apply {
                addProperty("store", Preferences(this@BalancePaymentSelectionActivity).getInt("employeeStoreID"))
                // The customer id comes from the intent, defaulting to 0 when missing.
                addProperty("user", intent.getIntExtra("userId", 0))
                addProperty("amount", price)
                addProperty("payment_method", method.id)
            }

            val request = API.createPostRequest(this, "users/add-balance/", jsonObject)

            request!!.setCallback(FutureCallback { e, result ->
                Utils.dismissDialog(dialog)
                API.handleIonResponse(this@BalancePaymentSelectionActivity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // The reply's code picks the path: an empty code goes to the main staff
                        // screen with the new id, any other code means the deposit is done.
                        val code = response["code"].asString
                        if (code.isEmpty()) {
                            val intent = Intent(this@BalancePaymentSelectionActivity, MainStaffActivity::class.java).apply {
                                // Clears the task so the staff screen becomes the only screen in
                                // the back stack.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                putExtra("id", response["id"].asInt)
                                putExtra("type", "qrCodeBalancePayment")
                            }
                            startActivity(intent)
                        } else {
                            // Stores the returned user in Realm so the local copy matches the
                            // server.
                            Realm.getDefaultInstance().executeTransaction { realm ->
                                User.fromJSON(realm, response["user"].asJsonObject)
                            }

                            startActivity(Intent(this@BalancePaymentSelectionActivity, PrintDepositActivity::class.java).apply {
                                // The printing screen receives the method label plus the amount,
                                // code and user id from the reply.
                                putExtra("paymentMethod", methodSpinner.selectedItem.toString())
                                putExtra("amount", response["amount"].asDouble)
                                putExtra("code", response["code"].asString)
                                putExtra("id", response["user"].asJsonObject["id"].asInt)
                            })

                            // Closes this screen so going back from printing cannot send the
                            // deposit twice.
                            finish()
                        }
                    }
                })
            })
        }
    }

}
