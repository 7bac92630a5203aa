/*
 * Shows a payment QR code for one stored order, counts down to the payment's expiry and ends by
 * either confirming payment or cancelling the order. onCreate loads the order and calls
 * getQRCodeData, which asks the server for a payment and then hands the stored payment to
 * setupQrCode, which renders the QR code and starts the countdown timer. syncOrder fetches the
 * order again and closes the screen with RESULT_OK once it is paid; it runs when the
 * "paymentCompleted" preference key changes or when the user taps confirm. Reaching the expiry, or
 * confirming the cancel dialog, posts a cancellation and closes the screen.
 */
package mobile.saku.laundry.activities.self_services

import android.app.Activity
import android.content.DialogInterface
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
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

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
     * Set only by the confirm button, so the "not received" toast in syncOrder appears for
     * user-started checks and not for preference-triggered ones; cleared after every successful
     * sync.
     */
    var confirmOrder = false
    /**
     * Counts the responses that came back with a null payment; getQRCodeData stops at 3 and resets
     * it to 0.
     */
    var countRetry = 0
    private var countDownTimer: CountDownTimer? = null
    /**
     * Registered in onCreate and unregistered in onDestroy; only changes to the "paymentCompleted"
     * key start a sync.
     */
    private val preferenceListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(p0: SharedPreferences?, p1: String?) {
            if(p1 == "paymentCompleted") {
                syncOrder()
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_payment_self_service)

        // Defaults to id 0 when the extra is missing, and the !! throws if no stored order has
        // that id.
        order = Order.get(intent.getIntExtra("id",0))!!

        val preferences = Preferences(this)
        preferences.preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        getQRCodeData()
    }



    /**
     * For example, three null payments in a row raise countRetry to 1, 2 and 3, and the fourth
     * call shows the toast and resets the counter to 0, so a later tap on the retry text gets
     * three more tries.
     */
    fun getQRCodeData() {
        if(countRetry == 3){
            Toast.makeText(this,"Koneksi tidak stabil, tidak bisa menampilkan QR",Toast.LENGTH_LONG).show()
            countRetry  = 0
            return
        }
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val params = API.getJSONParams(this)
        params.addProperty("id", order.id)
        params.addProperty("amount",order.price)

        API.createGetRequest(this, "orders/get-qr",params)!!
            .setCallback (object : FutureCallback<Response<JsonObject>> {
                override fun onCompleted(e: java.lang.Exception?, result: Response<JsonObject>?) {
                    Utils.dismissDialog(loadingDialog)
                    API.handleIonResponse(this@SelfServiceQRPaymentActivity, result, object : API.responseHandler{
                        override fun onSuccess(response: JsonObject) {
                            // A null payment triggers an immediate new request with no delay
                            // between attempts.
                            if(response.get("payment").isJsonNull ){
                                countRetry++
                                getQRCodeData()
                            }else{
                                // setupQrCode reads the QR string, amount, account code and expiry
                                // back from Preferences, so it runs only after the payment has
                                // been saved.
                                Session.savePaymentActive(this@SelfServiceQRPaymentActivity,response.get("payment").asJsonObject)
                                setupQrCode()
                            }
                        }
                    })
                }
            })
    }

    /**
     * Fetches the order details and writes the returned order into Realm inside a transaction; the
     * order produced by that write decides whether the screen closes or stays open.
     */
    fun syncOrder(){
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        val parameters = API.getJSONParams(this)
        parameters.addProperty("id", order.id)
        API.createGetRequest(this, "orders/details", parameters)!!
            .setCallback(object : FutureCallback<Response<JsonObject>> {
                override fun onCompleted(e: java.lang.Exception?, result: Response<JsonObject>?) {
                    Utils.dismissDialog(loadingDialog)
                    API.handleIonResponse(this@SelfServiceQRPaymentActivity, result,object : API.responseHandler{
                        override fun onSuccess(response: JsonObject) {
                            var order : Order? = null
                            val realm = Realm.getDefaultInstance()
                            realm.executeTransaction(object : Realm.Transaction{
                                override fun execute(transactionRealm: Realm) {
                                    order = Order.fromJSON(realm,response.getAsJsonObject("order"))
                                }
                            })
                            // A paid order returns RESULT_OK to the caller and closes the screen,
                            // which also cancels the timer in onDestroy.
                            if(order!!.isPaid){
                                Toast.makeText(this@SelfServiceQRPaymentActivity,"Pembayaran berhasil dilakukan",Toast.LENGTH_SHORT).show()
                                setResult(RESULT_OK)
                                finish()
                            }else{
                                if(confirmOrder)
                                    Toast.makeText(this@SelfServiceQRPaymentActivity,"Pembayaran belum kami terima",Toast.LENGTH_SHORT).show()
                            }
                            confirmOrder = false
                            }
                        })
                }
            })
    }


    fun setupQrCode(){
        val preferences = Preferences(this)
        val qrCode = findViewById<ImageView>(R.id.qrCode)
        val qrCodeString = preferences.getString("paymentQRCode")
        val bmp = QRCode.from(qrCodeString).bitmap()
        qrCode.setImageBitmap(bmp)
        val amountText = findViewById<TextView>(R.id.amountTextView)
        amountText.text = "Rp. ${Utils.addThousandSeparator(preferences.getFloat("paymentAmount"))}"
        val qris = preferences.getString("paymentQrisAccountCode")
        // Show only the first four and last three characters of the account code
        val qrisFormat = qris.substring(0,4)+"****"+qris.substring(qris.length - 3 , qris.length)

        val qrisTextView = findViewById<TextView>(R.id.qrisTextView)
        qrisTextView.text = qrisFormat

        // The expiry is treated as epoch seconds: an expiry of 1000 with a current time of 880
        // gives a 120-second countdown, and a past expiry gives zero or less.
        val currentTime = System.currentTimeMillis()/1000
        setupCountDown(preferences.getLong("paymentExpiredTime") - currentTime)
    }

    fun setupCountDown(seconds : Long){
        // Cancelling the earlier timer keeps repeated QR loads from leaving several timers that
        // would each call cancelOrder.
        countDownTimer?.cancel()
        // With zero or fewer seconds, CountDownTimer calls onFinish right away, so an expired
        // payment cancels the order at once.
        countDownTimer = object : CountDownTimer(seconds * 1000,1000){
            override fun onFinish() {
                cancelOrder()
            }
            override fun onTick(p0: Long) {
                // The tick value is the remaining time in milliseconds, truncated to whole
                // seconds, so 119500 shows as 119.
                findViewById<TextView>(R.id.countDownTextView).text = "Sisa Waktu: ${p0/1000}"
            }
        }.start()
    }

    /**
     * Cancelling the timer here stops onFinish from posting a cancellation after the screen is
     * gone.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        Preferences(this).preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    /**
     * This does not reset countRetry; the counter is reset only when it reaches 3.
     */
    fun retryTextViewOnClick(view : View){
        getQRCodeData()
    }
    /**
     * Asks for confirmation first; the negative button has no listener and only closes the dialog.
     */
    fun cancelButtonOnClick(view : View){
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage("Yakin akan cancel?")
        dialog.setPositiveButton("Ya", object : DialogInterface.OnClickListener{
            override fun onClick(p0: DialogInterface?, p1: Int) {
                cancelOrder()
            }
        })
        dialog.setNegativeButton("Tidak",null)
        dialog.show()
    }
    fun confirmButtonOnClick(view : View){
        confirmOrder = true
        syncOrder()
    }

    /**
     * Sends a fixed "-" cancellation reason. On success the screen closes without setResult, so
     * the caller receives the default RESULT_CANCELED.
     */
    fun cancelOrder(){
        val parameters = API.getJSONParams(this)
        parameters.addProperty("id", order.id)
        parameters.addProperty("cancelation_reason","-")
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        API.createPostRequest(this, "orders/cancel/", parameters)!!
            .setCallback(object : FutureCallback<Response<JsonObject>>{
                override fun onCompleted(e: java.lang.Exception?,
                                         response: Response<JsonObject>?) {
                    Utils.dismissDialog(loadingDialog)
                    API.handleIonResponse(this@SelfServiceQRPaymentActivity,
                        response, object : API.responseHandler{
                            override fun onSuccess(response: JsonObject) {
                                Toast.makeText(
                                    this@SelfServiceQRPaymentActivity,
                                    "Transaksi telah dibatalkan",
                                    Toast.LENGTH_LONG
                                ).show()
                                finish()
                            }
                    })
                }
            })
    }


    /**
     * Without a call to super, the back button never leaves the screen; only payment or
     * cancellation closes it.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "Silahkan batalkan transaksi untuk kembali ke layar pesanan", Toast.LENGTH_LONG).show()
    }

    /**
     * Dismisses the loading dialog and, on a successful response, shows a paid toast, sets
     * RESULT_OK on the given activity and finishes it.
     */
    private inner class PaidCallback(private val activity : SelfServiceQRPaymentActivity,
                                     private val dialog: LoadingDialog)
        : FutureCallback<Response<JsonObject>>{

        override fun onCompleted(e: java.lang.Exception?, result: Response<JsonObject>?) {
            Utils.dismissDialog(dialog)
            API.handleIonResponse(activity,result,object : API.responseHandler{
                    override fun onSuccess(response: JsonObject) {
                        Toast.makeText(activity, "Transaksi berhasil dibayar", Toast.LENGTH_LONG).show()
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    }
                })
            }
        }

    fun setPaidOnClick(view : View){
    }
}
