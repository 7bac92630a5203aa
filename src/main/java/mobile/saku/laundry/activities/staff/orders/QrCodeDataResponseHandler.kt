/*
 * Acts on a successful response. When it carries a non-null "payment" object, that object is saved
 * as the active payment in Session, and QrPaymentDisplayActivity opens for this order with
 * printing allowed. Otherwise a toast reports the code as expired.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.Intent
import android.widget.Toast
import com.google.gson.JsonObject
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.customers.QrPaymentDisplayActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.getResourcesString

internal class QrCodeDataResponseHandler(private val callback: QrCodeDataCallback<*>): API.responseHandler {
    override fun onSuccess(response: JsonObject) {
        // The "payment" key must exist; a JSON null value takes the toast branch.
        if (!response["payment"].isJsonNull) {
            Session.savePaymentActive(callback.activity, response["payment"].asJsonObject)
            val intent = Intent(callback.activity, QrPaymentDisplayActivity::class.java)
            intent.putExtra("canPrint", true)
            intent.putExtra("order", callback.activity.order.id)
            callback.activity.startActivity(intent)
        }
        else {
            Toast.makeText(
                callback.activity,
                callback.activity.getResourcesString(R.string.menu_staff_qr_expired_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
