/*
 * On a successful response, stores the returned "order" object in the default Realm and refreshes
 * the activity's UI, all inside one transaction. It then opens PrintOrderActivity for that order,
 * with the "pay" amount copied from the callback's intent.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.Intent
import com.google.gson.JsonObject
import io.realm.Realm
import mobile.saku.laundry.activities.staff.print.PrintOrderActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.models.Order

internal class ActivityResultResponseHandler(private val callback: ActivityResultCallback<*>): API.responseHandler {
    override fun onSuccess(response: JsonObject) {
        val realm: Realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            Order.fromJSON(realm, response.getAsJsonObject("order"))
            callback.activity.setupUI()

            val i = Intent(callback.activity, PrintOrderActivity::class.java)
            i.putExtra("id", callback.activity.order.id)
            // A missing "pay" extra yields 0.0.
            i.putExtra("pay", callback.data.getDoubleExtra("pay", 0.0))
            callback.activity.startActivity(i)
        }
    }
}
