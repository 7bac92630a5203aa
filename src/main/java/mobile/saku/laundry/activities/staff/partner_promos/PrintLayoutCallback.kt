/*
 * Runs when the last-partner-promo request finishes: it dismisses the loading dialog through
 * Utils.dismissDialog, then lets API.handleIonResponse route the result to a
 * PrintLayoutResponseHandler.
 */
package mobile.saku.laundry.activities.staff.partner_promos

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils

internal class PrintLayoutCallback (
    val activity: PartnerPromoActivity,
    val loadingDialog: LoadingDialog
) : FutureCallback<Response<JsonObject>> {
    override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
        Utils.dismissDialog(loadingDialog)

        API.handleIonResponse(activity, result, PrintLayoutResponseHandler(this))
    }
}
