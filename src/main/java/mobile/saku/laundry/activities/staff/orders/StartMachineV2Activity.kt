/*
 * Records a wash (type 1) or dry (type 0) machine start on the server, then switches the chosen
 * machine on or off through plain HTTP calls to the machine itself. onCreate reads intent extras
 * and the employee's store to pick one of four modes: IoT QR, IoT merchant, self-clean, or the
 * regular item/order flow. That mode decides the endpoint, the visible fields and the button
 * labels. The report button fills duration and calls reportMachine; a successful report either
 * closes the page or reveals the start button and sets successReportToServer, which then blocks
 * the back button. The start and stop buttons dispatch on the machine's integrationType, and stop
 * first posts machines/stop to the server. The fields machineID, createdByID, duration and
 * machineOrderId are shared state: the picker results, syncItem and the duration dialog fill them
 * before the requests read them.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.EmployeeSelectionActivity
import mobile.saku.laundry.activities.staff.MachineSelectionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.BaseEmployee
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.Machine
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Store

/**
 * All screen state lives in public fields of the activity. The methods that take a View are click
 * handlers, and none of them is called from inside this class.
 */
class StartMachineV2Activity : BaseActivity() {
    /**
     * Item whose start is reported. 0 means there is no item, which sends reportMachine to the
     * order-level extra wash/dry endpoints and makes calculateMachineDuration pass true to
     * getDuration.
     */
    var itemID = 0
    /**
     * Stays null until a machine comes from the intent (IoT QR, self-clean) or from
     * MachineSelectionActivity. reportMachine refuses to send while it is null unless hideMachine
     * is set, and the start, stop and refresh handlers dereference it with !!.
     */
    var machineID: Int? = null
    /**
     * Employee credited with the start. 0 means nobody is chosen, which blocks reportMachine
     * unless hideEmployee is set and keeps washed_by/dried_by out of the request.
     */
    var createdByID = 0
    /**
     * Assigned only when the intent carries an order extra, and reading it unassigned throws. The
     * itemID == 0 branch of reportMachine reads order.id, so callers of that flow must pass the
     * extra.
     */
    lateinit var order: Order
    var hideEmployee = false
    var hideMachine = false
    /**
     * Once true, onBackPressed refuses to leave. It is set after a successful report that keeps
     * the page open, and in IoT QR mode it is set already in onCreate.
     */
    var successReportToServer = false
    /**
     * True for store subscriptionType 4. In this mode a successful machine start keeps the page
     * open and shows the stop button instead of finishing.
     */
    var isIotMerchant = false
    /**
     * True for store subscriptionType 5. The machine and transaction then come fixed from the
     * intent.
     */
    var isIotQR = false
    var isSelfClean = false
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell a machine pick
     * from an employee pick.
     */
    val MACHINE = 1
    val CREATED_BY = 2
    /**
     * Gate checked by openMachineSelection and createdByOnClick; both do nothing while it is
     * false.
     */
    var isEnabled = true
    /**
     * Ordinal sent as machine_order_id for item starts. It starts from the intent (default 1),
     * syncItem replaces it with the server count plus one, and each successful report adds 1, so a
     * second report from the same page sends the next number.
     */
    var machineOrderId = 1
    /**
     * Enables toasts that print device URLs and parameters before each machine call.
     */
    var isShowLog: Boolean = false
    /**
     * Chooses wash (1) or dry (any other value) for the title, the endpoints and the wash_/dry_
     * parameter keys.
     */
    var type: Int = 0
    /**
     * Used as minutes: it is sent as min to type 1/5 devices, multiplied by 60 for type 2 and
     * posted as actual_duration. calculateMachineDuration or the self-clean dialog fills it.
     */
    var duration : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_machine)
        // The default 1 holds when the caller gives none. In the item flow, syncItem may overwrite
        // it later once the server replies.
        machineOrderId = intent.getIntExtra("machineOrderId", 1)

        val preferences = Preferences(this)
        // Needs the logged-in employee's store to be found locally; !! throws if Store.get returns
        // null. subscriptionType then picks the IoT mode below.
        val store = Store.get(preferences.getInt("employeeStoreID"))!!
        isIotMerchant = store.subscriptionType == 4
        isIotQR = store.subscriptionType == 5
        isSelfClean = intent.getBooleanExtra("is_self_clean", false)
        // Only employeeType 1 or a superuser sees the log toasts.
        isShowLog = preferences.getInt("employeeType") == 1 || preferences.getBoolean("isSuperuser")
        type = intent.getIntExtra("type", 0)
        // 1: Start Machine Wash Page
        // 0: Start Machine Dry Page
        if(type == 1) {
            findViewById<TextView>(R.id.titleTextView).text =
                getResourcesString(
                    this,
                    R.string.start_machine_choose_start_machine_wash
                )!!.toUpperCase()
        } else {
            findViewById<TextView>(R.id.titleTextView).text =
                getResourcesString(
                    this,
                    R.string.start_machine_choose_start_machine_dry
                )!!.toUpperCase()
        }

        // IoT QR takes the machine from the machineId extra and disables its field. The start
        // button shows before any report, and successReportToServer is set straight away.
        if (isIotQR) {
            machineID = intent.getIntExtra("machineId", 0)
            findViewById<TextView>(R.id.machineTextView).text =
                Machine.get(machineID!!)!!.name
            findViewById<View>(R.id.machineTextView).isEnabled = false
            findViewById<Button>(R.id.startButton).visibility = View.VISIBLE
            successReportToServer = true // to avoid exit from page, use this boolean value
        } else if (isIotMerchant || isSelfClean) {
            // Self-clean takes the machine from the machineID extra and hides its field. It leaves
            // only the employee choice, with a submit label on the report button.
            if (isSelfClean) {
                hideMachine = true
                machineID = intent.getIntExtra("machineID", 0)
                findViewById<TextView>(R.id.machineTextView).visibility = View.GONE
                findViewById<TextView>(R.id.titleTextView).text = getResourcesString(this, R.string.start_machine_choose_employee)!!.toUpperCase()
                findViewById<Button>(R.id.reportButton).text = getResourcesString(this, R.string.submit)!!.toUpperCase()
            }
        } else {
            // Regular flow: a positive item id starts syncItem, which refreshes machineOrderId
            // from the server in the background.
            itemID = intent.getIntExtra("id", 0)
            if (itemID > 0) {
                syncItem()
            }

            if (intent.hasExtra("order")) {
                order =
                    Order[intent.getIntExtra(
                        "order",
                        0
                    )]!!
            }

            // With hideEmployee the employee field disappears, and reportMachine no longer insists
            // on createdByID.
            hideEmployee = intent.getBooleanExtra("hideEmployee", false)
            if (hideEmployee) {
                findViewById<TextView>(R.id.createdByTextView).visibility =
                    View.GONE
            }

            // In the regular flow hideMachine comes from the store, while self-clean forced it to
            // true above. It relaxes the machine check in reportMachine and makes a successful
            // report finish the page instead of offering a start.
            hideMachine = store.hideMachine
            if (hideMachine) {
                findViewById<TextView>(R.id.machineTextView).visibility =
                    View.GONE
                findViewById<TextView>(R.id.titleTextView).text = getResourcesString(this, R.string.start_machine_choose_employee)!!.toUpperCase()
                findViewById<Button>(R.id.reportButton).text = getResourcesString(this, R.string.submit)!!.toUpperCase()
            }
        }

        // setupLabel runs after the title was set above, so an IoT merchant page ends with its own
        // hints and labels and a title that is not upper-cased.
        if(isIotMerchant) {
            setupLabel()
        }

        // The automatic open still goes through openMachineSelection's gate.
        if(intent.getBooleanExtra("autoOpenMachineList", false)) {
            openMachineSelection()
        }

        // When workers are not chosen by hand, the logged-in employee is credited and
        // createdByOnClick does nothing. The BaseEmployee lookup must find that employee or !!
        // throws.
        if (!preferences.getBoolean("employeeChooseWorker")) {
            createdByID = preferences.getInt("employeeID")
            findViewById<TextView>(R.id.createdByTextView).text =
                BaseEmployee[createdByID]!!.name
        }
    }

    /**
     * Fetches items/details for itemID and uses the reply only to set machineOrderId. The loading
     * overlay shows during the call and hides as soon as any reply or error arrives. A report made
     * before the reply lands still uses the intent's value. Example: on a wash page (type 1), a
     * reply with total_start_wash 2 sets machineOrderId to 3.
     */
    fun syncItem() {
        findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
            View.VISIBLE

        val context = this
        val params = API.getJSONParams(context)
        params.addProperty("id", itemID)
        API.createGetRequest(
            context,
            "items/details",
            params
        )!!
            .setCallback(object : FutureCallback<Response<JsonObject>> {
                override fun onCompleted(
                    e: Exception?,
                    r: Response<JsonObject>?
                ) {
                    val loadingView =
                        findViewById<RelativeLayout>(R.id.loadingLayout)
                    loadingView.visibility = View.GONE
                    // Failed or rejected replies go to API.handleIonResponse; onSuccess is the
                    // only place this callback changes page state.
                    API.handleIonResponse(
                        context,
                        r,
                        object : API.responseHandler {
                            override fun onSuccess(response: JsonObject) {
                                // 1: Start Machine Wash Page
                                // 0: Start Machine Dry Page
                                machineOrderId =
                                    if(type == 1)
                                        (response["total_start_wash"].asInt + 1)
                                    else
                                        (response["total_start_dry"].asInt + 1)
                            }
                        }
                    )
                }
            })
    }

    /**
     * Replaces the default hints and button texts with the IoT merchant wording and resets the
     * title by type without upper-casing. It is called only from onCreate when isIotMerchant.
     */
    fun setupLabel() {
        findViewById<TextView>(R.id.machineTextView).hint = getResourcesString(this, R.string.start_machine_hint)
        findViewById<TextView>(R.id.createdByTextView).hint = getResourcesString(this, R.string.start_machine_choose_employee)
        findViewById<Button>(R.id.reportButton).text = getResourcesString(this, R.string.start_machine_report_button_text)
        findViewById<Button>(R.id.startButton).text = getResourcesString(this, R.string.start_machine_start_button_text)
        findViewById<Button>(R.id.stopButton).text = getResourcesString(this, R.string.start_machine_stop_button_text)

        // 1: Start Machine Wash Page
        // 0: Start Machine Dry Page
        if(type == 1) {
            findViewById<TextView>(R.id.titleTextView).text =
                getResourcesString(
                    this,
                    R.string.start_machine_choose_start_machine_wash
                )
        } else {
            findViewById<TextView>(R.id.titleTextView).text =
                getResourcesString(
                    this,
                    R.string.start_machine_choose_start_machine_dry
                )
        }
    }


    /**
     * Computes duration first whenever a machine is known. Self-clean then asks for a typed
     * duration, which overwrites the computed one; every other mode reports straight away. With no
     * machine yet, duration keeps its last value and reportMachine's own check stops the request
     * unless hideMachine is set.
     */
    fun reportButtonOnClick(view: View) {
        machineID?.let { calculateMachineDuration(it) }
        if(isSelfClean) {
            showDurationDialog()
        } else {
            reportMachine()
        }
    }

    /**
     * An intent duration extra wins. Only when it is 0 or absent is the machine's getDuration
     * asked, with a flag that is true only in the regular flow without an item (the extra wash/dry
     * case). machineID must be non-null here. Example: a duration extra of 45 gives 45 with no
     * lookup; no extra on an extra-dry page gives machine.getDuration(true).
     */
    fun calculateMachineDuration(machineId : Int){
        duration = intent.getIntExtra("duration", 0)

        if(duration == 0){
            val machine = Machine.get(machineID!!)!!
            duration = machine.getDuration(
                (!isIotMerchant && !isIotQR && itemID == 0))
        }
    }

    /**
     * Validates the picks, builds one JSON body whose endpoint depends on the mode, posts it, and
     * on success either unlocks the start button or closes the page. The mode checks run in the
     * same order as onCreate: IoT merchant, IoT QR, self-clean, then the item/order flow. A
     * self-clean submit goes to the stores endpoint but still carries the wash_/dry_ keys added
     * below.
     */
    fun reportMachine() {
        // The machine is required unless hidden. The toast and return come before the loading
        // overlay or any request, so the page stays usable.
        if (machineID == null && !hideMachine) {
            Toast.makeText(
                this,
                getResourcesString(this, R.string.start_machine_required_message),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The employee check runs only after the machine check passes, so at most one toast shows
        // per tap.
        if (createdByID == 0 && !hideEmployee) {
            Toast.makeText(
                this,
                getResourcesString(this, R.string.start_machine_employee_required_message),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
            View.VISIBLE
        val context = this
        val params = API.getJSONParams(context)
        val url: String
        if (isIotMerchant) {
            // 1: Start Machine Wash Page
            // 0: Start Machine Dry Page
            url = if (type == 1) {
                "machines/add-wash-transaction/"
            } else {
                "machines/add-dry-transaction/"
            }
            // transaction_type is sent only when the caller passed a non-zero iotTransactionType.
            val iotTransactionType = intent.getIntExtra("iotTransactionType", 0)
            if(iotTransactionType != 0) {
                params.addProperty("transaction_type", iotTransactionType)
            }
        } else if (isIotQR) {
            // The transaction id comes from the intent and is 0 if absent; created_by is added
            // even when it is 0 and hideEmployee let it through.
            url = "machines/update-transaction-logs/"
            params.addProperty("transaction", intent.getIntExtra("transactionId", 0))
            params.addProperty("created_by", createdByID)
        } else if(isSelfClean) {
            url = "stores/self-clean-machine/"
            params.addProperty("machine", machineID)
            params.addProperty("created_by", createdByID)
        } else {
            // Order-level extra wash/dry sends order.id, so the order extra must be present. Notes
            // from the intent are set here and may be replaced below.
            if (itemID == 0) {
                // 1: Start Machine Wash Page
                // 0: Start Machine Dry Page
                url = if (type == 1) {
                    "orders/extra-wash/"
                } else {
                    "orders/extra-dry/"
                }
                params.addProperty("id", order.id)
                intent.getStringExtra("notes")?.also { params.addProperty("notes", it) }
            } else {
                // 1: Start Machine Wash Page
                // 0: Start Machine Dry Page
                url = if (type == 1) {
                    "items/set-start-wash-machine/"
                } else {
                    "items/set-start-dry-machine/"
                }
                // Item starts carry machineOrderId, which syncItem or earlier successful reports
                // may have changed from the intent's value.
                params.addProperty("item", itemID)
                params.addProperty("machine_order_id", machineOrderId)
            }
        }

        // Non-empty text in the notes field replaces any intent notes, because adding a key that
        // already exists to a Gson JsonObject overwrites it. Empty text leaves the intent notes as
        // they were.
        val notesEditText = findViewById<EditText>(R.id.notesEditText)
        notesEditText.text.toString().also { value ->
            if (value.isNotEmpty()) params.addProperty("notes", value)
        }

        // 1: Start Machine Wash Page
        // 0: Start Machine Dry Page
        if (type == 1) {
            // Every mode also gets the machine under wash_machine or dry_machine. When the machine
            // is hidden and unset, machineID is null here and Gson stores a JSON null.
            params.addProperty("wash_machine", machineID)
            // washed_by / dried_by are left out entirely for createdByID 0, unlike created_by
            // above.
            if (createdByID != 0) params.addProperty("washed_by", createdByID)
        } else {
            params.addProperty("dry_machine", machineID)
            if (createdByID != 0) params.addProperty("dried_by", createdByID)
        }

        // reportButtonOnClick has set the duration (typed in showDurationDialog for a self-clean)
        machineID?.let {
            // actual_duration is omitted whenever no machine is known, since no duration was
            // computed for that case.
            params.addProperty("actual_duration", duration)
        }

        // The loading overlay stays up until this callback, which hides it first on every path.
        API.createPostRequest(context, url, params, true, 20000)!!
            .setCallback { e, r ->
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                    View.GONE
                // A missing response and a response without a parsed body both show the same
                // server error and leave the page unchanged, so the user can press report again.
                if (r == null) {
                    Alert.dialog(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this@StartMachineV2Activity,
                            R.string.server_error_response_message
                        )
                    )
                    return@setCallback
                } else if (r.result == null) {
                    Alert.dialog(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this@StartMachineV2Activity,
                            R.string.server_error_response_message
                        )
                    )
                    return@setCallback
                }
                // Any status other than 200, 403 included, returns here before machineOrderId or
                // local data change.
                val code = r.headers.code()
                // UNAUTHORIZED
                if (code == 403) {
                    API.promptForLogin(this@StartMachineV2Activity)
                    return@setCallback
                } else if (code != 200) {
                    API.handleErrorResponse(this@StartMachineV2Activity, code, r.result)
                    return@setCallback
                }
                // Counted only on success, so a retry after a failure sends the same
                // machine_order_id.
                machineOrderId += 1
                val result = r.result
                // A returned order is written through Order.fromJSON inside a Realm transaction,
                // which Realm requires for any write.
                if (result.has("order")) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        Order.fromJSON(
                            realm,
                            r.result.getAsJsonObject(
                                "order"
                            )
                        )
                    }
                }
                // Pages that keep a machine, and self-clean pages, stay open: the start button
                // replaces the report button and back is locked, so the next step is starting the
                // machine. machineID is non-null here because the earlier check required a machine
                // unless it was hidden, and self-clean set it from the intent.
                if (!hideMachine || isSelfClean) {
                    Toast.makeText(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this@StartMachineV2Activity,
                            R.string.start_machine_success_report_message
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                    findViewById<Button>(R.id.reportButton).visibility =
                        View.GONE
                    findViewById<Button>(R.id.startButton).visibility =
                        View.VISIBLE
                    successReportToServer = true
                    val machine = Machine[machineID!!]!!
                    // The refresh link shows only on a page opened with fromIot for an
                    // integrationType 4 machine, and it drives refreshOnClick.
                    if (intent.getBooleanExtra("fromIot", false) && machine.integrationType == 4)
                        findViewById<View>(R.id.refreshTextView).visibility = View.VISIBLE
                } else {
                    // Hidden-machine pages have nothing to start, so a successful report closes
                    // them with RESULT_OK.
                    Toast.makeText(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this@StartMachineV2Activity,
                            R.string.start_machine_success_message
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
    }

    /**
     * Sends one fixed command to the machine's ipAddress on the default HTTP port (machine.port is
     * not used) and reports the outcome. Every branch hides the overlay. The bracketed suffixes
     * tell which check failed: [1] no response at all, [2] no body, [3] a status other than 200.
     */
    fun refreshOnClick(view: View) {
        val machine = Machine[machineID!!]!!
        findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
            View.VISIBLE
        val url =
            "http://" + machine.ipAddress + "/cm?user=admin&password=YOUR_PASSWORD&cmnd=pulsetime1%201"

        if(isShowLog) {
            Toast.makeText(this, "URL : $url", Toast.LENGTH_LONG).show()
        }

        // Device calls here and below wait up to 180000 ms (3 minutes) before Ion gives up.
        Ion.with(this)
            .load(url)
            .setTimeout(180000)
            .asString()
            .withResponse()
            .setCallback { e, response ->
                if (response == null) {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                        View.GONE
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_connect_machine_message
                        ) + "[1]"
                    )
                    return@setCallback
                } else if (response.result == null) {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                        View.GONE
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_connect_machine_message
                        ) + "[2]"
                    )
                    return@setCallback
                }
                if (response.headers.code() != 200) {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                        View.GONE
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_connect_machine_message
                        ) + "[3]"
                    )
                } else {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                        View.GONE
                    Toast.makeText(this, "Berhasil refresh", Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * Machine control happens only when the machine has an IP address and the user is not a
     * superuser; otherwise the start counts as done and the page closes with RESULT_OK. With the
     * store's two-step setting on, a cancel goes out first and the start follows 3000 ms later on
     * a Handler, whatever the cancel's outcome. Types 1 and 3 share the token-then-start path, 5
     * and 6 reuse the type 1 cancel, 4 starts with no cancel, and any other type does nothing.
     */
    fun startButtonOnClick(view: View) {
        val machine = Machine[machineID!!]
        val preferences = Preferences(
            this
        )
        if (!machine!!.ipAddress.isNullOrEmpty() && !preferences.getBoolean("isSuperuser")) {
            val is2StepMachineActive = preferences.getBoolean(
                "employeeStore2StepMachineIsActive"
            )
            if (machine.integrationType == 1 || machine.integrationType == 3) {
                if (is2StepMachineActive) {
                    stopMachineTypeOne(machine)
                    val loadingView =
                        findViewById<RelativeLayout>(R.id.loadingLayout)
                    loadingView.visibility = View.VISIBLE
                    // The overlay covers the 3 s wait, but the cancel's own callback hides it if
                    // the cancel replies sooner. connectToMachineTypeOne then shows the overlay
                    // again for the start.
                    Handler().postDelayed({
                        loadingView.visibility = View.GONE
                        connectToMachineTypeOne(machine)
                    }, 3000)
                } else {
                    connectToMachineTypeOne(machine)
                }
            } else if (machine.integrationType == 2) {
                if (is2StepMachineActive) {
                    // Type 2 cancels with its power-off command, then starts after the same 3 s
                    // delay.
                    stopMachineTypeTwo(machine)
                    val loadingView =
                        findViewById<RelativeLayout>(R.id.loadingLayout)
                    loadingView.visibility = View.VISIBLE
                    Handler().postDelayed({
                        loadingView.visibility = View.GONE
                        startMachineTypeTwo(machine)
                    }, 3000)
                } else {
                    startMachineTypeTwo(machine)
                }
            } else if (machine.integrationType == 4) {
                // Type 4 ignores the two-step setting and starts at once.
                startMachineTypeFour(machine)
            } else if (machine.integrationType == 5) {
                if (is2StepMachineActive) {
                    stopMachineTypeOne(machine)
                    val loadingView =
                        findViewById<RelativeLayout>(R.id.loadingLayout)
                    loadingView.visibility = View.VISIBLE
                    Handler().postDelayed({
                        loadingView.visibility = View.GONE
                        startMachineTypeFive(machine)
                    }, 3000)
                } else {
                    startMachineTypeFive(machine)
                }
            } else if (machine.integrationType == 6) {
                if (is2StepMachineActive) {
                    stopMachineTypeOne(machine)
                    val loadingView =
                        findViewById<RelativeLayout>(R.id.loadingLayout)
                    loadingView.visibility = View.VISIBLE
                    Handler().postDelayed({
                        loadingView.visibility = View.GONE
                        startMachineTypeSix(machine)
                    }, 3000)
                } else {
                    startMachineTypeSix(machine)
                }
            }
        } else {
            Toast.makeText(
                this,
                getResourcesString(
                    this,
                    R.string.start_machine_success_message
                ),
                Toast.LENGTH_SHORT
            ).show()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * First leg of a type 1/3 start: posts min (duration) and sta_id to /api/token on the
     * machine's ipAddress and port, and calls startMachineTypeOne only on HTTP 200. The overlay
     * stays up through that hand-off because startMachineTypeOne hides it in its own callback. On
     * failure the stop button appears so the machine can still be stopped, which also blocks the
     * machine picker.
     */
    private fun connectToMachineTypeOne(machine: Machine) {
        findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
            View.VISIBLE
        val url = "http://" + machine.ipAddress + ":" + machine.port + "/api/token"

        if(isShowLog) {
            Toast.makeText(this, "URL : $url\n" +
                    "PARAMS: min = $duration, sta_id = ${machine.staId}", Toast.LENGTH_LONG).show()
        }

        Ion.with(this)
            .load(url)
            .setTimeout(180000)
            .setBodyParameter("min", "$duration")
            .setBodyParameter("sta_id", "${machine.staId}")
            .asString()
            .withResponse()
            .setCallback { e, response ->
                if (response == null) {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                        View.GONE
                    Alert.dialog(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_connect_machine_message
                        ) + "[1]"
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                } else if (response.result == null) {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                        View.GONE
                    Alert.dialog(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_connect_machine_message
                        ) + "[2]"
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                }

                if (response.headers.code() != 200) {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                        View.GONE
                    Alert.dialog(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_connect_machine_message
                        ) + "[3]"
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                } else {
                    startMachineTypeOne(machine)
                }
            }
    }

    /**
     * Second leg of a type 1/3 start: posts sta_id to /api/start. It counts as started only with
     * HTTP 200 and a body containing OK; for example, status 200 with any other body shows the
     * unread-response message. On success an IoT merchant page stays open with the stop button,
     * and any other page closes with RESULT_OK. Every failure shows the stop button instead.
     */
    fun startMachineTypeOne(machine: Machine) {
        val url = "http://" + machine.ipAddress + ":" + machine.port + "/api/start"

        if(isShowLog) {
            Toast.makeText(this, "URL : $url\n" +
                    "PARAMS: sta_id = ${machine.staId}", Toast.LENGTH_LONG).show()
        }

        Ion.with(this)
            .load(url)
            .setTimeout(180000)
            .setBodyParameter("sta_id", "${machine.staId}")
            .asString()
            .withResponse()
            .setCallback { e, response ->
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                    View.GONE

                if (response == null) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                } else if (response.result == null) {
                    // A response with no body shows the exception text from Ion's Response instead
                    // of a fixed message.
                    Alert.dialog(this, response.exception.toString())
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                }

                val responseBody = response.result
                if (response.headers.code() != 200) {
                    Alert.dialog(this, responseBody.toString())
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                } else if (!responseBody.toString().contains("OK")) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                } else {
                    Toast.makeText(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_success_message
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    if(isIotMerchant) findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    else {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
    }

    /**
     * Sends one command URL that carries a seconds value together with power on. Only the status
     * code is checked, not the body. This method does not show the overlay itself; it only hides
     * it in the callback.
     */
    private fun startMachineTypeTwo(machine: Machine) {
        // Converts minutes to seconds and adds 100. Example: duration 30 gives 30 * 60 + 100 =
        // 1900.
        val lastDurationSecond = duration * 60 + 100
        val url =
            "http://" + machine.ipAddress + "/cm?user=admin&password=YOUR_PASSWORD&cmnd=backlog%20pulsetime1%20" + lastDurationSecond + "%3Bpower%20on"

        if(isShowLog) {
            Toast.makeText(this, "URL : $url", Toast.LENGTH_LONG).show()
        }

        Ion.with(this)
            .load(url)
            .setTimeout(180000)
            .asString()
            .withResponse()
            .setCallback { e, response ->
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                    View.GONE

                if (response == null) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                } else if (response.result == null) {
                    Alert.dialog(this, response.exception.toString())
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                }

                val responseBody = response.result
                if (response.headers.code() != 200) {
                    Alert.dialog(this, responseBody.toString())
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                } else {
                    Toast.makeText(
                        this,
                        getResourcesString(this, R.string.start_machine_success_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    if(isIotMerchant) findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    else {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
    }

    /**
     * No duration is sent, and a 200 status is the only test of success.
     */
    private fun startMachineTypeFour(machine: Machine) {
        val url =
            "http://" + machine.ipAddress + "/cm?user=admin&password=YOUR_PASSWORD&cmnd=power1%20on"

        if(isShowLog) {
            Toast.makeText(this, "URL : $url", Toast.LENGTH_LONG).show()
        }

        Ion.with(this)
            .load(url)
            .setTimeout(180000)
            .asString()
            .withResponse()
            .setCallback { e, response ->
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                    View.GONE

                if (response == null) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                } else if (response.result == null) {
                    Alert.dialog(this, response.exception.toString())
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                }
                val responseBody = response.result
                if (response.headers.code() != 200) {
                    Alert.dialog(this, responseBody.toString())
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                } else {
                    Toast.makeText(
                        this,
                        getResourcesString(this, R.string.start_machine_success_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    if(isIotMerchant) findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    else {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
    }

    /**
     * Uses the same /api/token call as connectToMachineTypeOne, but here it is the whole start:
     * success needs 200 and a body containing OK, and no /api/start call follows. Every branch
     * hides the overlay before showing its result.
     */
    private fun startMachineTypeFive(machine: Machine) {
        findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
            View.VISIBLE
        val url = "http://" + machine.ipAddress + ":" + machine.port + "/api/token"

        if(isShowLog) {
            Toast.makeText(this, "URL : $url\n" +
                    "PARAMS: min = $duration, sta_id = ${machine.staId}", Toast.LENGTH_LONG).show()
        }

        Ion.with(this)
            .load(url)
            .setTimeout(180000)
            .setBodyParameter("min", "$duration")
            .setBodyParameter("sta_id", "${machine.staId}")
            .asString()
            .withResponse()
            .setCallback { e, response ->
                if (response == null) {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                        View.GONE
                    Alert.dialog(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_connect_machine_message
                        ) + "[1]"
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                } else if (response.result == null) {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                        View.GONE
                    Alert.dialog(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_connect_machine_message
                        ) + "[2]"
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                }

                findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                    View.GONE

                val responseBody = response.result
                if (response.headers.code() != 200) {
                    Alert.dialog(this, responseBody.toString())
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                } else if (!responseBody.toString().contains("OK")) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                } else {
                    Toast.makeText(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_success_message
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    if(isIotMerchant) findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    else {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
        }
    }

    /**
     * Sends only the /api/start call, with no token call or duration. It hides the overlay in its
     * callback but never shows it, so the overlay is up only when the two-step path in
     * startButtonOnClick raised it.
     */
    private fun startMachineTypeSix(machine: Machine) {
        val url = "http://" + machine.ipAddress + ":" + machine.port + "/api/start"

        if(isShowLog) {
            Toast.makeText(this, "URL : $url\n" +
                    "PARAMS: sta_id = ${machine.staId}", Toast.LENGTH_LONG).show()
        }

        Ion.with(this)
            .load(url)
            .setTimeout(180000)
            .setBodyParameter("sta_id", "${machine.staId}")
            .asString()
            .withResponse()
            .setCallback { e, response ->
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                    View.GONE

                if (response == null) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                } else if (response.result == null) {
                    Alert.dialog(this, response.exception.toString())
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    return@setCallback
                }

                val responseBody = response.result
                if (response.headers.code() != 200) {
                    Alert.dialog(this, responseBody.toString())
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                } else if (!responseBody.toString().contains("OK")) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                    findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                } else {
                    Toast.makeText(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_success_message
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    if(isIotMerchant) findViewById<View>(R.id.stopButton).visibility = View.VISIBLE
                    else {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
    }

    /**
     * Uses the same gate as the start button: with no IP address, or for a superuser, it only
     * shows a toast and the page stays open.
     */
    fun stopButtonOnClick(view: View) {
        val machine = Machine[machineID!!]
        if (!machine!!.ipAddress.isNullOrEmpty() && !Preferences(
                this
            ).getBoolean("isSuperuser")
        ) {
            reportStopMachine(machine)
        } else {
            Toast.makeText(
                this,
                getResourcesString(
                    this,
                    R.string.start_machine_success_message
                ),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Server first: machines/stop must return 200 before the machine is told to stop, so a server
     * failure or refusal leaves the machine untouched. After that, types 1, 5 and 6 use the
     * /api/cancel call, 2 and 4 use their own command, and type 3 or any other type gets no
     * machine call.
     */
    fun reportStopMachine(machine: Machine) {
        findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
            View.VISIBLE
        val context = this
        val params = API.getJSONParams(context)
        params.addProperty("machine_id", machine.id)
        val url = "machines/stop/"
        API.createPostRequest(context, url, params, false, 20000)!!
            .setCallback { e, r ->
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                    View.GONE
                if (r == null) {
                    Alert.dialog(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this@StartMachineV2Activity,
                            R.string.server_error_response_message
                        )
                    )
                    return@setCallback
                } else if (r.result == null) {
                    Alert.dialog(
                        this@StartMachineV2Activity,
                        getResourcesString(
                            this@StartMachineV2Activity,
                            R.string.server_error_response_message
                        )
                    )
                    return@setCallback
                }
                val code = r.headers.code()
                // UNAUTHORIZED
                if (code == 403) {
                    API.promptForLogin(this@StartMachineV2Activity)
                    return@setCallback
                } else if (code != 200) {
                    API.handleErrorResponse(this@StartMachineV2Activity, code, r.result)
                    return@setCallback
                }
                if(machine.integrationType == 1 || machine.integrationType == 5 || machine.integrationType == 6){
                    stopMachineTypeOne(machine)
                } else if (machine.integrationType == 2){
                    stopMachineTypeTwo(machine)
                } else if(machine.integrationType == 4) {
                    stopMachineTypeFour(machine)
                }
            }
    }

    /**
     * Posts sta_id to /api/cancel; success needs 200 and a body containing OK. Unlike the start
     * calls it never touches the stop button or the page result, so it serves both as the stop
     * action and as the first step of a two-step start.
     */
    private fun stopMachineTypeOne(machine: Machine) {
        findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
            View.VISIBLE
        val url = "http://" + machine.ipAddress + ":" + machine.port + "/api/cancel"

        if(isShowLog) {
            Toast.makeText(this, "URL : $url\n" +
                    "PARAMS: sta_id = ${machine.staId}", Toast.LENGTH_LONG).show()
        }

        Ion.with(this)
            .load(url)
            .setTimeout(180000)
            .setBodyParameter("sta_id", "${machine.staId}")
            .asString()
            .withResponse()
            .setCallback { e, response ->
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                    View.GONE

                if (response == null) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                    return@setCallback
                } else if (response.result == null) {
                    Alert.dialog(this, response.exception.toString())
                    return@setCallback
                }

                val responseBody = response.result

                if (response.headers.code() != 200) {
                    Alert.dialog(this, responseBody.toString())
                } else if (!responseBody.toString().contains("OK")) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                } else {
                    Toast.makeText(
                        this,
                        getResourcesString(this, R.string.stop_machine_success_message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }

    /**
     * Sends a power-off command, and status 200 alone counts as success. This is also the type 2
     * first step of a two-step start.
     */
    private fun stopMachineTypeTwo(machine: Machine) {
        val url = "http://" + machine.ipAddress + "/cm?user=admin&password=YOUR_PASSWORD&cmnd=power%20off"

        if(isShowLog) {
            Toast.makeText(this, "URL : $url", Toast.LENGTH_LONG).show()
        }

        Ion.with(this)
            .load(url)
            .setTimeout(180000)
            .asString()
            .withResponse()
            .setCallback { e, response ->
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                    View.GONE

                if (response == null) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                    return@setCallback
                } else if (response.result == null) {
                    Alert.dialog(this, response.exception.toString())
                    return@setCallback
                }

                val responseBody = response.result

                if (response.headers.code() != 200) {
                    Alert.dialog(this, responseBody.toString())
                } else {
                    Toast.makeText(
                        this,
                        getResourcesString(this, R.string.stop_machine_success_message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }

    /**
     * Status 200 alone counts as success. Like the other stop calls it shows a long toast and
     * leaves the buttons and page result unchanged.
     */
    private fun stopMachineTypeFour(machine: Machine) {
        val url = "http://" + machine.ipAddress + "/cm?user=admin&password=YOUR_PASSWORD&cmnd=power1%20on"

        if(isShowLog) {
            Toast.makeText(this, "URL : $url", Toast.LENGTH_LONG).show()
        }

        Ion.with(this)
            .load(url)
            .setTimeout(180000)
            .asString()
            .withResponse()
            .setCallback { e, response ->
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility =
                    View.GONE

                if (response == null) {
                    Alert.dialog(
                        this,
                        getResourcesString(
                            this,
                            R.string.start_machine_error_unread_response_machine_message
                        )
                    )
                    return@setCallback
                } else if (response.result == null) {
                    Alert.dialog(this, response.exception.toString())
                    return@setCallback
                }

                val responseBody = response.result

                if (response.headers.code() != 200) {
                    Alert.dialog(this, responseBody.toString())
                } else {
                    Toast.makeText(
                        this,
                        getResourcesString(this, R.string.start_machine_success_message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }

    /**
     * Overrides back without calling super. After a successful report, or from the start in IoT
     * QR, the page refuses to close and asks for the machine to be started. Otherwise it closes
     * with RESULT_OK even when nothing was reported.
     */
    override fun onBackPressed() {
        if (successReportToServer) {
            Toast.makeText(
                this,
                getResourcesString(
                    this,
                    R.string.start_machine_start_machine_required_message
                ),
                Toast.LENGTH_LONG
            ).show()
        } else {
            setResult(
                Activity.RESULT_OK
            )
            finish()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK picks change state. The returned id (0 if absent) is looked up locally to
        // show its name, and !! throws if that row is missing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MACHINE) {
                machineID = data!!.getIntExtra("id", 0)
                findViewById<TextView>(R.id.machineTextView).text =
                    Machine[machineID!!]!!.name
            } else if (requestCode == CREATED_BY) {
                createdByID = data!!.getIntExtra("id", 0)
                findViewById<TextView>(R.id.createdByTextView).text =
                    BaseEmployee[createdByID]!!.name
            }
        }
    }

    fun machineOnClick(view: View) {
        openMachineSelection()
    }

    /**
     * The picker is blocked while isEnabled is false or the stop button is visible, which happens
     * after a failed start or a successful IoT merchant start, so the machine cannot change while
     * it may be running. It receives the page type and, in item flows, the item service's kilogram
     * as filterKilogram; the Item and its service must exist locally.
     */
    private fun openMachineSelection() {
        if (isEnabled && findViewById<Button>(R.id.stopButton).visibility != View.VISIBLE) {
            val intent = Intent(
                this,
                MachineSelectionActivity::class.java
            )
            intent.putExtra("type", type)
            if (itemID != 0) {
                val item = Item[itemID]
                val service =
                    item!!.service
                intent.putExtra("filterKilogram", service!!.kilogram)
            }
            startActivityForResult(intent, MACHINE)
        }
    }

    /**
     * Only stores with employeeChooseWorker set may pick an employee. Everywhere else onCreate has
     * already fixed createdByID to the logged-in employee.
     */
    fun createdByOnClick(view: View) {
        if (!isEnabled) return
        val preferences = Preferences(
            this
        )
        if (!preferences.getBoolean("employeeChooseWorker")) {
            return
        }
        startActivityForResult(
            Intent(this, EmployeeSelectionActivity::class.java),
            CREATED_BY
        )
    }

    /**
     * Asks self-clean staff for the duration. A whole number replaces the computed duration and
     * sends the report; empty or non-numeric text returns early, so nothing is sent but the dialog
     * still closes. Dismiss sends nothing and keeps the earlier duration. Example: typing 25 posts
     * actual_duration 25.
     */
    private fun showDurationDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView: View = layoutInflater.inflate(R.layout.input_dialog, null)
        builder.setView(dialogView)

        val editText: EditText = dialogView.findViewById<View>(R.id.input) as EditText

        builder.setTitle(getResourcesString(this, R.string.start_machine_input_duration_confirmation))
        builder.setPositiveButton(getResourcesString(this, R.string.yes)) { _, _ ->
            duration = editText.text.toString().toIntOrNull() ?: return@setPositiveButton
            reportMachine()
            return@setPositiveButton
        }
        builder.setNegativeButton(getResourcesString(this, R.string.dismiss), null)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Does nothing, so a tap routed here leaves the page unchanged.
     */
    fun loadingLayoutOnClick(view: View) {
    }
}
