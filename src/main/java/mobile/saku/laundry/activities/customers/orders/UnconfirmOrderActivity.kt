/*
 * Shown when an order stays unconfirmed, and lets the customer either retry or cancel it. The
 * order is loaded from local storage by the id extra. Retry posts to the retry endpoint and
 * returns RESULT_OK, and the caller then restarts its polling. Cancel first asks for confirmation,
 * then posts to the cancel endpoint, saves the returned order locally and restarts the customer
 * main screen on a fresh task. Both requests show a loading dialog, which is dismissed when the
 * response arrives and before the response is handled.
 */
package mobile.saku.laundry.activities.customers.orders

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.menu.MainCustomerActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Order

class UnconfirmOrderActivity : AppCompatActivity() {
    lateinit var order: Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unconfirm_order)
        // The order must already be stored locally; a null lookup ends in a NullPointerException
        // from the !! operator.
        order = Order.get(intent.getIntExtra("id", 0))!!
    }

    fun tryAgainLayoutOnClick(view: View) {
        val json = API.getJSONParams(this)
        // The request carries only the order id added to the common parameters from
        // API.getJSONParams.
        json.addProperty("id", order.id)
        val dialog = LoadingDialog(this)
        dialog.show()
        val future = API.createPostRequest(this, "orders/retry/", json)!!
        future.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // Dismissed before handling so the dialog closes whether the response succeeds or
                // fails.
                Utils.dismissDialog(dialog)
                API.handleIonResponse(this@UnconfirmOrderActivity, result,
                    object : API.responseHandler {
                        override fun onSuccess(response: JsonObject) {
                            // RESULT_OK tells RequestConfirmActivity to start a new round of
                            // polling.
                            setResult(RESULT_OK)
                            finish()
                        }
                    })
            }
        })
    }

    fun cancelLayoutOnClick(view: View) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Yakin membatalkan transaksi?")
        // The cancel request starts only after the positive button is chosen; the negative button
        // just closes the dialog.
        builder.setPositiveButton("Ya") { dialogInterface, i ->
            val json = API.getJSONParams(this)
            json.addProperty("id", order.id)
            val dialog = LoadingDialog(this)
            dialog.show()
            val future = API.createPostRequest(this, "orders/cancel/", json)!!
            future.setCallback(object : FutureCallback<Response<JsonObject>> {
                override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                    Utils.dismissDialog(dialog)
                    API.handleIonResponse(this@UnconfirmOrderActivity, result,
                        object : API.responseHandler {
                            override fun onSuccess(response: JsonObject) {
                                val realm = Realm.getDefaultInstance()
                                // Stores the server's copy of the order, with its new status,
                                // inside a transaction so local data matches the cancellation.
                                realm.executeTransaction {
                                    val json = response.getAsJsonObject("order")
                                    Order.fromJSON(realm, json)
                                }
                                Toast.makeText(this@UnconfirmOrderActivity, "Transaksi telah dibatalkan", Toast.LENGTH_LONG).show()

                                val intent = Intent(this@UnconfirmOrderActivity, MainCustomerActivity::class.java)
                                // Clears the back stack, so neither this screen nor the waiting
                                // screen remains reachable.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                                finish()
                            }
                        })
                }
            })
        }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    /**
     * Left empty so back cannot leave without choosing retry or cancel.
     */
    override fun onBackPressed() {

    }
}
