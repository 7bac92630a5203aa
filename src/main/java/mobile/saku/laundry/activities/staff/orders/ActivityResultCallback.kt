/*
 * Ion completion callback tied to a StaffOrderDetailsActivity. When the request finishes, it first
 * dismisses the loading dialog. It then passes the response to API.handleIonResponse with an
 * ActivityResultResponseHandler, which reads activity and data back from this object.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.Intent
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils

internal class ActivityResultCallback<in T>(val activity: StaffOrderDetailsActivity, private val loadingDialog: LoadingDialog, val data: Intent): FutureCallback<Response<JsonObject>> {
    override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
        Utils.dismissDialog(loadingDialog)
        API.handleIonResponse(activity, response, ActivityResultResponseHandler(this))
    }
}
