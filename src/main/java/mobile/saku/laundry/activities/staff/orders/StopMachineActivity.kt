/*
 * Lets staff choose a machine and, optionally, the employee credited with the action, then stops
 * that machine in two steps. First the stop is reported to the server, and only on HTTP 200 does a
 * direct HTTP request go to the machine's own address. Choices come back through onActivityResult
 * under the MACHINE and CREATED_BY request codes and are kept in machineID and createdByID, which
 * stopButtonOnClick and reportStopMachine read. integrationType picks the machine request: 1, 5
 * and 6 go to stopMachineTypeOne, 2 to stopMachineTypeTwo, 4 to stopMachineTypeFour, and any other
 * value gets no machine request. Each network step shows loadingDialog and dismisses it in its
 * callback.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.EmployeeSelectionActivity
import mobile.saku.laundry.activities.staff.MachineSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.BaseEmployee
import mobile.saku.laundry.models.Machine

class StopMachineActivity : BaseActivity() {
    /**
     * Set in onCreate to true when employeeType is 1 or isSuperuser is set; while true, each
     * machine request toasts its URL before it is sent.
     */
    var isShowLog = false
    /**
     * Request code for the employee picker; it differs from MACHINE so onActivityResult can tell
     * the two replies apart.
     */
    val CREATED_BY = 124
    /**
     * Stays 0 until onCreate fixes it or a selection returns; sent to the server as created_by.
     */
    var createdByID = 0
    val MACHINE = 122
    /**
     * Stays 0 until a machine is chosen.
     */
    var machineID = 0
    lateinit var loadingDialog: LoadingDialog
    lateinit var preferences: Preferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_machine)
        loadingDialog = LoadingDialog(this)
        preferences = Preferences(this)
        val isStaff = preferences.getInt("employeeType") == 1
        val isSuperUser = preferences.getBoolean("isSuperuser")
        isShowLog = isStaff || isSuperUser
        val titleTextView = findViewById<View>(R.id.titleTextView) as TextView
        titleTextView.text = getResourcesString(R.string.start_machine_hint)
        // When workers can't be chosen, the logged-in employee becomes the creator at once and
        // createdByOnClick ignores taps; the !! throws if the stored employeeID has no local
        // record.
        if (!preferences.getBoolean("employeeChooseWorker")) {
            createdByID = preferences.getInt("employeeID")
            val createdByTextView = findViewById<View>(R.id.createdByTextView) as TextView
            createdByTextView.text = BaseEmployee.get(createdByID)!!.name
        }
    }

    fun stopButtonOnClick(view: View) {
        // With no machine chosen, or no local record for machineID, the tap does nothing and shows
        // no message.
        val machine = Machine.get(this.machineID) ?: return
        // Every machine URL starts with the IP address, so a machine without one is stopped before
        // anything is reported to the server.
        if (machine.ipAddress.isNullOrEmpty()) {
            Toast.makeText(this, getResourcesString(R.string.stop_machine_ip_address_required_message), Toast.LENGTH_LONG).show()
        } else {
            reportStopMachine(machine)
        }
    }

    fun createdByOnClick(view: View) {
        if (!preferences.getBoolean("employeeChooseWorker")) {
            return
        }
        val createdByIntent = Intent(this, EmployeeSelectionActivity::class.java)
        this.startActivityForResult(createdByIntent, this.CREATED_BY)
    }

    fun reportStopMachine(machine: Machine) {
        loadingDialog.show()
        val params = API.getJSONParams(this)
        params.addProperty("machine_id", machine.id)
        // The order id comes from the starting intent; it is 0 if the extra is missing.
        params.addProperty("id", intent.getIntExtra("orderId", 0))
        params.addProperty("created_by", createdByID)
        // Type 1 sends the machine id as wash_machine and any other type sends it as dry_machine,
        // both alongside machine_id.
        if (machine.type == 1) {
            params.addProperty("wash_machine", machine.id)
        } else {
            params.addProperty("dry_machine", machine.id)
        }
        val activity = this
        // Uses a 20000 ms timeout; the !! throws if createPostRequest returns null.
        val request = API.createPostRequest(this, "orders/stop-machine/", params, false, 20000)
        request!!.setCallback(object : FutureCallback<Response<JsonObject>?> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
                // Dismissed before any branch, so the dialog never outlives the request, whatever
                // the outcome.
                loadingDialog.dismissIfNeeded()
                // A missing response and a missing result show the same server error; the
                // exception e is never read.
                if (response == null) {
                    Alert.dialog(activity, activity.getResourcesString(R.string.server_error_response_message))
                } else if (response.result == null) {
                    Alert.dialog(activity, activity.getResourcesString(R.string.server_error_response_message))
                } else {
                    val responseCode = response.headers.code()
                    // A 403 leads to a login prompt instead of an error dialog.
                    if (responseCode == 403) {
                        API.promptForLogin(activity)
                    } else if (responseCode != 200) {
                        val result = response.result
                        API.handleErrorResponse(activity, responseCode, result)
                    } else {
                        val typeOneIntegrationTypes: MutableList<Int?> = ArrayList()
                        typeOneIntegrationTypes.add(1)
                        typeOneIntegrationTypes.add(5)
                        typeOneIntegrationTypes.add(6)
                        // For example, integrationType 5 calls stopMachineTypeOne, while 3 ends
                        // here after a successful report with no further message.
                        if (typeOneIntegrationTypes.contains(machine.integrationType)) {
                            stopMachineTypeOne(machine)
                        } else if (machine.integrationType == 2) {
                            stopMachineTypeTwo(machine)
                        } else if (machine.integrationType == 4) {
                            stopMachineTypeFour(machine)
                        }
                    }
                }
            }
        })
    }

    private fun stopMachineTypeFour(machine: Machine) {
        // Shown again for the machine request, which may wait up to 180000 ms (three minutes).
        loadingDialog.show()
        val activity = this
        // Builds a command URL on the machine's IP with no port.
        val url = "http://" + machine.ipAddress + "/cm?user=admin&password=PASSWORD_PLACEHOLDER&cmnd=power1" + "%20on"
        if (isShowLog) {
            Toast.makeText(this, "URL : " + url, Toast.LENGTH_LONG).show()
        }
        Ion.with(this).load(url).setTimeout(180000).asString().withResponse()
                .setCallback { responseException, response ->
                    loadingDialog.dismissIfNeeded()
                    // This toast shows the URL on every completion, whatever isShowLog is.
                    Toast.makeText(activity, url, Toast.LENGTH_LONG).show()
                    // A missing response shows the unread-response message, a missing result shows
                    // the exception text, a non-200 status shows the body, and 200 shows the
                    // success toast.
                    if (response == null) {
                        Alert.dialog(activity, activity.getResourcesString(R.string.start_machine_error_unread_response_machine_message))
                    } else if (response.result == null) {
                        val throwable = response.exception
                        Alert.dialog(activity, throwable.toString())
                    } else {
                        val result = response.result
                        val code = response.headers.code()
                        if (code != 200) {
                            Alert.dialog(activity, result.toString())
                        } else {
                            Toast.makeText(activity, activity.getResourcesString(R.string.stop_machine_success_message), Toast.LENGTH_LONG).show()
                        }
                    }
                }
    }

    private fun stopMachineTypeTwo(machine: Machine) {
        loadingDialog.show()
        val activity = this
        // Follows the same flow as stopMachineTypeFour and differs only in the command part of the
        // URL.
        val url = "http://" + machine.ipAddress + "/cm?user=admin&password=PASSWORD_PLACEHOLDER&cmnd=power%20off"
        if (isShowLog) {
            Toast.makeText(this, "URL : " + url, Toast.LENGTH_LONG).show()
        }
        Ion.with(this).load(url).setTimeout(180000).asString().withResponse()
                .setCallback { responseException, response ->
                    loadingDialog.dismissIfNeeded()
                    Toast.makeText(activity, url, Toast.LENGTH_LONG).show()
                    if (response == null) {
                        Alert.dialog(activity, activity.getResourcesString(R.string.start_machine_error_unread_response_machine_message))
                    } else if (response.result == null) {
                        val throwable = response.exception
                        Alert.dialog(activity, throwable.toString())
                    } else {
                        val result = response.result
                        val code = response.headers.code()
                        if (code != 200) {
                            Alert.dialog(activity, result.toString())
                        } else {
                            Toast.makeText(activity, activity.getResourcesString(R.string.stop_machine_success_message), Toast.LENGTH_LONG).show()
                        }
                    }
                }
    }


    private fun stopMachineTypeOne(machine: Machine) {
        loadingDialog.show()
        val activity = this
        // Targets the machine's IP and port and sends min and sta_id as form body parameters; the
        // reply is parsed as JSON.
        val url = "http://" + machine.ipAddress + ":" + machine.port + "/api/cancel"
        if (isShowLog) {
            Toast.makeText(this, "URL : " + url + "\nPARAMS: sta_id = " + machine.staId + " min = " + machine.duration, Toast.LENGTH_LONG).show()
        }
        Ion.with(this).load(url).setTimeout(180000)
                .setBodyParameter("min", machine.duration.toString())
                .setBodyParameter("sta_id", machine.staId.toString()).asJsonObject().withResponse()
                .setCallback { responseException, response ->
                    loadingDialog.dismissIfNeeded()
                    // Each failure stage is tagged, [1] no response, [2] no JSON result, [3] a
                    // non-200 status, so otherwise identical messages can be told apart.
                    if (response == null) {
                        Alert.dialog(activity, activity.getResourcesString(R.string.start_machine_error_connect_machine_message) + "[1]")
                    } else if (response.result == null) {
                        Alert.dialog(activity, activity.getResourcesString(R.string.start_machine_error_connect_machine_message) + "[2]")
                    } else {
                        val code = response.headers.code()
                        if (code != 200) {
                            Alert.dialog(activity, activity.getResourcesString(R.string.start_machine_error_connect_machine_message) + "[3]")
                        } else {
                            Toast.makeText(activity, activity.getResourcesString(R.string.stop_machine_success_message), Toast.LENGTH_LONG).show()
                        }
                    }
                }
    }

    /**
     * Always returns RESULT_OK to the caller, whether or not a machine was stopped.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Results that are not OK are ignored; data!! and the get!! calls assume the picker returned
     * an id that exists locally.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == MACHINE) {
                machineID = data!!.getIntExtra("id", 0)
                val machineTextView = findViewById<View>(R.id.machineTextView) as TextView
                machineTextView.text = Machine.get(this.machineID)!!.name
            } else if (requestCode == CREATED_BY) {
                createdByID = data!!.getIntExtra("id", 0)
                val createdByTextView = findViewById<View>(R.id.createdByTextView) as TextView
                createdByTextView.text = BaseEmployee.get(this.createdByID)!!.name
            }
        }
    }

    fun machineOnClick(view: View) {
        val machineIntent = Intent(this, MachineSelectionActivity::class.java)
        // The isStop extra is set to true for MachineSelectionActivity.
        machineIntent.putExtra("isStop", true)
        this.startActivityForResult(machineIntent, this.MACHINE)
    }
}
