/*
 * Shows a QRIS payment screen built from values stored in preferences: the QR image, the amount, a
 * masked account code and a countdown to the expiry time. Payment completion arrives as a write to
 * the paymentCompleted preference key. The registered listener turns that write into one of three
 * outcomes: fetch promotion details, fetch balance-payment details, or return RESULT_OK. Both
 * fetch methods open a print screen on success and then close this one. The listener is registered
 * in onCreate and removed in onDestroy, and the timer closes the screen when time runs out.
 */
package mobile.saku.laundry.activities.customers

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.staff.print.PrintDepositActivity
import mobile.saku.laundry.activities.staff.print.PrintOrderActivity
import mobile.saku.laundry.activities.staff.print.PrintPromoActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Order

import net.glxn.qrgen.android.QRCode

class QrPaymentDisplayActivity : AppCompatActivity() {
    // Kept here: SharedPreferences holds its listeners only weakly.
    lateinit var paymentListener: SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_payment_display)

        val preferences = Preferences(this)

        // generate QR Code

        val qrCode = findViewById<ImageView>(R.id.qrCode)

        val qrCodeValue = preferences.getString("paymentQRCode")
        qrCode.setImageBitmap(QRCode.from(qrCodeValue).bitmap())

        // set amount

        val amountTextView = findViewById<TextView>(R.id.amountTextView)

        val paymentAmount = preferences.getFloat("paymentAmount")
        amountTextView.text = "Rp. ${Utils.addThousandSeparator(paymentAmount)}"

        // format qr account number

        val paymentQrisAccountCode = preferences.getString("paymentQrisAccountCode")

        // Masking keeps the first four and last three characters, so the code must be at least
        // four characters long or substring throws. For example, 1234567890 becomes 1234****890,
        // and a five-character 12345 overlaps into 1234****345.
        val prevAccountNumber = paymentQrisAccountCode.substring(0, 4)
        val lastAccountNumber = paymentQrisAccountCode.substring(paymentQrisAccountCode.length - 3, paymentQrisAccountCode.length)
        val accNumber = "${prevAccountNumber}****${lastAccountNumber}" // number masking for qr account number

        val qrisTextView = findViewById<TextView>(R.id.qrisTextView)
        qrisTextView.text = accNumber

        // setup count down timer

        val currentTime = System.currentTimeMillis() / 1000

        val paymentExpiredTime = preferences.getLong("paymentExpiredTime")
        val countDownInterval = paymentExpiredTime - currentTime

        // A zero or negative interval means the expiry has already passed, and CountDownTimer then
        // calls onFinish at once, which closes the screen.
        setupCountDown(countDownInterval)

        paymentListener = object : SharedPreferences.OnSharedPreferenceChangeListener {

            // Only the paymentCompleted key matters, and its value is never read, so any write
            // that changes it counts as a completed payment.
            override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
                if (key == "paymentCompleted") {
                    if (intent.hasExtra("promotion")) {
                        getPromotionDetails()
                    } else if (intent.hasExtra("balancePayment")) {
                        getBalancePaymentDetails()
                    } else {
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
        }
        // Registration here and removal in onDestroy both use the listener object held in the
        // field, each going through a fresh Preferences wrapper.
        Preferences(this).preferences.registerOnSharedPreferenceChangeListener(paymentListener)

        // The print option stays hidden unless the caller passes canPrint as true.
        if (intent.getBooleanExtra("canPrint", false)) {
            val printLayout = findViewById<LinearLayout>(R.id.printLayout)
            printLayout.visibility = LinearLayout.VISIBLE
        }
    }

    override fun onDestroy() {
        Preferences(this).preferences.unregisterOnSharedPreferenceChangeListener(paymentListener)
        super.onDestroy()
    }

    /**
     * Posts the promotion extra as id (0 if absent) to promotions/promo-partner-details. On
     * success it opens PrintPromoActivity with the returned code, name, mobile number and price,
     * then finishes, so the print screen replaces this one.
     */
    fun getPromotionDetails() {
        val params = API.getJSONParams(this@QrPaymentDisplayActivity)

        params.addProperty("id", intent.getIntExtra("promotion", 0))

        val dialog = LoadingDialog(this@QrPaymentDisplayActivity)
        dialog.show()

        val future = API.createPostRequest(this@QrPaymentDisplayActivity, "promotions/promo-partner-details", params)

        future!!.setCallback(object: FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>) {
                Utils.dismissDialog(dialog)

                API.handleIonResponse(this@QrPaymentDisplayActivity, result, object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        Toast.makeText(this@QrPaymentDisplayActivity, "Transaksi berhasil dibayar", Toast.LENGTH_LONG).show()

                        val printIntent = Intent(this@QrPaymentDisplayActivity, PrintPromoActivity::class.java)
                        printIntent.putExtra("code", response.get("code").asString)
                        printIntent.putExtra("name", response.get("name").asString)
                        printIntent.putExtra("mobileNumber", response.get("mobile_number").asString)
                        printIntent.putExtra("price", response.get("price").asDouble)
                        startActivity(printIntent)

                        finish()
                    }
                })
            }
        })
    }

    /**
     * Same flow as getPromotionDetails, but for the balancePayment extra against
     * users/get-balance-payment. The print screen receives the payment method, amount, code and
     * the id read from the nested user object.
     */
    fun getBalancePaymentDetails() {
        val params = API.getJSONParams(this@QrPaymentDisplayActivity)

        params.addProperty("id", intent.getIntExtra("balancePayment", 0))

        val dialog = LoadingDialog(this@QrPaymentDisplayActivity)
        dialog.show()

        val future = API.createPostRequest(this@QrPaymentDisplayActivity, "users/get-balance-payment", params)

        future!!.setCallback(object: FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>) {
                Utils.dismissDialog(dialog)

                API.handleIonResponse(this@QrPaymentDisplayActivity, result, object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        Toast.makeText(this@QrPaymentDisplayActivity, "Transaksi berhasil dibayar", Toast.LENGTH_LONG).show()

                        val printIntent = Intent(this@QrPaymentDisplayActivity, PrintDepositActivity::class.java)
                        printIntent.putExtra("paymentMethod", response.get("payment_method").asString)
                        printIntent.putExtra("amount", response.get("amount").asDouble)
                        printIntent.putExtra("code", response.get("code").asString)
                        printIntent.putExtra("id", response.get("user").asJsonObject.get("id").asInt)
                        startActivity(printIntent)

                        finish()
                    }
                })
            }
        })
    }

    /**
     * Reprints the order named by the order extra, passing its price as pay and original as true.
     * The order must exist locally, because the lookup result is force-unwrapped.
     */
    fun printLayoutOnClick(view: View) {
        val order = Order.get(intent.getIntExtra("order",0))!!

        val print = Intent(this, PrintOrderActivity::class.java)
        print.putExtra("id", order.id)
        print.putExtra("pay", order.price)
        print.putExtra("original", true)

        startActivity(print)
    }

    /**
     * The interval is given in seconds and converted to milliseconds, with one tick per second.
     * The label shows whole seconds left by integer division, so 59999 ms remaining reads 59. When
     * the timer ends it shows a toast and finishes the activity.
     */
    fun setupCountDown(interval: Long) {
        val countDownTimer = object : CountDownTimer(interval * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val countDownTextView = findViewById<TextView>(R.id.countDownTextView)
                countDownTextView.text = "Sisa Waktu: ${millisUntilFinished / 1000}"
            }

            override fun onFinish() {
                Toast.makeText(this@QrPaymentDisplayActivity, "Waktu anda habis", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        countDownTimer.start()
    }

    fun setPaidOnClick(view: View) {
    }
}
