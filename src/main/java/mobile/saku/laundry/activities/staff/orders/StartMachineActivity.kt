/*
 * Lets staff choose a machine and an employee for the wash or dry step of an order, records that
 * step on the backend, and then switches the physical machine on over the local network. onCreate
 * reads the intent extras and the store's hideMachine flag, and syncOrder then fetches how many
 * machines the order has already started so that machineOrderId can be set. The machine and
 * employee choices come back through onActivityResult into machineID and createdByID, and
 * reportButtonOnClick needs both before it posts to the server. If the store hides machines, a
 * successful post finishes the screen. Otherwise the report button is swapped for a start button,
 * and the start and stop handlers pick one of two HTTP integrations by the machine's
 * integrationType.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_start_machine.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.EmployeeSelectionActivity
import mobile.saku.laundry.activities.staff.MachineSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.BaseEmployee
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.Machine
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Store

class StartMachineActivity : BaseActivity() {
    /**
     * Stays null until a machine comes back from MachineSelectionActivity. Reporting is refused
     * while it is null unless the store hides machines, and the start and stop handlers
     * dereference it with !!.
     */
    var machineID: Int? = null
    /**
     * Employee id from EmployeeSelectionActivity. The value 0 means no employee has been picked
     * yet, and reportButtonOnClick stops there.
     */
    var createdByID: Int = 0
    lateinit var loadingDialog: LoadingDialog
    /**
     * The value 1 selects the washer endpoints and JSON keys, and every other value, including the
     * default 0, takes the dryer branch.
     */
    var type: Int = 0
    /**
     * When this is 0, the report is an extra wash or dry on the whole order rather than the start
     * of a single item step.
     */
    var itemID: Int = 0
    /**
     * Set only after the server accepts a report on a screen that shows machines. onBackPressed
     * checks it.
     */
    var successReportToServer: Boolean = false
    var hideMachine: Boolean = false
    /**
     * Sent as machine_order_id for item steps. It starts from the intent extra, defaulting to 1,
     * and is overwritten when syncOrder's response arrives.
     */
    var machineOrderId = 1
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    val MACHINE = 1
    val CREATED_BY = 2
    var logID = 0
    lateinit var order: Order
    /**
     * Gates the machine and employee pickers. Both click handlers return at once when it is false.
     */
    var isEnabled: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_machine)


        // get the type (washer or dryer) from the prev activity
        // 1 = washer
        type = intent.getIntExtra("type", 0)
        // get the item from the itemID param in the prev activity
        itemID = intent.getIntExtra("id", 0)
        machineOrderId = intent.getIntExtra("machineOrderId", 1)
        val orderId = intent.getIntExtra("order", 0)
        // The order must already exist locally under the passed id, or the !! throws before the
        // layout is filled in.
        order = Order.get(orderId)!!

        // Any type other than 1 gets the dryer title.
        if (type == 1) {
            this.titleTextView.text = "PILIH MESIN WASHER"
        } else {
            this.titleTextView.text = "PILIH MESIN PENGERING"
        }

        // The employee's store id from Preferences selects the Store whose hideMachine flag
        // reshapes the screen. A missing store throws on the !! below.
        val preferences = Preferences(this)
        val employeeStoreID = preferences.getInt("employeeStoreID")
        val store = Store.get(employeeStoreID)
        hideMachine = store!!.hideMachine
        // With machines hidden, only an employee is chosen, and the report button becomes the
        // final submit that ends the screen.
        if (hideMachine) {
            this.titleTextView.text = "PILIH PEGAWAI"
            val reportButton = findViewById<Button>(R.id.reportButton)
            reportButton.text = "SUBMIT"
        }

        // Shared by the report call and all machine calls. syncOrder uses its own separate dialog.
        loadingDialog = LoadingDialog(this)

        // The request is asynchronous, so a report sent before the response returns uses the
        // machineOrderId taken from the intent.
        syncOrder()
    }

    /**
     * Asks the items/details endpoint about the current order and derives the next machine order
     * number from the running start count for this type.
     */
    fun syncOrder() {
        val dialog = LoadingDialog(this)
        dialog.show()

        val json = API.getJSONParams(this)
        json.addProperty("id", order.id)
        val request = API.createGetRequest(this, "items/details", json)
        // The dialog is dismissed before the response is handed to API.handleIonResponse, which
        // calls onSuccess with the parsed object.
        request!!.setCallback { e, response ->
            Utils.dismissDialog(dialog)

            API.handleIonResponse(this, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {
                    // get the total number of the machine used for the current order
                    // it is used to gather the next machine id (when processing an item)
                    val total: JsonElement?
                    if (type == 1) {
                        // Washer and dryer keep separate counts, so the key is chosen by type.
                        total = response.get("total_start_wash_machine")
                    } else {
                        total = response.get("total_start_dry_machine")
                    }

                    // The next number is the count plus one. For example, total_start_dry_machine
                    // of 2 gives machineOrderId 3. A missing key throws on the !!.
                    machineOrderId = total!!.getAsInt() + 1
                }
            })
        }
    }

    /**
     * Checks the selections, builds the request body by transaction kind and machine type, and
     * posts it. On success it either finishes or reveals the start button.
     */
    fun reportButtonOnClick(view: View) {
        // A missing machine is only tolerated when the store hides machines.
        if (machineID == null && !hideMachine) {
            Toast.makeText(this, "Silahkan pilih dahulu mesin", Toast.LENGTH_SHORT).show()
            return
        }

        if (createdByID == 0) {
            Toast.makeText(this, "Silahkan pilih dahulu data karyawan", Toast.LENGTH_SHORT).show()
            return
        }

        loadingDialog.show()

        val json = API.getJSONParams(this)

        var url = "items/"
        // if this is an extra wash or extra dry transaction
        if (itemID == 0) {
            if (type == 1) {
                url = "orders/extra-wash/"
            } else {
                url = "orders/extra-dry/"
            }
            json.addProperty("id", order.id)
            // Notes are optional and taken straight from the launching intent. They are added only
            // when present.
            val reason = intent.getStringExtra("notes")
            if (reason != null)
                json.addProperty("notes", reason)
        }
        // else it's a NORMAL process start for wash/dry
        else {
            if (type == 1) {
                url += "set-start-wash-machine/"
            } else {
                url += "set-start-dry-machine/"
            }

            json.addProperty("item", itemID)
            json.addProperty("machine_order_id", machineOrderId)
        }

        // set the machine ID and employee
        if (type == 1) {
            // When machines are hidden, machineID can still be null here. Gson's addProperty then
            // stores a JSON null under the machine key.
            json.addProperty("wash_machine", machineID)
            json.addProperty("washed_by", createdByID)
        } else {
            json.addProperty("dry_machine", machineID)
            json.addProperty("dried_by", createdByID)
        }


        var request = API.createPostRequest(this, url, json, true)
        request!!.setCallback { e, response ->
            loadingDialog.dismissIfNeeded()

            // A null response or a null result is treated as no connection: a long toast, and
            // nothing else changes.
            if (response == null) {
                Toast.makeText(this, "Tidak bisa terhubung dengan server", Toast.LENGTH_LONG).show()
                return@setCallback
            }
            if (response.result == null) {
                Toast.makeText(this, "Tidak bisa terhubung dengan server", Toast.LENGTH_LONG).show()
                return@setCallback
            }

            val code = response!!.headers.code()

            // A 403 sends the user to log in. Every other non-200 code goes to
            // API.handleErrorResponse with the body.
            if (code == 403) {
                API.promptForLogin(this)
                return@setCallback
            }
            if (code != 200) {
                API.handleErrorResponse(this, code, response.result)
                return@setCallback
            }


            // Advances the local counter after an accepted report, so a further report from this
            // screen would carry the next number.
            machineOrderId += 1

            val result = response.result
            // Only item steps store their result. The response is parsed into the item record
            // inside a Realm transaction.
            if (itemID != 0) {
                val realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    Item.fromJSON(realm, result)
                }
            }

            // Hidden machines mean no device call is made, so the screen ends here with RESULT_OK.
            if (hideMachine) {
                Toast.makeText(this, "Mesin berhasil dinyalakan", Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                Toast.makeText(this, "Berhasil terhubung, silahkan nyalakan mesin", Toast.LENGTH_LONG).show()

                // The report button is replaced by the start button, so the same step cannot be
                // reported twice from this screen.
                val reportButton = findViewById<Button>(R.id.reportButton)
                reportButton.visibility = View.GONE
                val startButton = findViewById<Button>(R.id.startButton)
                startButton.visibility = View.VISIBLE

                successReportToServer = true
            }
        }
    }

    /**
     * The start button is only shown when hideMachine is false, and reporting then required a
     * machine, so machineID is set whenever this runs.
     */
    fun startButtonOnClick(view: View) {
        val machine = Machine.get(machineID!!)!!

        val preferences = Preferences(this)
        val ipAddress = machine.ipAddress
        // A machine is called only when it has an address and the user is not a superuser.
        // Integration type 1 takes the two-step token-then-start path, and any other type sends a
        // single command URL.
        if (!ipAddress.isNullOrEmpty() && !preferences.getBoolean("isSuperuser")) {
            if (machine.integrationType == 1) {
                connectToMachineTypeOne(machine)
            } else {
                startMachineTypeTwo(machine)
            }
        } else {
            // superusers and machines without an address skip the machine call
            sendRefId("token: TEST, start : TEST")
        }
    }

    /**
     * First step of integration type 1. It posts min and sta_id to the device's /api/token and,
     * only on code 200, continues to startMachineTypeOne. The loading dialog stays up across both
     * calls until the second callback dismisses it.
     */
    private fun connectToMachineTypeOne(machine: Machine) {
        loadingDialog.show()
        val duration = machine.duration
        val staId = machine.staId
        val url = "http://" + machine!!.ipAddress + ":" + machine.port + "/api/token"
        // Ion's timeout is in milliseconds, so each device call waits up to three minutes.
        Ion.with(this)
                .load(url)
                .setTimeout(180000)
                .setBodyParameter("min", duration.toString())
                .setBodyParameter("sta_id", staId.toString())
                .asString()
                .withResponse()
                .setCallback { e, response ->
                    val message =
                        "URL : " + url + "\n" +
                                "PARAMS: min = " + duration + ", sta_id = " + staId
                    // The URL and parameters are toasted on every reply, before the outcome is
                    // checked.
                    Toast.makeText(this@StartMachineActivity, message, Toast.LENGTH_LONG).show()

                    if (response == null) {
                        loadingDialog!!.dismissIfNeeded()
                        Alert.dialog(this@StartMachineActivity, "Gagal Koneksi ke Mesin[1]")
                        // Every failure reveals the stop button so the machine can be cancelled. A
                        // visible stop button also locks the machine picker.
                        val stopButton = findViewById<Button>(R.id.stopButton)
                        stopButton.visibility = View.VISIBLE
                        return@setCallback
                    }

                    if (response.result == null) {
                        loadingDialog!!.dismissIfNeeded()
                        Alert.dialog(this@StartMachineActivity, "Gagal Koneksi ke Mesin[2]")
                        val stopButton = findViewById<Button>(R.id.stopButton)
                        stopButton.visibility = View.VISIBLE
                        return@setCallback
                    }

                    val response_code = response.headers.code()

                    if (response_code == 200) {
                        startMachineTypeOne(machine)
                    } else {
                        loadingDialog!!.dismissIfNeeded()
                        Alert.dialog(this@StartMachineActivity, "Gagal Koneksi ke Mesin[3]")
                        val stopButton = findViewById<Button>(R.id.stopButton)
                        stopButton.visibility = View.VISIBLE
                    }
                }
    }

    private fun startMachineTypeTwo(machine: Machine) {
        // The minutes are converted to seconds plus 100. For example, a duration of 30 gives 30 *
        // 60 + 100 = 1900, sent in a backlog command followed by power on.
        val duration = (machine.duration * 60) + 100

        val url = "http://" + machine!!.ipAddress + "/cm?user=admin&password=YOUR_DEVICE_PASSWORD&cmnd=backlog%20pulsetime1%20" + duration + "%3Bpower%20on"
        Ion.with(this)
                .load(url)
                .setTimeout(180000)
                .asString()
                .withResponse()
                .setCallback { e, response ->
                    loadingDialog!!.dismissIfNeeded()

                    Toast.makeText(this@StartMachineActivity, "URL : " + url, Toast.LENGTH_LONG).show()

                    if (response == null) {
                        Alert.dialog(this@StartMachineActivity, "Response mesin tidak dapat dibaca")
                        val stopButton = findViewById<Button>(R.id.stopButton)
                        stopButton.visibility = View.VISIBLE
                        return@setCallback
                    }

                    if (response.result == null) {
                        // A null result without a null response shows the request's exception
                        // text.
                        Alert.dialog(this@StartMachineActivity, response.exception.toString())
                        val stopButton = findViewById<Button>(R.id.stopButton)
                        stopButton.visibility = View.VISIBLE
                        return@setCallback
                    }

                    val result = response.result
                    val response_code = response.headers.code()

                    // For this integration, code 200 alone counts as success, and the body is not
                    // inspected.
                    if (response_code != 200) {
                        Alert.dialog(this@StartMachineActivity, result!!.toString())
                        val stopButton = findViewById<Button>(R.id.stopButton)
                        stopButton.visibility = View.VISIBLE
                    } else {
                        Toast.makeText(this@StartMachineActivity, "Mesin berhasil dinyalakan", Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
    }

    /**
     * Second step of integration type 1. It posts sta_id to /api/start and treats the machine as
     * started only when the code is 200 and the body text contains OK.
     */
    fun startMachineTypeOne(machine: Machine) {
        val staId = machine.staId
        val url = "http://" + machine!!.ipAddress + ":" + machine.port + "/api/start"
        Ion.with(this)
                .load(url)
                .setTimeout(180000)
                .setBodyParameter("sta_id", staId.toString())
                .asString()
                .withResponse()
                .setCallback { e, response ->
                    loadingDialog!!.dismissIfNeeded()

                    val message = "URL : " + url + "\n" +
                            "PARAMS: sta_id = " + staId
                    Toast.makeText(this@StartMachineActivity, message, Toast.LENGTH_LONG).show()

                    if (response == null) {
                        Alert.dialog(this@StartMachineActivity, "Response mesin tidak dapat dibaca")
                        val stopButton = findViewById<Button>(R.id.stopButton)
                        stopButton.visibility = View.VISIBLE
                        return@setCallback
                    }

                    if (response.result == null) {
                        Alert.dialog(this@StartMachineActivity, response.exception.toString())
                        val stopButton = findViewById<Button>(R.id.stopButton)
                        stopButton.visibility = View.VISIBLE
                        return@setCallback
                    }

                    val result = response.result
                    val response_code = response.headers.code()

                    if (response_code != 200) {
                        Alert.dialog(this@StartMachineActivity, result!!.toString())
                        val stopButton = findViewById<Button>(R.id.stopButton)
                        stopButton.visibility = View.VISIBLE
                    } else if (!result!!.toString().contains("OK")) {
                        Alert.dialog(this@StartMachineActivity, "Response mesin tidak OK")
                        val stopButton = findViewById<Button>(R.id.stopButton)
                        stopButton.visibility = View.VISIBLE
                    } else {
                        Toast.makeText(this@StartMachineActivity, "Mesin berhasil dinyalakan", Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
    }

    /**
     * Mirrors startButtonOnClick, with the same address and superuser bypass. The bypass ends the
     * screen through sendRefId just as a start would.
     */
    fun stopButtonOnClick(view: View) {
        val machine = Machine.get(machineID!!)!!

        val ipAddress = machine.ipAddress
        if (!ipAddress.isNullOrEmpty() && !Preferences(this).getBoolean("isSuperuser")) {
            if (machine.integrationType == 1) {
                stopMachineTypeOne(machine)
            } else {
                stopMachineTypeTwo(machine)
            }
        } else {
            // superusers and machines without an address skip the machine call
            sendRefId("token: TEST, start : TEST")
        }
    }

    /**
     * Posts sta_id to /api/cancel for integration type 1. Outcomes are only reported, and buttons
     * and the activity result stay as they are.
     */
    private fun stopMachineTypeOne(machine: Machine) {
        loadingDialog.show()
        val staId = machine.staId
        val url = "http://" + machine!!.ipAddress + ":" + machine.port + "/api/cancel"
        Ion.with(this)
                .load(url)
                .setTimeout(180000)
                .setBodyParameter("sta_id", staId.toString())
                .asString()
                .withResponse()
                .setCallback { e, response ->
                    loadingDialog!!.dismissIfNeeded()
                    val message = "URL : " + url + "\n" +
                            "PARAMS: sta_id = " + staId
                    Toast.makeText(this@StartMachineActivity, message, Toast.LENGTH_LONG).show()

                    if (response == null) {
                        Alert.dialog(this@StartMachineActivity, "Response mesin tidak dapat dibaca")
                        return@setCallback
                    }

                    if (response.result == null) {
                        Alert.dialog(this@StartMachineActivity, response.exception.toString())
                        return@setCallback
                    }

                    val result = response.result
                    val response_code = response.headers.code()

                    if (response_code != 200) {
                        Alert.dialog(this@StartMachineActivity, result!!.toString())
                    } else if (!result!!.toString().contains("OK")) {
                        Alert.dialog(this@StartMachineActivity, "Response mesin tidak OK")
                    } else {
                        Toast.makeText(this@StartMachineActivity, "Mesin berhasil dimatikan", Toast.LENGTH_LONG).show()
                    }
                }
    }

    private fun stopMachineTypeTwo(machine: Machine) {
        // Integration type 2 stops with a single power off command. No sta_id is sent, although
        // the toast below prints it.
        val url = "http://" + machine!!.ipAddress + "/cm?user=admin&password=YOUR_DEVICE_PASSWORD&cmnd=power%20off"
        Ion.with(this)
                .load(url)
                .setTimeout(180000)
                .asString()
                .withResponse()
                .setCallback { e, response ->
                    loadingDialog!!.dismissIfNeeded()
                    val message = "URL : " + url + "\n" +
                            "PARAMS: sta_id = " + machine.staId
                    Toast.makeText(this@StartMachineActivity, message, Toast.LENGTH_LONG).show()

                    if (response == null) {
                        Alert.dialog(this@StartMachineActivity, "Response mesin tidak dapat dibaca")
                        return@setCallback
                    }

                    if (response.result == null) {
                        Alert.dialog(this@StartMachineActivity, response.exception.toString())
                        return@setCallback
                    }

                    val result = response.result
                    val response_code = response.headers.code()

                    if (response_code != 200) {
                        Alert.dialog(this@StartMachineActivity, result!!.toString())
                    } else {
                        Toast.makeText(this@StartMachineActivity, "Mesin berhasil dimatikan", Toast.LENGTH_LONG).show()
                    }
                }
    }

    /**
     * Shared success exit for the bypass path: it shows a toast, sets RESULT_OK and finishes.
     */
    fun sendRefId(refId: String) {
        Toast.makeText(this, "Mesin berhasil dinyalakan", Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onBackPressed() {
        // After a successful report on a screen that shows machines, Back is refused, so the
        // screen can only close through a machine start or a bypass.
        if (successReportToServer) {
            Toast.makeText(this, "Silahkan nyalakan mesin terlebih dahulu", Toast.LENGTH_LONG).show()
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled pickers change nothing. Each returned id is looked up locally for its display
        // name, and an unknown id throws on the !!.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MACHINE) {
                machineID = data!!.getIntExtra("id", 0)
                this.machineTextView.text = Machine.get(machineID!!)!!.name
            } else if (requestCode == CREATED_BY) {
                createdByID = data!!.getIntExtra("id", 0)
                this.createdByTextView.text = BaseEmployee.get(createdByID)!!.name
            }
        }
    }

    fun machineOnClick(view: View) {
        if (!isEnabled) return

        val stopButton = findViewById<Button>(R.id.stopButton)
        // The stop button only appears after a failed machine call, and from then on the machine
        // can no longer be changed.
        if (stopButton.visibility == View.VISIBLE) return

        val intent = Intent(this, MachineSelectionActivity::class.java)
        intent.putExtra("type", type)
        // when dealing with itemized transaction, filter the machines by the item's service weight
        if (itemID != 0) {
            val item = Item.get(itemID)!!
            val service = item.service
            intent.putExtra("filterKilogram", service!!.kilogram)
        }

        startActivityForResult(intent, MACHINE)
    }

    /**
     * Opens the employee picker, and the result arrives under the CREATED_BY request code.
     */
    fun createdByOnClick(view: View) {
        if (!isEnabled) return

        val intent = Intent(this, EmployeeSelectionActivity::class.java)
        startActivityForResult(intent, CREATED_BY)
    }
}
