/*
 * Lets staff change an order's delivery type and internal notes and sends them to the server. On
 * success it saves the order the server returns into Realm, then closes with RESULT_OK. The order
 * is read from the local database by the "id" extra when the screen opens. The spinner position is
 * translated to and from the stored delivery type code.
 */
package mobile.saku.laundry.activities.staff.orders

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Order

class SetDeliveryTypeOrderActivity : BaseActivity() {
    lateinit var order : Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_type_order)
        this.order = Order.get(intent.getIntExtra("id", 0))!!

        val notes = findViewById<EditText>(R.id.notes)
        notes.setText(this.order.internalNotes)

        val deliveryTypes = arrayOf(
            getResourcesString(this, R.string.delivery_type_with_driver),
            getResourcesString(this, R.string.delivery_type_self_pickup)
        )
        val deliveryTypeAdapter = ArrayAdapter(this, R.layout.simple_spinner, deliveryTypes)
        deliveryTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.typeSpinner).adapter = deliveryTypeAdapter

        val orderDeliveryType = this.order.deliveryType
        // Stored codes start at 1 while spinner positions start at 0. Code 1 (with driver) selects
        // position 0, code 2 (self pickup) selects position 1, and an unset code 0 stays at 0, so
        // the first entry is shown.
        val spinnerPosition = if (orderDeliveryType > 0) orderDeliveryType - 1 else orderDeliveryType
        findViewById<Spinner>(R.id.typeSpinner).setSelection(spinnerPosition)
    }

    fun finishButtonOnClick(view: View) {
        val jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("id", this.order.id)

        val deliveryTypeSpinner = findViewById<Spinner>(R.id.typeSpinner)
        // Reverses the mapping in onCreate: position 0 is sent as 1 and position 1 as 2.
        jsonParams.addProperty("delivery_type", deliveryTypeSpinner.selectedItemPosition + 1)

        val notes = findViewById<EditText>(R.id.notes)
        jsonParams.addProperty("internal_notes", notes.text.toString())

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val future = API.createPostRequest(this, "orders/set-delivery-type/", jsonParams)!!
        // The loading dialog is closed before the result is examined, so it also goes away on
        // errors.
        future.setCallback{ _, result ->
            loadingDialog.dismiss()

            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response : JsonObject) {
                    // delivery type has been updated so we store the returned order in the local db
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        // The updated order sits under the "order" key of the response and is
                        // passed to Order.fromJSON inside this transaction.
                        val orderObject = response.getAsJsonObject("order")
                        Order.fromJSON(realm, orderObject)
                        Toast.makeText(
                            this@SetDeliveryTypeOrderActivity,
                            getResourcesString(this@SetDeliveryTypeOrderActivity, R.string.delivery_type_submit_success_message),
                            Toast.LENGTH_LONG
                        ).show()

                        this@SetDeliveryTypeOrderActivity.setResult(RESULT_OK)
                        finish()
                    }
                }
            })
        }
    }
}
