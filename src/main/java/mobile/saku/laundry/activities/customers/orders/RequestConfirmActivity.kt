/*
 * Polls the server for one order's status until it is confirmed, then saves the order locally and
 * returns to the customer main screen. getConfirmOrder starts a repeating timer that calls
 * checkStatus; each call sends a details request and counts one attempt. When the count reaches
 * 12, the timer stops and UnconfirmOrderActivity opens for a result. A RESULT_OK from that screen
 * restarts polling with a fresh count. The shared timer is cancelled on confirmation, on timeout
 * and in onDestroy.
 */
package mobile.saku.laundry.activities.customers.orders

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm

import java.util.Timer
import java.util.TimerTask

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.menu.MainCustomerActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.models.Order

class RequestConfirmActivity : AppCompatActivity() {
    lateinit var loadingDialog: LoadingDialog
    /**
     * Replaced on each getConfirmOrder call; onDestroy cancels it, which relies on onCreate having
     * started polling first.
     */
    lateinit var timer: Timer
    /**
     * Counts requests sent since polling last started, so together with the 5000 ms period it sets
     * how long the wait lasts.
     */
    var totalAttempt: Int = 0
    /**
     * Falls back to 0 when the intent has no orderID extra.
     */
    var orderID: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_confirm)
        orderID = intent.getIntExtra("orderID", 0)
        getConfirmOrder()
    }

    fun getConfirmOrder() {
        // Reset so a restart after the retry screen gets a full new set of attempts.
        totalAttempt = 0
        timer = Timer()
        // Poll the order status every 5 seconds
        timer.schedule(object: TimerTask() {
            // Runs on the Timer's own background thread, first with no delay and then every 5000
            // ms.
            override fun run() {
                checkStatus()
            }
        }, 0, 5000)
    }

    fun checkStatus() {
        // Example: calls at 0, 5, …, 55 s raise the count to 12, so the call at 60 s stops the
        // timer and opens the retry screen; request code 123 is not checked in onActivityResult.
        if (totalAttempt == 12) {
            timer.cancel()
            val intent = Intent(this, UnconfirmOrderActivity::class.java)
            intent.putExtra("id", orderID)
            startActivityForResult(intent, 123)
        }

        val json = API.getJSONParams(this)
        json.addProperty("id", orderID)
        val future = API.createGetRequest(this, "orders/details/", json)!!
        future.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                API.handleIonResponse(this@RequestConfirmActivity, result,
                    object : API.responseHandler {
                        override fun onSuccess(response: JsonObject) {
                            val status = response.getAsJsonObject("order").get("status")

                            // Compared with the enum ordinal, so the server's status numbers must
                            // match the declaration order of Order.Status.
                            if (status.asInt == Order.Status.CONFIRMED.ordinal) {
                                timer.cancel()

                                val realm = Realm.getDefaultInstance()
                                realm.executeTransaction {
                                    val order = Order.fromJSON(realm, response.get("order").asJsonObject)

                                    Toast.makeText(this@RequestConfirmActivity, "Order telah dikonfirmasi, driver sedang dalam perjalanan", Toast.LENGTH_LONG).show()

                                    val intent = Intent(this@RequestConfirmActivity, MainCustomerActivity::class.java)
                                    // Clears the back stack so the customer cannot return to this
                                    // waiting screen.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    intent.putExtra("orderID", order.id)
                                    startActivity(intent)
                                    finish()
                                }
                            }
                        }
                    })
            }
        })
        // Counted when the request is sent, not when its response arrives.
        totalAttempt += 1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful retry restarts polling; any other result leaves the timer stopped.
        if (resultCode != RESULT_OK) return
        getConfirmOrder()
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Left empty so the back button cannot leave while waiting for confirmation.
     */
    override fun onBackPressed() {

    }

}
