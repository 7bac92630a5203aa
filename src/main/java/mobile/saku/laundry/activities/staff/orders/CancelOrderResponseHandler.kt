/*
 * On success, writes the response's "order" object into the default Realm inside a transaction. It
 * then calls setupUI on the callback's activity, so the screen is rebuilt from the stored result.
 */
package mobile.saku.laundry.activities.staff.orders

import com.google.gson.JsonObject
import io.realm.Realm
import mobile.saku.laundry.core.API
import mobile.saku.laundry.models.Order

// Callback functions handler
internal class CancelOrderResponseHandler(private val callback: CancelOrderCallback<*>): API.responseHandler {
    override fun onSuccess(response: JsonObject) {
        val realm: Realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            Order.fromJSON(realm, response.getAsJsonObject("order"))
            callback.activity.setupUI()
        }
    }
}
