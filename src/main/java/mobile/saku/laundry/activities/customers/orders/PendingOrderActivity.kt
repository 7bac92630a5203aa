/*
 * Waits for the server to confirm a placed order by polling it, then stores the confirmed order
 * and finishes with RESULT_OK. onResume starts a Timer that calls checkStatus, and onPause cancels
 * it, so polling only runs while the screen is in front. checkStatus requests "orders/details/"
 * for orderID and acts only on the confirmed status. The cancel button asks for confirmation,
 * stops polling and hands off to Order.cancel. Back finishes with RESULT_CANCELED. orderID and
 * timer are the state shared by the lifecycle methods, the click handlers and the callbacks.
 */
package mobile.saku.laundry.activities.customers.orders

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject

import io.realm.Realm

import java.util.Timer
import java.util.TimerTask

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.models.Order

class PendingOrderActivity : AppCompatActivity() {
    /**
     * Set from the intent in onCreate and read by every poll and by the cancel action; 0 if the
     * extra is absent.
     */
    var orderID = 0
    /**
     * Assigned in onResume, which runs after onCreate and before the user can tap, so onPause and
     * the cancel dialog find it initialised.
     */
    lateinit var timer: Timer
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pending_order)

        orderID = intent.getIntExtra("orderID", 0)
        val order = Order.get(orderID)!!
        findViewById<TextView>(R.id.codeTextView).text = "KODE ORDER: ${order.code}"
    }

    /**
     * Called from the Timer's task, so it starts on the timer thread rather than the UI thread.
     */
    fun checkStatus() {
        val context = this@PendingOrderActivity
        val params = API.getJSONParams(context)
        params.addProperty("id", orderID)
        val future = API.createGetRequest(context, "orders/details/", params)!!

        future.setCallback { e, response ->
            API.handleIonResponse(this@PendingOrderActivity, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    val status = response.getAsJsonObject("order").get("status")
                    // The server's integer is compared with the enum ordinal, so the server
                    // numbering must match the declaration order of Order.Status. Any other status
                    // is ignored and the next tick asks again.
                    if(status.asInt == Order.Status.CONFIRMED.ordinal) {
                        // Stops further ticks once confirmation has been seen.
                        timer.cancel()
                        val realm = Realm.getDefaultInstance()
                        realm.executeTransaction { _ ->
                            Order.fromJSON(realm, response.get("order").asJsonObject)
                            Toast.makeText(this@PendingOrderActivity, "Order telah dikonfirmasi, driver sedang dalam perjalanan", Toast.LENGTH_LONG).show()
                            setResult(RESULT_OK)
                            finish()
                        }
                    }
                }
            })
        }
    }

    fun cancelOnClick(view: View) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage("Yakin akan cancel?")

        // The timer is cancelled before Order.cancel so polling stops while the order is being
        // cancelled.
        alertDialog.setPositiveButton("Ya", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int){
                timer.cancel()
                val order = Order.get(orderID)!!
                order.cancel(this@PendingOrderActivity)
            }
        })

        // A null listener just closes the dialog and leaves polling running.
        alertDialog.setNegativeButton("Tidak", null)

        alertDialog.show()
    }

    override fun onPause() {
        super.onPause()
        // A cancelled Timer cannot be rescheduled, so onResume starts a new one.
        timer.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Poll the order status every 5 seconds until it is confirmed
        timer = Timer()
        val task = object: TimerTask() {
            override fun run() {
                checkStatus()
            }
        }
        timer.schedule(task, 0, 5000)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Tells the caller the screen was left without confirmation, as opposed to the RESULT_OK
        // set in checkStatus.
        setResult(RESULT_CANCELED)
        finish()
    }
}
