/*
 * After a successful response, opens PrintOrderActivity for a single item. It passes the order id,
 * the callback's itemId, and the order code and user read from the response.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.Intent
import com.google.gson.JsonObject
import mobile.saku.laundry.activities.staff.print.PrintOrderActivity
import mobile.saku.laundry.core.API

internal class PrintItemResponseHandler(private val callback: PrintItemCallback<*>): API.responseHandler {
    override fun onSuccess(response: JsonObject) {
        val intent = Intent(callback.activity, PrintOrderActivity::class.java)
        intent.putExtra("id", callback.activity.order.id)
        intent.putExtra("itemId", callback.itemId)
        // Both "orderCode" and "orderUser" must be present in the response as strings.
        intent.putExtra("orderCode", response["orderCode"].asString)
        intent.putExtra("orderUser", response["orderUser"].asString)
        callback.activity.startActivity(intent)
    }
}
