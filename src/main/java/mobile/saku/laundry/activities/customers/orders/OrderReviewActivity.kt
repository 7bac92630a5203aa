/*
 * Lets a customer rate an order with stars and an optional text, then returns to the customer home
 * screen. onCreate loads the order from the local store using the "orderID" extra and shows its
 * code. submitOnClick checks the input, posts the order id, rating and review to "orders/review/"
 * behind a loading dialog, and on success writes the returned order into Realm. It then restarts
 * MainCustomerActivity in a fresh task. submitOnClick reads the order field, so it relies on
 * onCreate having loaded it.
 */
package mobile.saku.laundry.activities.customers.orders

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.menu.MainCustomerActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Order

class OrderReviewActivity : AppCompatActivity() {
    lateinit var order: Order
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_review)

        // The extra falls back to 0 when absent, and a null result from Order.get makes the !!
        // throw, so the screen must be opened with the id of a stored order.
        order = Order.get(intent.getIntExtra("orderID", 0))!!

        findViewById<TextView>(R.id.titleTextView).text = "Review Order ${order.code}"
    }

    /**
     * Click handler with the View signature used for layout onClick attributes; it returns early,
     * with no request sent, when the review check fails.
     */
    fun submitOnClick(view: View) {
        val context = this
        val ratingBar = findViewById<RatingBar>(R.id.rating)
        // The rating bar's float value is truncated, so 2.5 stars becomes 2 and falls under the
        // check below.
        val rating = ratingBar.rating.toInt()
        val review = findViewById<EditText>(R.id.review)
        // Ratings of 0 to 2 need a review text; without one nothing is sent and the dialog asks
        // for it.
        if(rating < 3 && review.text.isEmpty()) {
            Alert.dialog(this, "Please enter review for us")
            return
        }

        // The dialog is shown before the request and dismissed first thing in the callback, so it
        // closes whether or not the call succeeds.
        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()

        val params = API.getJSONParams(context)
        params.addProperty("order", order.id)
        params.addProperty("rating", rating)
        params.addProperty("review", review.text.toString())

        // The !! throws if createPostRequest returns null.
        val future = API.createPostRequest(context, "orders/review/", params)!!
        // The exception argument is not read here; handleIonResponse decides whether the response
        // counts as success, and only onSuccess is overridden.
        future.setCallback { e, response ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // The whole response body is parsed as the order, and the write happens inside
                    // a transaction because Realm only allows changes inside one.
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction { _ ->
                        Order.fromJSON(realm, response)
                    }
                    Toast.makeText(this@OrderReviewActivity, "Terimakasih telah melakukan order di Saku Laundry", Toast.LENGTH_LONG).show()

                    val intent = Intent(this@OrderReviewActivity, MainCustomerActivity::class.java)
                    // Clearing the task means Back from home cannot return to this review or the
                    // screens that led to it.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            })
        }
    }
}
