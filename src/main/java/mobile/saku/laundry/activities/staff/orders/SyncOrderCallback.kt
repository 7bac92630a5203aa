/*
 * Ion callback for an order sync request. It dismisses the loading dialog, then passes the
 * response to API.handleIonResponse with a SyncOrderResponseHandler, which reaches the activity
 * through this callback; the exception e is never read.
 */
package mobile.saku.laundry.activities.staff.orders

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils

internal class SyncOrderCallback<T>(val activity: StaffOrderDetailsActivity, private val loadingDialog: LoadingDialog) : FutureCallback<Response<JsonObject>> {
    override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
        Utils.dismissDialog(loadingDialog)
        API.handleIonResponse(activity, response, SyncOrderResponseHandler(this))
    }
}
