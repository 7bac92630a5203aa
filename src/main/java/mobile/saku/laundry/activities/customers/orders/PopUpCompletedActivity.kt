/*
 * Popup that asks the customer whether the delivered laundry is as expected. Accepting posts to
 * "orders/completed/", stores the returned order in Realm and opens OrderReviewActivity in a fresh
 * task. Choosing a complaint opens ComplaintActivity for a result and closes this popup when it
 * comes back with RESULT_OK. Back is ignored, so one of the two buttons has to be used. The order
 * field loaded in onCreate supplies the id for both paths.
 */
package mobile.saku.laundry.activities.customers.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Order

class PopUpCompletedActivity : AppCompatActivity() {
    lateinit var order: Order
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pop_up)

        // A null result from Order.get, including the lookup of id 0 when the extra is absent,
        // makes the !! throw.
        order = Order.get(intent.getIntExtra("orderID", 0))!!

        findViewById<TextView>(R.id.txtTitle).text = "Konfirmasi Pemesanan"
        findViewById<TextView>(R.id.message).text = "Apakah cucian yang diantar sudah sesuai?"
    }

    /**
     * The empty override ignores Back, so the customer must answer the question.
     */
    override fun onBackPressed() {
    }

    fun submitButtonOnClick(view: View) {
        val context = this@PopUpCompletedActivity
        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()

        val params = API.getJSONParams(context)
        // This endpoint takes the id under "order_id".
        params.addProperty("order_id", order.id)

        val future = API.createPostRequest(context, "orders/completed/", params)!!
        // The loading dialog is dismissed before the response is handled, so it closes on failure
        // too.
        future.setCallback { e, response ->
            Utils.dismissDialog(loadingDialog)

            API.handleIonResponse(this@PopUpCompletedActivity, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {

                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        Order.fromJSON(realm, response)
                    }

                    Toast.makeText(this@PopUpCompletedActivity, "Order berhasil di konfirmasi, terimakasih telah melakukan pemesanan", Toast.LENGTH_LONG).show()

                    // The accepted order is rated next; the review screen then returns home.
                    val intent = Intent(this@PopUpCompletedActivity, OrderReviewActivity::class.java)
                    // The review screen looks the order up by this id from Realm, where the
                    // updated copy was just written.
                    intent.putExtra("orderID", order.id)
                    // Clearing the task removes this popup and the screens below it, so Back from
                    // the review cannot return here.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)

                }

            })
        }
    }

    fun complaintOnClick(view: View) {
        val intent = Intent(this, ComplaintActivity::class.java)
        // ComplaintActivity receives the id under the key "id", not "orderID".
        intent.putExtra("id", order.id)
        startActivityForResult(intent, 0)
    }

    /**
     * The request code is not checked; any RESULT_OK closes the popup, and other results leave it
     * open for another choice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK) {
            finish()
        }
    }
}
