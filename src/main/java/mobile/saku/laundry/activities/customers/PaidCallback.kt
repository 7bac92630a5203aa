/*
 * Handles the end of a payment request made through Ion. The loading dialog is closed first, then
 * API.handleIonResponse checks the response, and only a success shows the paid toast and moves on.
 * What happens next depends on the activity's intent extras, following the same branches as the
 * activity's preference listener.
 */
package mobile.saku.laundry.activities.customers

import android.app.Activity
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils

internal class PaidCallback(
    private val activity: QrPaymentDisplayActivity,
    private val dialog: LoadingDialog
): FutureCallback<Response<JsonObject>> {
    override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {

        Utils.dismissDialog(dialog)

        API.handleIonResponse(activity, result, object: API.responseHandler {
            override fun onSuccess(response: JsonObject) {
                Toast.makeText(activity, "Transaksi berhasil dibayar", Toast.LENGTH_LONG).show()

                // Promotion is checked before balancePayment, so an intent carrying both fetches
                // promotion details. With neither extra, the activity returns RESULT_OK to its
                // caller.
                if (activity.intent.hasExtra("promotion")) {
                    activity.getPromotionDetails()
                } else if (activity.intent.hasExtra("balancePayment")) {
                    activity.getBalancePaymentDetails()
                } else {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }
        })
    }
}
