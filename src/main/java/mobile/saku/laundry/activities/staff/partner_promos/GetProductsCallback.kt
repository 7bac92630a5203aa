/*
 * Runs when the request for the partner promotion list finishes: it closes the loading dialog
 * first, then passes the response to API.handleIonResponse along with a
 * GetProductsResponseHandler.
 */
package mobile.saku.laundry.activities.staff.partner_promos

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog

internal class GetProductsCallback (
    val activity: PartnerPromoActivity,
    val loadingDialog: LoadingDialog
) : FutureCallback<Response<JsonObject>> {
    override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
        loadingDialog.dismiss()

        API.handleIonResponse(activity, result, GetProductsResponseHandler(this))
    }
}
