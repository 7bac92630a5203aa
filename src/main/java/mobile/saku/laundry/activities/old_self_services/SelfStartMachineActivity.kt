/*
 * Lets a self-service user choose a machine for an item and start it, then records the start with
 * the server. onCreate loads the item and derives typeCode, which machineOnClick passes to
 * MachineSelectionActivity; onActivityResult stores the chosen machine. startButtonOnClick then
 * chains three calls: a token request to the machine, a start request, and reportMachineLog to the
 * backend. Only a 200 from that last call sets RESULT_OK and finishes. loadingDialog is shown
 * before the chain and dismissed at each failure or at the end.
 */
package mobile.saku.laundry.activities.old_self_services

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.staff.MachineSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.models.Machine
import mobile.saku.laundry.models.SelfServiceItem

class SelfStartMachineActivity : AppCompatActivity() {

    lateinit var item: SelfServiceItem
    lateinit var loadingDialog: LoadingDialog
    var machine: Machine? = null
    // 1 = washing machine, 2 = dryer
    var typeCode: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_start_machine)
        // Looks the item up by the "id" extra, which defaults to 0 if it is absent; the !! throws
        // if SelfServiceItem.get returns null.
        item = SelfServiceItem.get(intent.getIntExtra("id", 0))!!
        // Item types 1 and 3 give code 1 (washer); any other type, for example 2, gives code 2
        // (dryer).
        typeCode = if (item.type == 1) {
            1
        } else if (item.type == 3) {
            1
        } else {
            2
        }
        loadingDialog = LoadingDialog(this)
    }

    fun startButtonOnClick(view: View) {
        // machine is set only in onActivityResult, so a machine must be picked before starting.
        if (machine == null) {
            Alert.dialog(this, "Silahkan pilih mesin lebih dahulu")
            return
        }

        loadingDialog.show()
        val thisAct = this
        machine!!.let {
            val tokenUrl = "http://${it.ipAddress}:${it.port}/api/token"
            // Step one posts the duration in minutes and sta_id to the machine's own /api/token.
            // Only a 200 with a body moves on to startMachine, and the dialog stays open across
            // that handoff. The suffixes [1] to [3] tell a null response, a null body and a
            // non-200 apart.
            Ion.with(this)
                    .load(tokenUrl)
                    .setTimeout(180 * 1000)
                    .setBodyParameter("min", item.machineDuration.toString())
                    .setBodyParameter("sta_id", it.staId.toString())
                    .asString()
                    .withResponse()
                    .setCallback{ _, response ->
                        if (response == null) {
                            loadingDialog.dismissIfNeeded()
                            Alert.dialog(thisAct, "Gagal Koneksi ke Mesin[1]")
                        } else if (response.result == null) {
                            loadingDialog.dismissIfNeeded()
                            Alert.dialog(thisAct, "Gagal Koneksi ke Mesin[2]")
                        } else if (response.headers.code() != 200) {
                            loadingDialog.dismissIfNeeded()
                            Alert.dialog(thisAct, "Gagal Koneksi ke Mesin[3]")
                        } else {
                            startMachine()
                        }
                    }
        }
    }

    /**
     * Step two, called only from the token callback. The dialog is dismissed on every outcome.
     * Only a 200 whose body contains "OK" goes on to reportMachineLog, and a non-200 shows the raw
     * body text.
     */
    fun startMachine() {
        val thisAct = this
        machine!!.let {
            val startUrl = "http://${it.ipAddress}:${it.port}/api/start"
            Ion.with(this)
                    .load(startUrl)
                    .setTimeout(180 * 1000)
                    .setBodyParameter("sta_id", it.staId.toString())
                    .asString()
                    .withResponse()
                    .setCallback { _, response ->
                        loadingDialog.dismissIfNeeded()
                        if (response == null) {
                            Alert.dialog(thisAct, "Response mesin tidak dapat dibaca")
                        } else if (response.result == null) {
                            val exc = response.exception
                            Alert.dialog(thisAct, exc.toString())
                        } else {
                            val result = response.result.toString()
                            if (response.headers.code() != 200) {
                                Alert.dialog(thisAct, result)
                            } else if (result.contains("OK")) {
                                reportMachineLog()
                            } else {
                                Alert.dialog(thisAct, "Response mesin tidak OK")
                            }
                        }
                    }
        }
    }

    /**
     * Step three reshows the dialog that startMachine dismissed. typeCode picks both the endpoint
     * and the field name, so a washer start always pairs "set-start-wash-machine" with
     * "wash_machine".
     */
    fun reportMachineLog() {
        loadingDialog.show()
        val thisAct = this
        val params = API.getJSONParams(this)
        val newLogUrl = if (typeCode == 1) {
            "items/set-start-wash-machine/"
        } else {
            "items/set-start-dry-machine/"
        }
        params.addProperty("item", item.id)
        if (typeCode == 1) {
            params.addProperty("wash_machine", machine!!.id)
        } else {
            params.addProperty("dry_machine", machine!!.id)
        }
        val future = API.createPostRequest(this, newLogUrl, params)
        future!!.setCallback { _, response ->
                    loadingDialog.dismissIfNeeded()
                    if (response == null) {
                        Toast.makeText(thisAct, "Tidak bisa terhubung dengan server", Toast.LENGTH_LONG).show()
                    } else if (response.result == null) {
                        Toast.makeText(thisAct, "Tidak bisa terhubung dengan server", Toast.LENGTH_LONG).show()
                    } else {
                        val code = response.headers.code()
                        // A 403 prompts a new login, and a 200 returns RESULT_OK to the caller.
                        // Any other code goes to API.handleErrorResponse with the JSON body.
                        if (code == 403) {
                            API.promptForLogin(thisAct)
                        } else if (code == 200) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            val result: JsonObject = response.result
                            API.handleErrorResponse(thisAct, code, result)
                        }
                    }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Any request code is accepted as long as the result is RESULT_OK. The !! on data and
            // machine throws if no intent comes back or the id is not found.
            machine = Machine.get(data!!.getIntExtra("id", 0))
            val v = findViewById<TextView>(R.id.machineTextView)!!
            v.text = machine!!.name
        }
    }

    fun machineOnClick(view: View) {
        val intent = Intent(this, MachineSelectionActivity::class.java)
        // Sends typeCode as "type"; the pick comes back through onActivityResult with request code
        // 1.
        intent.putExtra("type", typeCode)
        startActivityForResult(intent, 1)
    }
}
