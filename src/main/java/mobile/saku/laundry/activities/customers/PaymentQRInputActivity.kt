/*
 * Requests a QR code for the store whose ID is saved under employeeStoreID, after a confirmation
 * prompt. The positive button calls submit, which posts that ID to the stores/request-qr/ path
 * while a loading dialog shows. On success the screen returns RESULT_OK to its caller and closes;
 * all other outcomes are left to API.handleIonResponse.
 */
package mobile.saku.laundry.activities.customers

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils

class PaymentQRInputActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_qrinput)
    }

    fun submitButtonOnClick(view: View) {

        val builder = AlertDialog.Builder(this)
        builder.setMessage("Anda yakin?")
        builder.setPositiveButton("Ya", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    submit()
                }
            })
        // A null listener makes Batal just close the prompt without submitting.
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    fun submit()
    {
        val context = this@PaymentQRInputActivity

        val params = API.getJSONParams(context)
        params.addProperty("id", Preferences(context)
            .getInt("employeeStoreID"))

        val dialog = LoadingDialog(context)
        dialog.show()

        val request = API.createPostRequest(this,
            "stores/request-qr/", params)

        request!!.setCallback(object : FutureCallback<Response<JsonObject?>?>
        {
            override fun onCompleted(e: Exception?, result: Response<JsonObject?>?) {

                // The loading dialog is dismissed before the response is inspected, so it closes
                // on failure as well as on success.
                Utils.dismissDialog(dialog)

                API.handleIonResponse(context, result, object
                    : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {

                        // Only this success path finishes the screen; the caller sees RESULT_OK.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })
            }
        })
    }
}
