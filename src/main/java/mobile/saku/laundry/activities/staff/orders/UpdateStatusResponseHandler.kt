/*
 * On success, saves the response's "order" object to Realm with Order.fromJSON. It calls the
 * activity's setupUI from within the same executeTransaction block, so the screen refresh runs
 * before that transaction finishes.
 */
package mobile.saku.laundry.activities.staff.orders

import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.core.API
import mobile.saku.laundry.models.Order

class UpdateStatusResponseHandler internal constructor(private val callback: UpdateStatusCallback<*>) : API.responseHandler {

    override fun onSuccess(response: JsonObject) {
        val realm = Realm.getDefaultInstance()

        realm.executeTransaction {
            val orderJSON = response.getAsJsonObject("order")
            Order.fromJSON(realm, orderJSON)
            callback.activity.setupUI()
        }
    }


}
