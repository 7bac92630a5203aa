/*
 * Lets staff choose how an order is paid, checks the entered amounts, and returns the choice to
 * the calling screen as result extras. onCreate reads the price, order id, first payment and
 * permission flags from the launching intent, fills three spinners and wires listeners that show
 * either the cash field or the two-method split fields. A validated promo code sets a discount
 * that every later due-amount calculation subtracts from the price. The paid and unpaid buttons
 * set isPaid and call submit, which validates the inputs, may detour through OTP verification and
 * re-enter through onActivityResult, and then asks for confirmation. After confirmation, either
 * setOrderIsPaid marks the order paid on the server, or the extras are handed straight back.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.NumberTextWatcherForThousand
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.Validator
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.PaymentMethod
import mobile.saku.laundry.models.Store

/**
 * All screen state lives in mutable fields that button handlers, listeners and server callbacks
 * set before submit reads them, so the order of clicks and results matters.
 */
class PaymentSelectionActivity : BaseActivity() {

    /**
     * True when the caller says the order is already active. It hides the unpaid button, lets a
     * cash shortfall still count as paid in paidButtonOnClick, and gates the server call to
     * setOrderIsPaid.
     */
    var orderActive        = false
    /**
     * Allows submitting less than the due amount, both for cash and for a split payment. Without
     * it, submit stops with an alert.
     */
    var canCredit          = false
    /**
     * Set by the button handlers and lowered by submit for an underpaid split, then passed back as
     * the isPaid extra.
     */
    var isPaid: Boolean    = false
    /**
     * Collects the result extras across submit and setOrderIsPaid. This same instance is returned
     * with RESULT_OK.
     */
    var intentData: Intent = Intent()
    /**
     * Promo discount from the server. It stays zero until a promo code is validated, and every due
     * amount is price minus this value.
     */
    var discount: Double   = 0.0
    var price: Double      = 0.0
    /**
     * Zero means no stored order. A positive id hides the promo and discount rows and lets the
     * coupon flags be read from the stored order.
     */
    var orderId            = 0
    /**
     * Amount already paid earlier. When it is positive, the shown price is labelled as the
     * remaining amount, and the paid amount sent by setOrderIsPaid has it added back.
     */
    var firstPayment       = 0.0
    var mobileNumber: String? = null
    /**
     * Becomes true only after the OTP screen returns RESULT_OK. A balance payment at a store that
     * requires verification therefore passes on the second run of submit.
     */
    var mobileNumberVerified = false

    lateinit var store: Store
    var withCoupon = false
    /**
     * Spinner index picked for a coupon-only payment. The 8 is replaced in onCreate by the voucher
     * position of whichever list is loaded.
     */
    var couponPaymentPosition = 8

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_selection)
        mobileNumber    = intent.getStringExtra("mobileNumber")
        orderId         = intent.getIntExtra("orderID", 0)
        firstPayment    = intent.getDoubleExtra("firstPayment", 0.0)
        canCredit       = intent.getBooleanExtra("canCredit", false)
        // The store id comes from preferences, and the non-null assertion throws if no stored
        // store matches it.
        store = Store.get(Preferences(this).getInt("employeeStoreID"))!!

        // An existing order gets no promo or discount entry, so discount stays zero for it.
        if (orderId > 0) {
            (findViewById<RelativeLayout>(R.id.promoLayout))?.visibility = View.GONE
            (findViewById<RelativeLayout>(R.id.discountLayout))?.visibility = View.GONE
        }
        if (firstPayment > 0) {
            (findViewById<RelativeLayout>(R.id.firstPaymentLayout)).visibility = View.VISIBLE
            findViewById<TextView>(R.id.firstPaymentTextView).text = "Rp. " + Utils.addThousandSeparator(firstPayment)
            findViewById<TextView>(R.id.priceLabelTextView).text =  getResourcesString(this, R.string.payment_remaining_amount_text)
        }
        // Every due-amount check and the promo request use this price. When a first payment
        // exists, it is shown under the remaining-amount label.
        price           = intent.getDoubleExtra("price", 0.0)
        findViewById<TextView>(R.id.priceTextView).text = "Rp. " + Utils.addThousandSeparator(price)
        orderActive     = intent.getBooleanExtra("orderActive", false)

        if (orderActive) {
            val unpaidBtn = findViewById<Button>(R.id.unpaidButton)
            unpaidBtn.visibility = View.GONE
        }

        // Both split spinners load the multipayment list, while the main spinner's list depends on
        // canMultipayment. couponPaymentPosition must match the list that is actually loaded.
        setSpinnerPaymentMethod(findViewById<Spinner>(R.id.multipaymentMethodSpinner1), PaymentMethod.allPaymentMethodForMultipayments)
        setSpinnerPaymentMethod(findViewById<Spinner>(R.id.multipaymentMethodSpinner2), PaymentMethod.allPaymentMethodForMultipayments)
        val canMultipayment = intent.getBooleanExtra("canMultipayment", false)
        val allPaymentMethods = if (canMultipayment) PaymentMethod.allPaymentMethods else PaymentMethod.allPaymentMethodWithoutMultipayments
        setSpinnerPaymentMethod(findViewById<Spinner>(R.id.methodSpinner), allPaymentMethods)
        couponPaymentPosition = if (canMultipayment) PaymentMethod.voucherPositionInAllPaymentMethods else PaymentMethod.voucherPositionInAllPaymentMethodWithoutMultipayments
        // Switches the visible input for the chosen method. Voucher is refused unless withCoupon
        // is set; withCoupon is assigned further down in onCreate and read when the listener runs.
        // QR is refused without a complete subscription, with no toast. Multipayment shows the
        // split fields and hides the cash field. For any other method, the cash field shows only
        // if the method is cash.
        findViewById<Spinner>(R.id.methodSpinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val strPaymentMethod: String = findViewById<Spinner>(R.id.methodSpinner).selectedItem.toString()
                PaymentMethod.get(strPaymentMethod)?.let {
                    if (it.code == "voucher" && !withCoupon) {
                        // Resetting to the first entry changes the selected position, so the
                        // spinner reports a new selection and this listener runs again for that
                        // entry.
                        findViewById<Spinner>(R.id.methodSpinner).setSelection(0)
                        Toast.makeText(this@PaymentSelectionActivity, getResourcesString(this@PaymentSelectionActivity, R.string.payment_cant_use_voucher_message), Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (it.code == "qr_code" && !Utils.subscriptionTypeIsComplete(this@PaymentSelectionActivity)) {
                        findViewById<Spinner>(R.id.methodSpinner).setSelection(0)

                        return
                    }

                    if (it.code == "multipayment") {
                        findViewById<LinearLayout>(R.id.multipaymentLayout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.payLayout).visibility = View.GONE
                        return
                    }

                    findViewById<LinearLayout>(R.id.multipaymentLayout).visibility = View.GONE

                    if (it.isCash()!!) {
                        findViewById<LinearLayout>(R.id.payLayout).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.payLayout).visibility = View.GONE
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // QR is not accepted as part of a split. Either split spinner falls back to its first
        // entry when QR is picked.
        findViewById<Spinner>(R.id.multipaymentMethodSpinner1).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val strPaymentMethod: String = findViewById<Spinner>(R.id.multipaymentMethodSpinner1).selectedItem.toString()
                PaymentMethod.get(strPaymentMethod)?.let {
                    if (it.code == "qr_code") {
                        findViewById<Spinner>(R.id.multipaymentMethodSpinner1).setSelection(0)
                        Toast.makeText(this@PaymentSelectionActivity, getResourcesString(this@PaymentSelectionActivity, R.string.payment_cant_use_qr_in_multipayment_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        findViewById<Spinner>(R.id.multipaymentMethodSpinner2).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val strPaymentMethod: String = findViewById<Spinner>(R.id.multipaymentMethodSpinner2).selectedItem.toString()
                PaymentMethod.get(strPaymentMethod)?.let {
                    if (it.code == "qr_code") {
                        findViewById<Spinner>(R.id.multipaymentMethodSpinner2).setSelection(0)
                        Toast.makeText(this@PaymentSelectionActivity, getResourcesString(this@PaymentSelectionActivity, R.string.payment_cant_use_qr_in_multipayment_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Shows the change or remaining amount as the cashier types. Dots are removed before
        // parsing, so "40.000" becomes 40000. With price 50000 and discount 5000, diff = 40000 -
        // 45000 = -5000 and the label reads remaining amount; typing 50.000 gives 5000 as change.
        // Later checks read the minus sign left in diffTextView as a shortfall.
        findViewById<EditText>(R.id.payEditText).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Blank input cannot be parsed as a number, so the last shown difference stays on
                // screen.
                if (s.toString().isBlank()) return

                val pay: Double = findViewById<EditText>(R.id.payEditText).text.toString().replace(".", "").toDouble()
                val diff = pay - (price - discount)

                findViewById<TextView>(R.id.diffTextView).text = "Rp. " + Utils.addThousandSeparator(diff)

                if (diff < 0) {
                    findViewById<TextView>(R.id.diffLabelTextView).text = getResourcesString(this@PaymentSelectionActivity, R.string.remaining_amount)
                } else {
                    findViewById<TextView>(R.id.diffLabelTextView).text = getResourcesString(this@PaymentSelectionActivity, R.string.change_amount)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Mengatur format dan separator dari EditText
        findViewById<EditText>(R.id.payEditText).addTextChangedListener(NumberTextWatcherForThousand(findViewById<EditText>(R.id.payEditText)))
        findViewById<EditText>(R.id.multipaymentPayEditText1).addTextChangedListener(NumberTextWatcherForThousand(findViewById<EditText>(R.id.multipaymentPayEditText1)))
        findViewById<EditText>(R.id.multipaymentPayEditText2).addTextChangedListener(NumberTextWatcherForThousand(findViewById<EditText>(R.id.multipaymentPayEditText2)))

        var couponPayment = intent.getBooleanExtra("couponPayment", false)
        withCoupon = intent.getBooleanExtra("withCoupon", false)
        // Extras take precedence. The stored order is consulted only when an order id exists and
        // the extra was false. Each flag is looked up on its own.
        if (!couponPayment && orderId > 0)
            couponPayment = Order.get(orderId)!!.allItemsUseCoupon()
        if (!withCoupon && orderId > 0)
            withCoupon = Order.get(orderId)!!.itemsUseCoupon()

        // A payment covered entirely by coupons is locked to the voucher entry with the cash field
        // hidden, so no other method can be chosen.
        if (couponPayment) {
            findViewById<Spinner>(R.id.methodSpinner).setSelection(couponPaymentPosition)
            findViewById<LinearLayout>(R.id.payLayout).visibility = View.GONE
            findViewById<Spinner>(R.id.methodSpinner).isEnabled = false
        }
    }

    /**
     * Binds a list of method names to a spinner. The listeners and submit later map the selected
     * name back through PaymentMethod.get.
     */
    private fun setSpinnerPaymentMethod(spinner: Spinner, paymentMethods: ArrayList<String>) {
        val spinnerArrayAdapter = ArrayAdapter(
            this,
            R.layout.simple_spinner,
            paymentMethods
        )
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerArrayAdapter
    }

    /**
     * Validates the typed promo code with the server for the current price, store and items, and
     * stores the returned discount. It returns silently when the subscription is not complete and
     * shows an alert when the field is empty.
     */
    fun promoCodeButtonOnClick(view: View) {
        val activity = this

        if (!Utils.subscriptionTypeIsComplete(activity))
            return

        val promoCodeField = findViewById<EditText>(R.id.promoEditText)
        if (!Validator.validateMinLength(promoCodeField, 1)) {
            Alert.dialog(
                this,
                getResourcesString(this, R.string.payment_promo_code_required_message)
            )
            return
        }

        val jsonObject = API.getJSONParams(activity)
        // The code is sent upper-cased, while the promoCode extra in submit carries the text as
        // typed.
        jsonObject.addProperty("promo_code", findViewById<EditText>(R.id.promoEditText).text.toString().toUpperCase())
        jsonObject.addProperty("price", this.price)
        jsonObject.addProperty("store", store.id)

        // The items extra is parsed as JSON and must be an array, otherwise asJsonArray throws.
        val jsonArray = JsonParser().parse(intent.getStringExtra("items"))
        jsonObject.add("items", jsonArray.asJsonArray)

        val dialog = LoadingDialog(activity)
        dialog.show()

        API.createPostRequest(
            activity,
            "promotions/validate-promo-code",
            jsonObject
        )!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                // The loading dialog is dismissed before the response is examined, whether the
                // request succeeded or failed.
                Utils.dismissDialog(dialog)

                API.handleIonResponse(activity, response, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // A later validated code replaces the earlier discount instead of adding
                        // to it.
                        discount = response.get("discount").asDouble

                        findViewById<TextView>(R.id.discountTextView).text = "Rp. " + Utils.addThousandSeparator(discount)
                        findViewById<TextView>(R.id.priceTextView).text = "Rp. " + Utils.addThousandSeparator(price - discount)
                    }
                })
            }
        })
    }

    /**
     * Decides isPaid from the selected method before submitting. QR payments are not marked paid
     * here, and a cash entry whose shown difference is negative counts as unpaid unless the order
     * is active. Every other case is marked paid.
     */
    fun paidButtonOnClick(view: View) {
        val strPaymentMethod: String = findViewById<Spinner>(R.id.methodSpinner).selectedItem.toString()
        PaymentMethod.get(strPaymentMethod)?.let {
            if (it.code == "qr_code") {
                isPaid = false
                submit()
            } else if (it.isCash()!! && findViewById<TextView>(R.id.diffTextView).text.toString().contains("-") && !orderActive) {
                isPaid = false
                submit()
            } else {
                isPaid = true
                submit()
            }
        }
    }

    fun unpaidButtonOnClick(view: View) {
        isPaid = false
        submit()
    }

    /**
     * Validates the inputs for the selected method, then asks for confirmation. Each failed check
     * shows an alert and returns from submit, because a return inside the let block exits the
     * whole function. The balance check may leave for OTP verification, after which
     * onActivityResult calls submit again.
     */
    fun submit() {
        val strPaymentMethod: String = findViewById<Spinner>(R.id.methodSpinner).selectedItem.toString()
        PaymentMethod.get(strPaymentMethod)?.let {
            if (it.code == "multipayment") {
                val price1 = findViewById<EditText>(R.id.multipaymentPayEditText1).text.toString()
                if (price1.isEmpty()) {
                    Alert.dialog(this, getResourcesString(this, R.string.payment_amount_required_message))
                    return
                }

                val price2 = findViewById<EditText>(R.id.multipaymentPayEditText2).text.toString()
                if (price2.isEmpty()) {
                    Alert.dialog(this, getResourcesString(this, R.string.payment_amount_required_message))
                    return
                }

                // Comparing positions works because both split spinners load the same list.
                if (findViewById<Spinner>(R.id.multipaymentMethodSpinner1).selectedItemPosition == findViewById<Spinner>(R.id.multipaymentMethodSpinner2).selectedItemPosition) {
                    Alert.dialog(this, getResourcesString(this, R.string.payment_double_method_multipayment_message))
                    return
                }

                // A split that does not cover the price is handled like a cash shortfall.
                if (price1.replace(".", "").toInt() + price2.replace(".", "").toInt() < price.toInt() - discount.toInt()) {
                    // For price 100000 and discount 10000, the due amount is 90000. Splitting
                    // 50.000 and 30.000 gives 80000, which falls short, so only canCredit lets it
                    // through, and the payment is then recorded as unpaid.
                    if (!canCredit) {
                        Alert.dialog(this, getResourcesString(this, R.string.payment_must_full_amount_message))
                        return
                    }
                    isPaid = false
                }
            }

            // The cash shortfall is read from the sign in diffTextView, so it reflects the last
            // typed amount against the discount known at that moment.
            if (it.isCash()!! && findViewById<TextView>(R.id.diffTextView).text.toString().contains("-") && !canCredit) {
                Alert.dialog(this, getResourcesString(this, R.string.payment_must_full_amount_message))
                return
            }

            if (it.isCash()!!) {
                val pay = findViewById<EditText>(R.id.payEditText).text.toString()
                if (pay.isEmpty()) {
                    Alert.dialog(this, getResourcesString(this, R.string.payment_amount_required_message))
                    return
                }
            }

            // A store that requires verified deposits makes a balance payment wait for OTP unless
            // it is already verified; without a mobile number it only shows an alert. Either way,
            // this run returns without showing the confirmation dialog.
            if (store.depositWithVerification && it.code == "balance" && !mobileNumberVerified) {
                if (mobileNumber == null)
                    Alert.dialog(this, getResourcesString(this, R.string.payment_mobile_number_required_message))
                else {
                    val intent = Intent(this, OTPVerificationActivity::class.java)
                    intent.putExtra("mobileNumber", mobileNumber)
                    startActivityForResult(intent, OTP)
                }

                return
            }

            // pay records the cash handed over and is 0.0 for every non-cash method, including a
            // split.
            val pay: Double = if (it.isCash()!!) {
                findViewById<EditText>(R.id.payEditText).text.toString().replace(".", "").toDouble()
            } else {
                0.0
            }

            val builder = AlertDialog.Builder(this)

            builder.setMessage(getResourcesString(this, R.string.payment_dialog_confirmation))
            builder.setPositiveButton(getResourcesString(this, R.string.yes), DialogInterface.OnClickListener { dialogInterface, i ->
                val paidAmount = if (it.isCash()!!) {
                    findViewById<EditText>(R.id.payEditText).text.toString().replace(".", "").toInt()
                } else {
                    if (it.code == "qr_code")
                        0
                    else if (it.code == "multipayment")
                        minOf(findViewById<EditText>(R.id.multipaymentPayEditText1).text.toString().replace(".", "").toInt() + findViewById<EditText>(R.id.multipaymentPayEditText2).text.toString().replace(".", "").toInt(), price.toInt() - discount.toInt())
                    else
                        price.toInt() - discount.toInt()
                }

                intentData.putExtra("paidAmount", paidAmount)
                intentData.putExtra("promoCode", findViewById<EditText>(R.id.promoEditText).text.toString())
                intentData.putExtra("isPaid", isPaid)
                intentData.putExtra("pay", pay)

                if (it.code == "multipayment") {
                    // Both names come from the shared split list, so the assertions expect each to
                    // resolve. The method extra repeats the first split method for callers that
                    // read a single method.
                    val method1 = PaymentMethod.get(findViewById<Spinner>(R.id.multipaymentMethodSpinner1).selectedItem.toString())!!
                    val method2 = PaymentMethod.get(findViewById<Spinner>(R.id.multipaymentMethodSpinner2).selectedItem.toString())!!
                    intentData.putExtra("method", method1.id)
                    intentData.putExtra("method1", method1.id)
                    intentData.putExtra("method2", method2.id)
                    intentData.putExtra("price1", findViewById<EditText>(R.id.multipaymentPayEditText1).text.toString().replace(".", "").toInt())
                    intentData.putExtra("price2", findViewById<EditText>(R.id.multipaymentPayEditText2).text.toString().replace(".", "").toInt())
                } else {
                    intentData.putExtra("method", it.id)
                }

                // Only an active order that is fully covered is marked paid on the server here. A
                // full cover means a non-QR method and, for cash, a difference with no minus sign. Every
                // other case just hands the extras back to the caller. When a first payment
                // exists, it is added back so the server receives the total paid.
                if (orderActive && isPaid && it.code != "qr_code" && !(it.isCash()!! && findViewById<TextView>(R.id.diffTextView).text.toString().contains("-"))) {
                    setOrderIsPaid(it.id, if (firstPayment > 0) paidAmount + firstPayment.toInt() else paidAmount)
                } else {
                    setResult(Activity.RESULT_OK, intentData)
                    finish()
                }
            })
            // Dismissing leaves the screen open, with nothing sent to the server or returned.
            builder.setNegativeButton(getResourcesString(this, R.string.dismiss), null)
            builder.show()
        }
    }

    /**
     * Memberikan perintah ke server untuk menandakan pesanan telah lunas dibayarkan
     */
    fun setOrderIsPaid(paymentMethod: Int, paidAmount: Int) {
        // The firstPayment extra is put only on this path.
        if (firstPayment > 0) intentData.putExtra("firstPayment", firstPayment)

        val activity = this
        val jsonObject = API.getJSONParams(this)
        // paidAmount here already includes any first payment, while the paidAmount extra in
        // intentData does not.
        jsonObject.addProperty("id", orderId)
        jsonObject.addProperty("payment_method", paymentMethod)
        jsonObject.addProperty("paid_amount", paidAmount)

        val dialog = LoadingDialog(activity)
        dialog.show()

        // Only onSuccess writes the order, sets the result and finishes the screen.
        API.createPostRequest(activity, "orders/set-paid/", jsonObject)!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                Utils.dismissDialog(dialog)

                API.handleIonResponse(activity, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // The result is set and the activity finished from inside the transaction,
                        // after Order.fromJSON has written the returned order.
                        realm.executeTransaction { realm ->
                            val orderObject = response.getAsJsonObject("order")
                            Order.fromJSON(realm, orderObject)

                            setResult(Activity.RESULT_OK, intentData)
                            finish()
                        }
                    }
                })
            }
        })
    }

    /**
     * Only the OTP request code is handled. A cancelled verification leaves mobileNumberVerified
     * false and does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when(requestCode) {
            OTP -> {
                mobileNumberVerified = true
                // submit runs again with the isPaid value set by the earlier button click, and now
                // passes the balance check.
                submit()
            }
        }
    }

    companion object {
        /**
         * Request code used when starting OTP verification and matched in onActivityResult.
         */
        val OTP = 1234
    }
}
