/*
 * Lets staff create an IoT bypass for one machine or for all machines. Tapping the machine field
 * opens MachineSelectionActivity with selectAll set. The chosen id comes back through
 * onActivityResult, is stored in machineID and is shown in the label. Submit refuses to send until
 * a machine has been picked, then posts to one of two endpoints depending on that id and closes
 * the screen with a toast on success.
 */
package mobile.saku.laundry.activities.staff.bypass

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_add_bypass.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.MachineSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Machine

class AddByPassActivity : BaseActivity() {

    /**
     * Null until a machine is picked; the value 0 means all machines were chosen.
     */
    var machineID: Int? = null
    /**
     * Created once in onCreate and reused for every submit.
     */
    lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_bypass)

        loadingDialog = LoadingDialog(this)
    }

    fun machineOnClick(view: View) {
        val intent = Intent(this, MachineSelectionActivity::class.java)
        intent.putExtra("selectAll", true)
        // The MACHINE request code lets onActivityResult recognise this picker's reply.
        startActivityForResult(intent, MACHINE)
    }

    fun submitButtonOnClick(view: View) {
        // A null id means the picker has not yet returned a result, so nothing is sent.
        if (machineID == null) {
            Alert.dialog(this, "Silahkan pilih dahulu mesin")
            return
        }

        val params = API.getJSONParams(this)

        // An id of 0 stands for all machines
        val endpoint: String
        // For example, id 0 posts to create-all with no machine property, while id 5 posts to
        // create with "machine": 5.
        if (machineID == 0) {
            endpoint = "bypass-machines/create-all/"
        } else {
            endpoint = "bypass-machines/create/"
            params.addProperty("machine", machineID)
        }

        loadingDialog.show()
        val future = API.createPostRequest(this, endpoint, params)!!
        future.setCallback { e, result ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(this, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    Toast.makeText(this@AddByPassActivity, "Bypass Iot berhasil dibuat", Toast.LENGTH_LONG).show()
                    finish()
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                MACHINE -> {
                    // getIntExtra falls back to 0, so a result that has no "id" extra is treated
                    // as all machines.
                    machineID = data!!.getIntExtra("id", 0)
                    if (machineID == 0) {
                        machineTextView.text = "Semua Mesin"
                    } else {
                        // Looks the machine up by id only to show its name in the label.
                        machineTextView.text = Machine.get(machineID!!)!!.name
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request code that tags the machine-picker result.
         */
        val MACHINE = 787221
    }

}
