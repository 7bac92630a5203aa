/*
 * Lists locally stored laundry machines and starts or stops one by sending an HTTP request
 * straight to the machine or to a configured local gateway, without going through a server.
 * onCreate builds the machine list from Realm, then narrows it by type and by the user's search
 * text; the adapter always reads the shared `machines` field. A tap calls startMachine or
 * stopMachine, which pick a request sequence by the saved `offlineModeIntegration` value. Each
 * request shows the loading dialog, and its Ion callback dismisses it and shows an alert or toast.
 * A countdown closes the screen when the stored offline expiry time is reached.
 */
package mobile.saku.laundry.activities.offlines

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response

import io.realm.Realm
import io.realm.RealmResults

import java.util.Date

import kotlinx.android.synthetic.main.activity_offline_machine_selection.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Machine

/**
 * Screen for picking a machine while the app works offline. The `type` extra decides whether a tap
 * starts a machine (non-zero) or stops one (zero).
 */
class OfflineMachineSelectionActivity : BaseActivity() {

    /**
     * Shown before each request and dismissed at the start of every Ion callback, so only one
     * dialog is in use at a time.
     */
    lateinit var loadingDialog: LoadingDialog
    /**
     * Rows the adapter currently shows. The search watcher replaces it, so getItemCount and
     * onBindViewHolder must read this field and not keep a copy.
     */
    lateinit var machines: RealmResults<Machine>
    /**
     * Full list once type filtering and sorting are done. The search always filters from this
     * list, so clearing the text brings every row back.
     */
    lateinit var baseMachines: RealmResults<Machine>
    /**
     * Machine type from the intent. Zero keeps every type and makes a tap stop a machine; any
     * other value filters by that type and makes a tap start one.
     */
    var type: Int = 0
    /**
     * Set from the machine in startMachine. The type two and type four paths overwrite it with a
     * converted value, so it only holds the raw duration until one of those runs.
     */
    var duration: Int = 0
    /**
     * Gateway host (and port, if included) from preferences. When empty, each request goes to the
     * machine's own address instead.
     */
    var IPConfig: String = ""
    /**
     * Selects the request protocol in startMachine and stopMachine. The value 1 only lasts until
     * onCreate reads the saved preference.
     */
    var offlineModeIntegration = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_machine_selection)

        loadingDialog = LoadingDialog(this@OfflineMachineSelectionActivity)

        // Read once here. A change to the preference while the screen is open takes effect only
        // when the screen is opened again.
        IPConfig = Preferences(this@OfflineMachineSelectionActivity).getString("offlineModeIntegrationIPConfig")

        // Registered before `baseMachines` is assigned. It only runs when the text changes, which
        // happens after onCreate has assigned it.
        keyEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Filtering starts at three characters. For example "ab" shows every machine, and
                // "abc" keeps only names that contain "abc".
                if (s.toString().length > 2) {
                    // The query runs on `baseMachines`, not `machines`, so each new text filters
                    // the full list rather than the previous result.
                    machines = baseMachines.where().contains("name", s.toString()).findAll()
                } else {
                    machines = baseMachines
                }
                // The adapter is created in onCreate before any typing is possible, so the `!!`
                // holds once the screen is shown.
                recyclerView.adapter!!.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Query on the default Realm instance, giving every stored machine sorted by name.
        machines = Realm.getDefaultInstance().where(Machine::class.java).findAll().sort("name")

        type = intent.getIntExtra("type", 0)

        // Re-sorted by name because the filtered query returns a new result set.
        if (type != 0) machines = machines.where().equalTo("type", type).findAll().sort("name")

        val preferences = Preferences(this@OfflineMachineSelectionActivity)

        offlineModeIntegration = preferences.getInt("offlineModeIntegration")

        // When set, id order replaces name order. The search list is taken after this, so it keeps
        // the id order too.
        val offlineModeWithDefault = preferences.getBoolean("offlineModeWithDefault")
        if (offlineModeWithDefault) {
            machines = machines.sort("id")
        }

        // Taken after all filtering and sorting, so the search works on the list the user first
        // sees.
        baseMachines = machines

        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this@OfflineMachineSelectionActivity)

        // Started last so the screen is fully set up before the expiry timer can close it.
        setupCountDown()
    }

    /**
     * Click handler for the back icon; closes the screen.
     */
    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * Entry point for starting a machine, called from a row tap when `type` is non-zero. The
     * dialog is shown here, and the type one path shows it again in its second step.
     */
    fun startMachine(machine: Machine) {
        loadingDialog.show()

        // Stored in a field because the protocol methods read `duration` rather than taking it as
        // a parameter.
        duration = machine.getDuration(false)

        // Modes 1 and 3 use the token/start API, mode 4 switches power, any other mode uses a timed pulse
        when (offlineModeIntegration) {
            // These modes need two requests: a token request first, then the start request only if
            // the token request succeeds.
            1, 3 -> {
                connectToMachineTypeOne(machine)
            }
            4 -> {
                startMachineTypeFour(machine)
            }
            else -> {
                // Mode 2 and any value not listed above use this path.
                startMachineTypeTwo(machine)
            }
        }
    }

    /**
     * First step of the two-request start. It sends the duration and the machine's sta_id to
     * /api/token and continues with startMachineTypeOne only on an HTTP 200 reply.
     */
    private fun connectToMachineTypeOne(machine: Machine) {
        val activity = this
        // The host is IPConfig if it is set, otherwise the machine's address and port joined by a
        // colon, so every machine goes through the gateway when one is configured.
        val url =
            "http://${if (IPConfig.isNotEmpty()) IPConfig else machine.getIpAddress() + ":" + machine.getPort()}/api/token"

        // Shows the URL and parameters on screen before the request is sent.
        Toast.makeText(
            this@OfflineMachineSelectionActivity,
            "URL : $url" +
                    "\nPARAMS: min = ${duration}, sta_id = ${machine.getStaId()}",
            Toast.LENGTH_LONG
        ).show()

        // Ion sends a POST when body parameters are set. The timeout is 1000 * 60 * 3 = 180000 ms,
        // three minutes.
        Ion.with(this@OfflineMachineSelectionActivity)
            .load(url)
            .setTimeout(1000 * 60 * 3)
            .setBodyParameter("min", duration.toString())
            .setBodyParameter("sta_id", machine.getStaId().toString())
            .asString()
            .withResponse()
            .setCallback(object : FutureCallback<Response<String>> {
                // Runs on completion. Dismissing first means the dialog closes on every outcome,
                // even when a check below returns early.
                override fun onCompleted(e: Exception?, result: Response<String>?) {
                    loadingDialog.dismissIfNeeded()

                    // The suffixes [1], [2] and [3] tell apart no response, no body, and a non-200
                    // status, while the message text stays the same.
                    if (result == null) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_connect_machine_message) + "[1]"
                        )
                        return
                    }

                    // Reached when a response object exists but no body string was read.
                    if (result.result == null) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_connect_machine_message) + "[2]"
                        )
                        return
                    }

                    // Any status other than 200, including other 2xx codes, counts as a failure.
                    if (result.headers.code() != 200) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_connect_machine_message) + "[3]"
                        )
                        return
                    }

                    // Reached only after all three checks pass. The second request shows the
                    // loading dialog again.
                    startMachineTypeOne(machine)
                }
            })
    }

    /**
     * Second step of the start for modes 1 and 3. It posts the sta_id to /api/start on the same
     * host rule as the token call, and reports success only for a 200 reply whose body contains
     * "OK".
     */
    fun startMachineTypeOne(machine: Machine) {
        loadingDialog.show()

        val activity = this
        // Same host choice as the token request, so both steps reach the same endpoint.
        val url =
            "http://${if (IPConfig.isNotEmpty()) IPConfig else machine.getIpAddress() + ":" + machine.getPort()}/api/start"

        Toast.makeText(
            this@OfflineMachineSelectionActivity,
            "URL : $url\n" +
                    "PARAMS: sta_id = ${machine.getStaId()}",
            Toast.LENGTH_LONG
        ).show()

        Ion.with(this@OfflineMachineSelectionActivity)
            .load(url)
            .setTimeout(1000 * 60 * 3)
            .setBodyParameter("sta_id", machine.getStaId().toString())
            .asString()
            .withResponse()
            .setCallback(object : FutureCallback<Response<String>> {
                // Unlike the token step, failures here show the raw exception text or the reply
                // body, which gives more detail than a fixed message.
                override fun onCompleted(e: Exception?, result: Response<String>?) {
                    loadingDialog.dismissIfNeeded()

                    if (result == null) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_unread_response_machine_message)
                        )
                        return
                    }

                    // The reply body is missing, so the alert shows the exception stored on the
                    // response.
                    if (result.result == null) {
                        Alert.dialog(
                            activity,
                            result.exception.toString()
                        )
                        return
                    }

                    // The body string, used both as the error text and for the "OK" check.
                    val value = result.result

                    // For a non-200 status, the alert shows the machine's own reply text.
                    if (result.headers.code() != 200) {
                        Alert.dialog(
                            activity,
                            value.toString()
                        )
                        return
                    } else {
                        // A 200 status alone is not enough; the body must contain "OK", for
                        // example "OK started". Anything else gets the unreadable-response
                        // message.
                        if (!value.toString().contains("OK")) {
                            Alert.dialog(
                                activity,
                                this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_unread_response_machine_message)
                            )
                            return
                        }
                    }

                    Toast.makeText(
                        this@OfflineMachineSelectionActivity,
                        this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_success_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * Starts the machine with one GET that sends a backlog command: set a pulse time, then turn
     * the power on. Always uses the machine's own address and never IPConfig.
     */
    private fun startMachineTypeTwo(machine: Machine) {
        val activity = this
        // Pulse time value: duration in seconds offset by 100
        duration = (duration * 60) + 100
        // Uses the converted `duration`. For example, a duration of 30 becomes 30 * 60 + 100 =
        // 1900, which is sent as the pulsetime1 argument. The %20 and %3B sequences are an encoded
        // space and semicolon.
        val url = "http://${machine.getIpAddress()}/cm?user=admin&password=DEVICE_PASSWORD&cmnd=backlog%20pulsetime1%20$duration%3Bpower%20on"

        Toast.makeText(
            this@OfflineMachineSelectionActivity,
            "URL : $url",
            Toast.LENGTH_LONG
        ).show()

        Ion.with(this@OfflineMachineSelectionActivity)
            .load(url)
            .setTimeout(1000 * 60 * 3)
            .asString()
            .withResponse()
            .setCallback(object : FutureCallback<Response<String>> {
                // Same checks as the type one start, except there is no body content check: any
                // 200 reply counts as success.
                override fun onCompleted(e: Exception?, result: Response<String>?) {
                    loadingDialog.dismissIfNeeded()

                    if (result == null) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_unread_response_machine_message)
                        )
                        return
                    }

                    if (result.result == null) {
                        Alert.dialog(
                            activity,
                            result.exception.toString()
                        )
                        return
                    }

                    val value = result.result

                    if (result.headers.code() != 200) {
                        Alert.dialog(
                            activity,
                            value.toString()
                        )
                        return
                    }

                    Toast.makeText(
                        this@OfflineMachineSelectionActivity,
                        this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_success_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * Starts the machine by turning power1 on with a single GET to the machine's own address, with
     * no timing argument.
     */
    private fun startMachineTypeFour(machine: Machine) {
        val activity = this
        // The converted value goes into the field but is not part of this URL.
        duration = (duration * 60) + 100
        val url = "http://${machine.getIpAddress()}/cm?user=admin&password=DEVICE_PASSWORD&cmnd=power1%20on"

        Toast.makeText(
            this@OfflineMachineSelectionActivity,
            "URL : $url",
            Toast.LENGTH_LONG
        ).show()

        Ion.with(this@OfflineMachineSelectionActivity)
            .load(url)
            .setTimeout(1000 * 60 * 3)
            .asString()
            .withResponse()
            .setCallback(object : FutureCallback<Response<String>> {
                // Any 200 reply counts as success. Otherwise the alert shows the exception text or
                // the reply body.
                override fun onCompleted(e: Exception?, result: Response<String>?) {
                    loadingDialog.dismissIfNeeded()

                    if (result == null) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_unread_response_machine_message)
                        )
                        return
                    }

                    if (result.result == null) {
                        Alert.dialog(
                            activity,
                            result.exception.toString()
                        )
                        return
                    }

                    val value = result.result

                    if (result.headers.code() != 200) {
                        Alert.dialog(
                            activity,
                            value.toString()
                        )
                        return
                    }

                    Toast.makeText(
                        this@OfflineMachineSelectionActivity,
                        this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_success_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * Entry point for stopping a machine, called from a row tap when `type` is zero. The caller
     * has already checked that the machine has an IP address.
     */
    fun stopMachine(machine: Machine) {
        loadingDialog.show()

        // Modes 1 and 3 share the gateway cancel API. Mode 2 switches the power off, and mode 4
        // uses its own request.
        when (offlineModeIntegration) {
            1, 3 -> {
                stopMachineTypeOne(machine)
            }
            2 -> {
                stopMachineTypeTwo(machine)
            }
            4 -> {
                stopMachineTypeFour(machine)
            }
        }
    }

    /**
     * Posts the machine's duration and sta_id to /api/cancel on the same host rule as the start
     * calls, and reads the reply as JSON.
     */
    private fun stopMachineTypeOne(machine: Machine) {
        // stopMachine has already shown the dialog, so this call shows it again.
        loadingDialog.show()

        val activity = this
        // IPConfig takes priority over the machine's own address and port, as in the start
        // requests.
        val url = "http://${if (IPConfig.isNotEmpty()) IPConfig else machine.getIpAddress() + ":" + machine.getPort()}/api/cancel"

        Toast.makeText(
            this@OfflineMachineSelectionActivity,
            "URL : $url" +
                    "\nPARAMS: sta_id = ${machine.getStaId()} min = ${machine.getDuration()}",
            Toast.LENGTH_LONG
        ).show()

        // The `min` value here uses getDuration() with its default argument, while startMachine
        // passes false. Timeout is three minutes.
        Ion.with(this@OfflineMachineSelectionActivity)
            .load(url)
            .setTimeout(1000 * 60 * 3)
            .setBodyParameter("min", machine.getDuration().toString())
            .setBodyParameter("sta_id", machine.getStaId().toString())
            .asJsonObject()
            .withResponse()
            .setCallback(object : FutureCallback<Response<JsonObject>> {
                // Failure suffixes [1], [2] and [3] match the token request: no response, no
                // parsed body, and a non-200 status.
                override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                    loadingDialog.dismissIfNeeded()

                    // Shown on every completion, before any check.
                    Toast.makeText(
                        this@OfflineMachineSelectionActivity,
                        "URL : $url\n" +
                                "PARAMS: sta_id = ${machine.getStaId()}",
                        Toast.LENGTH_LONG
                    ).show()

                    if (result == null) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_connect_machine_message) + "[1]"
                        )
                        return
                    }

                    // A body that does not parse as JSON also leaves the result null, so it is
                    // reported as [2] even when the status is 200.
                    if (result.result == null) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_connect_machine_message) + "[2]"
                        )
                        return
                    }

                    if (result.headers.code() != 200) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_connect_machine_message) + "[3]"
                        )
                        return
                    }

                    // Success needs only a 200 status and a JSON body. The JSON content is not
                    // inspected.
                    Toast.makeText(
                        this@OfflineMachineSelectionActivity,
                        this@OfflineMachineSelectionActivity.getResourcesString(R.string.stop_machine_success_message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Sends a single GET with a power off command to the machine's own address. IPConfig is not
     * used.
     */
    private fun stopMachineTypeTwo(machine: Machine) {
        loadingDialog.show()

        val activity = this
        // The %20 is an encoded space between the command and its argument.
        val url = "http://${machine.getIpAddress()}/cm?user=admin&password=DEVICE_PASSWORD&cmnd=power%20off"

        Toast.makeText(this@OfflineMachineSelectionActivity, "URL : $url", Toast.LENGTH_LONG).show()

        // GET with the same three-minute timeout as every other request here.
        Ion.with(this@OfflineMachineSelectionActivity)
            .load(url)
            .setTimeout(1000 * 60 * 3)
            .asString()
            .withResponse()
            .setCallback(object : FutureCallback<Response<String>> {
                // Dismisses the dialog and shows the URL again before checking the result.
                override fun onCompleted(e: Exception?, result: Response<String>?) {
                    loadingDialog.dismissIfNeeded()

                    // Shows the URL once more on completion, whatever the outcome.
                    Toast.makeText(this@OfflineMachineSelectionActivity, url, Toast.LENGTH_LONG)
                        .show()

                    // Same checks as the type two start: no response, no body, then any status
                    // other than 200.
                    if (result == null) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_unread_response_machine_message)
                        )
                        return
                    }

                    if (result.result == null) {
                        Alert.dialog(
                            activity,
                            result.exception.toString()
                        )
                        return
                    }

                    val value = result.result

                    if (result.headers.code() != 200) {
                        Alert.dialog(
                            activity,
                            value.toString()
                        )
                        return
                    }

                    Toast.makeText(
                        this@OfflineMachineSelectionActivity,
                        this@OfflineMachineSelectionActivity.getResourcesString(R.string.stop_machine_success_message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Sends a single GET to the machine's own address with the power1 on command, and reports
     * success as a stop on a 200 reply.
     */
    private fun stopMachineTypeFour(machine: Machine) {
        loadingDialog.show()

        val activity = this
        // The command in this URL is the same one startMachineTypeFour sends.
        val url = "http://${machine.getIpAddress()}/cm?user=admin&password=DEVICE_PASSWORD&cmnd=power1%20on"

        Toast.makeText(this@OfflineMachineSelectionActivity, "URL : $url", Toast.LENGTH_LONG).show()

        // Same GET with a three-minute timeout and the same response checks as stopMachineTypeTwo.
        Ion.with(this@OfflineMachineSelectionActivity)
            .load(url)
            .setTimeout(1000 * 60 * 3)
            .asString()
            .withResponse()
            .setCallback(object : FutureCallback<Response<String>> {
                override fun onCompleted(e: Exception?, result: Response<String>?) {
                    loadingDialog.dismissIfNeeded()

                    Toast.makeText(this@OfflineMachineSelectionActivity, url, Toast.LENGTH_LONG)
                        .show()

                    if (result == null) {
                        Alert.dialog(
                            activity,
                            this@OfflineMachineSelectionActivity.getResourcesString(R.string.start_machine_error_unread_response_machine_message)
                        )
                        return
                    }

                    if (result.result == null) {
                        Alert.dialog(
                            activity,
                            result.exception.toString()
                        )
                        return
                    }

                    val value = result.result

                    if (result.headers.code() != 200) {
                        Alert.dialog(
                            activity,
                            value.toString()
                        )
                        return
                    }

                    Toast.makeText(
                        this@OfflineMachineSelectionActivity,
                        this@OfflineMachineSelectionActivity.getResourcesString(R.string.stop_machine_success_message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Closes the screen when the saved offline expiry time passes. Called once from onCreate.
     */
    fun setupCountDown() {
        val preference = Preferences(this@OfflineMachineSelectionActivity)

        // Read as epoch milliseconds, because it is compared with Date().time below.
        val offlineExpiredTime = preference.getLong("offlineExpiredTime")

        val now = Date().time

        // Remaining time in milliseconds. For example, an expiry ten minutes away gives 600000, so
        // the timer runs for ten minutes. An expiry already past gives zero or a negative value,
        // and CountDownTimer then calls onFinish as soon as it starts.
        val timeDiff = offlineExpiredTime - now

        // The tick interval of 1000 ms does not matter here, because onTick does nothing.
        object : CountDownTimer(timeDiff, 1000) {
            override fun onTick(p0: Long) {

            }

            /**
             * Shows a short notice and then finishes the activity, whichever machine action is in
             * progress.
             */
            override fun onFinish() {
                Toast.makeText(
                    this@OfflineMachineSelectionActivity,
                    "Waktu anda habis",
                    Toast.LENGTH_SHORT
                ).show()
                this@OfflineMachineSelectionActivity.finish()
            }
        }.start()
    }

    /**
     * Inner class so it can read the activity's `machines` and `type` fields and call startMachine
     * and stopMachine directly.
     */
    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        /**
         * Each row is inflated from offline_machine_item without attaching it to the parent; the
         * RecyclerView attaches it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.offline_machine_item,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Indexes the current `machines` result, so the position must be within its size as
            // reported by getItemCount.
            val machine = machines[position]!!
            holder.machine = machine
            holder.nameTextView.text = machine.getName()

            // Type 1 gets the wash icon; every other type, including 0, gets the dry icon.
            if (machine.getType() == 1) {
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@OfflineMachineSelectionActivity,
                        R.drawable.ic_wash
                    )
                )
            } else {
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@OfflineMachineSelectionActivity,
                        R.drawable.ic_dry
                    )
                )
            }

            // The listener captures this bind's `machine`, so a recycled row is rebound with its
            // new machine.
            holder.layout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View) {
                    // Uses the screen-wide `type`, not the machine's own type, to choose between
                    // stopping and starting.
                    if (type == 0) {
                        // Only stopping checks the address, and it checks the machine's own
                        // address even when IPConfig is set. Starting sends the request without
                        // this check.
                        if (machine.getIpAddress().isNullOrEmpty()) {
                            Toast.makeText(
                                this@OfflineMachineSelectionActivity,
                                this@OfflineMachineSelectionActivity.getResourcesString(R.string.stop_machine_ip_address_required_message),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            stopMachine(machine)
                        }
                    } else {
                        startMachine(machine)
                    }
                }
            })
        }

        /**
         * Reads the field each time, so a list swapped in by the search is reflected after
         * notifyDataSetChanged.
         */
        override fun getItemCount(): Int = machines.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Set in onBindViewHolder before any click can happen. The click listener uses its own
             * captured machine rather than this field.
             */
            lateinit var machine: Machine

            /**
             * Views are looked up once per holder and reused across binds.
             */
            var layout: MaterialCardView = view.findViewById(R.id.layout)
            var icon: ImageView = view.findViewById(R.id.icon)
            var nameTextView: TextView = view.findViewById(R.id.name)
        }
    }
}
