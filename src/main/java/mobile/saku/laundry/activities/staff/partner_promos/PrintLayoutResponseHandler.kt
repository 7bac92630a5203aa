/*
 * Opens PrintPromoActivity for the last partner promo transaction, passing its code, name, mobile
 * number and price as extras. If the response has no "id", it shows a "Belum ada transaksi" toast
 * instead.
 */
package mobile.saku.laundry.activities.staff.partner_promos

import android.content.Intent
import android.widget.Toast

import com.google.gson.JsonObject

import mobile.saku.laundry.activities.staff.print.PrintPromoActivity
import mobile.saku.laundry.core.API

internal class PrintLayoutResponseHandler (
    private val callback: PrintLayoutCallback
) : API.responseHandler {
    override fun onSuccess(response: JsonObject) {
        // The check uses only "id", and the other fields are read afterwards without their own
        // checks.
        if (!response.has("id")) {
            Toast.makeText(callback.activity, "Belum ada transaksi", Toast.LENGTH_LONG).show()
            return
        }

        val intent = Intent(callback.activity, PrintPromoActivity::class.java)
        intent.putExtra("code", response.get("code").asString)
        intent.putExtra("name", response.get("name").asString)
        // The response field mobile_number is passed under the extra key "mobileNumber".
        intent.putExtra("mobileNumber", response.get("mobile_number").asString)
        intent.putExtra("price", response.get("price").asDouble)
        callback.activity.startActivity(intent)
    }
}
