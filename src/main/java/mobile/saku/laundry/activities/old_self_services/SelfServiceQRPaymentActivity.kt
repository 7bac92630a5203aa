/*
 * Shows a QR code for paying one order, counts down to the payment's expiry, and closes once the
 * server reports the order as paid. onCreate loads the order from the "id" extra, listens for
 * preference changes and calls getQRCodeData, which asks the server for a payment and then lets
 * setupQrCode read the QR text, amount and expiry from preferences. syncOrder checks the payment
 * and runs when the "paymentCompleted" key changes or when the confirm button is tapped. The back
 * button does not leave; the screen closes on cancel, on timeout or when the order is paid.
 */
package mobile.saku.laundry.activities.old_self_services

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Order

import net.glxn.qrgen.android.QRCode

class SelfServiceQRPaymentActivity : AppCompatActivity() {

    lateinit var order: Order
    /**
     * Counts consecutive responses whose payment is JSON null. At 3, getQRCodeData shows a toast
     * and resets the count, so a later retry tap gets three new attempts.
     */
    var countRetry: Int = 0
    /**
     * True only for a sync started by the confirm button, so the "not received" toast appears only
     * then. syncOrder clears it after each successful response.
     */
    var confirmOrder = false
    private var countDownTimer: CountDownTimer? = null
    /**
     * Kept as a field so the same instance can be unregistered in onDestroy. Changes to other keys
     * are ignored.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener {
        sharedPreferences, s ->
        if (s == "paymentCompleted") {
            syncOrder()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_payment_old_self_service)

        // The extra defaults to 0, and the !! throws if no local order has the given id.
        order = Order.get(this.intent.getIntExtra("id", 0))!!
        val preferences = Preferences(this)
        // A completed payment is signalled through the "paymentCompleted" preference key
        preferences.getPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
        getQRCodeData()
    }

    fun getQRCodeData() {
        if (countRetry == 3) {
            Toast.makeText(this, "Koneksi tidak stabil, tidak bisa menampilkan QR", Toast.LENGTH_LONG).show()
            countRetry = 0
            return
        }
        val dialog = LoadingDialog(this)
        dialog.show()

        val params = API.getJSONParams(this)
        params.addProperty("id", order.id)
        params.addProperty("amount", order.price)
        val future = API.createGetRequest(this, "orders/get-qr", params)!!
        future.setCallback { e, result ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(this, result, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // A null payment counts as a failed attempt and retries at once. With three
                    // null responses in a row, countRetry goes 1, 2, 3, and the fourth call shows
                    // the toast instead of requesting.
                    if (!response.get("payment").isJsonNull) {
                        Session.savePaymentActive(this@SelfServiceQRPaymentActivity, response.get("payment").asJsonObject)
                        setupQrCode()
                    } else {
                        countRetry++
                        getQRCodeData()
                    }
                }
            })
        }
    }

    fun syncOrder() {
        val dialog = LoadingDialog(this)
        dialog.show()

        val params = API.getJSONParams(this)
        params.addProperty("id", order.id)
        val future = API.createGetRequest(this, "orders/details", params)!!
        future.setCallback { e, result ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(this, result, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // The local order shadows the field, so the field keeps the order loaded in
                    // onCreate.
                    val defaultInstance = Realm.getDefaultInstance()
                    var order: Order? = null
                    defaultInstance.executeTransaction {
                        order = Order.fromJSON(defaultInstance, response.getAsJsonObject("order"))
                    }

                    // An unpaid order found through the preference trigger is silent, because
                    // confirmOrder is false then.
                    if (order!!.isPaid) {
                        Toast.makeText(this@SelfServiceQRPaymentActivity, "Pembayaran berhasil dilakukan", Toast.LENGTH_SHORT).show()
                        this@SelfServiceQRPaymentActivity.setResult(Activity.RESULT_OK)
                        this@SelfServiceQRPaymentActivity.finish()
                    } else if (confirmOrder) {
                        Toast.makeText(this@SelfServiceQRPaymentActivity, "Pembayaran belum kami terima", Toast.LENGTH_SHORT).show()
                    }
                    confirmOrder = false
                }
            })
        }
    }

    fun setupQrCode() {
        val preferences = Preferences(this)
        var qrCode = findViewById<ImageView>(R.id.qrCode)
        qrCode.setImageBitmap(QRCode.from(preferences.getString("paymentQRCode")).bitmap())

        var amountTextView = findViewById<TextView>(R.id.amountTextView)
        amountTextView.text = "Rp. ${Utils.addThousandSeparator(preferences.getFloat("paymentAmount"))}"

        // Expiry is compared in seconds. For example, an expiry 600 s after now gives a 600,000 ms
        // timer that ticks every second. A past expiry gives a negative interval.
        val currentTimestamp = System.currentTimeMillis() / 1000;
        setupCountDown(preferences.getLong("paymentExpiredTime") - currentTimestamp)
    }

    fun setupCountDown(interval: Long) {
        // Cancelling the old timer stops two timers running after a retry, which would each update
        // the text and finish the screen.
        countDownTimer?.cancel()
        countDownTimer = object: CountDownTimer(interval * 1000, 1000) {
            override fun onFinish() {
                Toast.makeText(this@SelfServiceQRPaymentActivity, "Waktu anda habis", Toast.LENGTH_SHORT).show()
                this@SelfServiceQRPaymentActivity.finish()
            }

            override fun onTick(millisUntilFinished: Long) {
                var countDownTextView = findViewById<TextView>(R.id.countDownTextView)
                // Integer division shows whole seconds remaining, rounded down.
                countDownTextView.text = "Sisa Waktu: ${millisUntilFinished / 1000}"
            }
        }.start()
    }

    fun retryTextViewOnClick(view: View) {
        // countRetry is not reset here, so a tap after one or two failures continues the earlier
        // count.
        getQRCodeData()
    }

    fun cancelButtonOnClick(view: View) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage("Yakin akan cancel?")
        // The order is cancelled only after the user confirms. "Tidak" just closes the dialog.
        alertDialogBuilder.setPositiveButton("Ya") { dialogInterface, i ->
            cancelOrder()
        }
        alertDialogBuilder.setNegativeButton("Tidak", null)
        alertDialogBuilder.show()
    }

    fun confirmButtonOnClick(view: View) {
        confirmOrder = true
        syncOrder()
    }

    fun cancelOrder() {
        val params = API.getJSONParams(this)
        params.addProperty("id", order.id)

        val dialog = LoadingDialog(this)
        dialog.show()
        // The screen finishes only on a successful response. Otherwise it stays open with the
        // countdown still running.
        val future = API.createPostRequest(this, "orders/cancel/", params)!!
        future.setCallback { e, result ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(this, result, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    Toast.makeText(this@SelfServiceQRPaymentActivity, "Transaksi telah dibatalkan", Toast.LENGTH_LONG).show()
                    this@SelfServiceQRPaymentActivity.finish()
                }
            })
        }
    }

    /**
     * super is not called, so back only shows the toast.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "Silahkan batalkan transaksi untuk kembali ke layar pesanan", Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        // Without this, the timer's onFinish could still show a toast and call finish after
        // destruction. Unregistering stops a later preference change from starting a sync for this
        // screen.
        countDownTimer?.cancel()
        countDownTimer = null
        Preferences(this).getPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }
}
