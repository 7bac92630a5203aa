/*
 * Sends a complaint about one locally stored order to the server. onCreate must first load the
 * order from the "id" extra. The click handler then posts the order id and complaint text to
 * "orders/complaint/" while a loading dialog is shown. On success it saves the returned order into
 * Realm, sets RESULT_OK and closes.
 */
package mobile.saku.laundry.activities.customers.orders

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Order
import io.realm.Realm

class ComplaintActivity : AppCompatActivity() {
    lateinit var order: Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)

        // A missing "id" extra falls back to 0, and the non-null assertion throws if Order.get
        // finds no matching order, so the order must already be stored.
        order = Order.get(intent.getIntExtra("id", 0))!!
    }

    fun complaintOnClick(view: View) {
        val complaint = findViewById<EditText>(R.id.complaint)
        // Only an exactly empty text is rejected; text of only spaces is still sent.
        if (complaint.text.toString() == "") {
            Alert.dialog(this, "Harap isi keluhan Anda.")
            return
        }

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        val params = API.getJSONParams(this)
        params.addProperty("order", order.id)
        params.addProperty("complaint", complaint.text.toString())
        val request: Future<Response<JsonObject>> = API.createPostRequest(this, "orders/complaint/", params)!!
        request.setCallback(FutureCallback<Response<JsonObject>> { e, result ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(this@ComplaintActivity, result, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    Realm.getDefaultInstance().executeTransaction { Order.fromJSON(it, response) }
                    Toast.makeText(this@ComplaintActivity, "Laporkan berhasil dikirim, mohon tunggu informasi lebih lanjut", Toast.LENGTH_LONG).show()
                    // RESULT_OK is set only on this success path.
                    setResult(RESULT_OK)
                    finish()
                }
            })
        })
    }
}
