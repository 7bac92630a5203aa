/*
 * After a successful purchase, starts MainStaffActivity with the new transaction's id and type
 * "qrCodePromotion".
 */
package mobile.saku.laundry.activities.staff.partner_promos

import android.content.Intent

import com.google.gson.JsonObject

import mobile.saku.laundry.activities.menu.MainStaffActivity
import mobile.saku.laundry.core.API

internal class SubmitTransactionResponseHandler (
    private val callback: SubmitTransactionCallback
) : API.responseHandler {
    override fun onSuccess (response: JsonObject) {
        val intent = Intent(callback.activity, MainStaffActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes the existing task, so Back cannot return to
        // the promo screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("id", response.get("id").asInt)
        intent.putExtra("type", "qrCodePromotion")
        callback.activity.startActivity(intent)
    }
}
