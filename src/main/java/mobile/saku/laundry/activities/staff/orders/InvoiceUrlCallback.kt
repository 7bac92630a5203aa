/*
 * Completion callback that closes the loading dialog first. It then routes the response through
 * API.handleIonResponse to an InvoiceUrlResponseHandler, which uses activity to share the returned
 * link as text.
 */
package mobile.saku.laundry.activities.staff.orders

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils

internal class InvoiceUrlCallback<in T>(val activity: StaffOrderDetailsActivity, private val loadingDialog: LoadingDialog): FutureCallback<Response<JsonObject>> {
    override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
        Utils.dismissDialog(loadingDialog)
        API.handleIonResponse(activity, response, InvoiceUrlResponseHandler(this))
    }
}
