/*
 * Lists bypass-machine requests from the backend and lets staff act on each one by role: managers
 * approve requests, and other staff create, cancel, retry or start them. getData fills the shared
 * logs list, and the inner adapter renders each row from it, choosing buttons by the row's status
 * and isManager. Starting a machine stores the row in runningLog and calls runningLog(). That
 * branches on the machine's integration type into one of two chains of HTTP calls sent straight to
 * the machine. In each chain, every success callback triggers the next request, and every failure
 * dismisses the loading dialog and shows a coded alert.
 */
package mobile.saku.laundry.activities.staff.bypass

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response
import java.util.Date
import kotlinx.android.synthetic.main.activity_bypass_list.*
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils

/**
 * Role and data are set up in onCreate, and onResume reloads the list. All network work reports
 * through the single loadingDialog, which every success or failure path dismisses.
 */
class ByPassListActivity : BaseActivity() {

    lateinit var loadingDialog: LoadingDialog
    /**
     * getData replaces this list rather than clearing it. The adapter reads it through the outer
     * instance, so it always sees the newest list.
     */
    var logs:MutableList<Log> = mutableListOf()
    /**
     * This is true only when the stored employeeType is 1. It decides which buttons each row
     * shows, and whether the add button and the approve-all button appear.
     */
    var isManager = false
    /**
     * This is the row whose machine is being started. It is set by a click just before
     * runningLog(), and every machine request and callback reads it, so one start sequence at a
     * time is assumed.
     */
    lateinit var runningLog: Log

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bypass_list)

        loadingDialog = LoadingDialog(this)

        val preferences = Preferences(this)
        val employeeType = preferences.getInt("employeeType")
        // With the manager flag set, the floating add button is hidden, so only non-managers can
        // open AddByPassActivity.
        isManager = employeeType == 1
        if(isManager)
            fabButton.hide()

        // The adapter is attached before any data arrives. It shows zero rows until getData's
        // callback fills logs and notifies it.
        recyclerView.adapter = RecyclerViewAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    fun fabOnClick(view:View) {
        startActivity(Intent(this, AddByPassActivity::class.java))
    }

    /**
     * Reloading here also refreshes the list after returning from AddByPassActivity or
     * ApproveByPassActivity, which have no result callback.
     */
    override fun onResume() {
        super.onResume()
        getData()
    }

    fun backIconOnClick(view:View) {
        finish()
    }

    /**
     * This passes only the "all" flag, so ApproveByPassActivity gets no log id in this case.
     */
    fun approveAllButtonOnClick(view:View) {
        val intent = Intent(this, ApproveByPassActivity::class.java)
        intent.putExtra("all", true)
        startActivity(intent)
    }

    fun approveLog(logId:Int) {
        val intent = Intent(this, ApproveByPassActivity::class.java)
        intent.putExtra("logId", logId)
        startActivity(intent)
    }

    /**
     * This posts the log id to the cancel endpoint behind the loading dialog. On success it
     * reloads the list, so the cancelled row's new status is shown.
     */
    fun cancelLog(logId: Int) {
        val jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("log", logId)

        loadingDialog.show()

        val request = API.createPostRequest(
            this,
            "bypass-machines/cancel/",
            jsonParams)
        // The dialog is dismissed before the response is handled, so it closes on both success and
        // failure.
        request!!.setCallback { _, response ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(
                this,
                response,
                object :
                    API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        Toast.makeText(this@ByPassListActivity, "Berhasil dibatalkan", Toast.LENGTH_LONG).show()
                        getData()
                    }
                })
        }
    }

    /**
     * This works like cancelLog against the retry endpoint. It is reached only from a non-manager
     * row whose status is 3.
     */
    fun retryRequest(logId: Int) {
        val jsonParams = API.getJSONParams(this)
        jsonParams.addProperty("log", logId)

        loadingDialog.show()

        val request = API.createPostRequest(
            this,
            "bypass-machines/retry-request/",
            jsonParams)
        request!!.setCallback { _, response ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(
                this,
                response,
                object :
                    API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        Toast.makeText(this@ByPassListActivity, "Berhasil di retry request", Toast.LENGTH_LONG).show()
                        getData()
                    }
                })
        }
    }

    /**
     * This dispatches on the machine's integration type. Types 1 and 3 share the two-call
     * token-then-start chain, and type 2 uses the four-step command chain. Any other type only
     * shows a toast, and the loading dialog is never shown.
     */
    fun runningLog() {
        if(runningLog.machineIntegrationType == 1 || runningLog.machineIntegrationType == 3) {
            loadingDialog.show()
            connectToMachineTypeOne()
        } else if(runningLog.machineIntegrationType == 2) {
            loadingDialog.show()
            stepOneIntegrationTwo()
        } else {
            Toast.makeText(this, "Jenis mesin tidak bisa di bypass", Toast.LENGTH_LONG).show()
        }
    }

    private fun connectToMachineTypeOne() {
        val activity = this
        // For type 1 the address is "ip:port", and for type 3 it is the bare ip, following
        // Log.machineUrl.
        val url = "http://" + runningLog.machineUrl + "/api/token"
        // This is whole minutes left until expiry, using Long division that truncates. For
        // example, 30 minutes 40 seconds ahead gives 1,840,000 ms / 1000 / 60 = 30. A time already
        // past gives zero or a negative number.
        var minutes = ((runningLog.expiredTime!!.time - Date().time) /1000 / 60)
        "URL : $url\nPARAMS: min = $minutes, sta_id = ${runningLog.machineStaId}".also{
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        // This is a form-encoded POST with a three-minute timeout (3 * 60 * 1000 = 180,000 ms).
        // The suffixes [1], [2] and [3] on the shared error text tell apart a missing response, a
        // missing body and a non-200 status.
        Ion.with(this)
            .load(url)
            .setTimeout(3 * 60 * 1000)
            .setBodyParameter("min", minutes.toString())
            .setBodyParameter("sta_id", runningLog.machineStaId.toString()).asString().withResponse()
            .setCallback(object : FutureCallback<Response<String>> {
                override fun onCompleted(e: Exception?, response: Response<String>?) {
                    if (response == null) {
                        loadingDialog.dismissIfNeeded()
                        Alert.dialog(
                            activity, getResourcesString(
                                this@ByPassListActivity,
                                R.string.start_machine_error_connect_machine_message
                            ) + "[1]"
                        )
                        return
                    }
                    if (response.result == null) {
                        loadingDialog.dismissIfNeeded()
                        Alert.dialog(
                            activity, getResourcesString(
                                this@ByPassListActivity,
                                R.string.start_machine_error_connect_machine_message
                            ) + "[2]"
                        )
                        return
                    }
                    if (response.headers.code() != 200) {
                        loadingDialog.dismissIfNeeded()
                        Alert.dialog(
                            activity, getResourcesString(
                                this@ByPassListActivity,
                                R.string.start_machine_error_connect_machine_message
                            ) + "[3]"
                        )
                    } else {
                        // The start call is chained only after the token call returns HTTP 200, so
                        // the machine receives the minutes before it is told to start.
                        startMachineTypeOne()
                    }
                }
            })
    }

    fun startMachineTypeOne() {
        val activity = this
        val url = "http://" + runningLog.machineUrl + "/api/start"
        "URL : $url\nPARAMS: sta_id = ${runningLog.machineStaId}".also{
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        Ion.with(this)
            .load(url)
            .setTimeout(3 * 60 * 1000)
            .setBodyParameter("sta_id", runningLog.machineStaId.toString()).asString().withResponse()
            .setCallback(object : FutureCallback<Response<String>> {
                override fun onCompleted(e: Exception?, response: Response<String>?) {
                    // The dialog is dismissed once, up front, because this is the last call of the
                    // chain whatever the outcome.
                    loadingDialog.dismissIfNeeded()
                    if (response == null) {
                        Alert.dialog(
                            activity,
                            getResourcesString(
                                this@ByPassListActivity,
                                R.string.start_machine_error_unread_response_machine_message
                            )
                        )
                        return
                    }
                    // When the body is missing, the exception text from the response is shown
                    // instead of a fixed message.
                    if (response.result == null) {
                        Alert.dialog(activity, response.exception.toString())
                        return
                    }
                    val result = response.result
                    if (response.headers.code() != 200) {
                        Alert.dialog(activity, result.toString())
                    } else {
                        // An HTTP 200 alone is not enough. The body must contain the text "OK",
                        // otherwise the unreadable-response message is shown.
                        if (!result.toString().contains("OK")) {
                            Alert.dialog(
                                activity, getResourcesString(
                                    this@ByPassListActivity,
                                    R.string.start_machine_error_unread_response_machine_message
                                )
                            )
                        } else {
                            loadingDialog.dismissIfNeeded()
                            Toast.makeText(this@ByPassListActivity, "Berhasil menyalakan mesin", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
    }

    /**
     * This is the first of four chained GET commands. Each of steps two to four is started from
     * the previous step's success branch in callToMachineIntegrationTwo.
     */
    fun stepOneIntegrationTwo() {
        val url = "http://" + runningLog.machineUrl + "/cm?user=admin&password=PASSWORD_PLACEHOLDER&cmnd=Timezone%20+7:00"
        callToMachineIntegrationTwo(url, 1)
    }

    fun stepTwoIntegrationTwo() {
        val url = "http://" + runningLog.machineUrl + "/cm?user=admin&password=PASSWORD_PLACEHOLDER&cmnd=backlog%20pulsetime1%2040000%3Bpower%20on"
        // Each later step waits 3000 ms before sending. Handler() binds to the looper of the
        // calling thread, here the one the previous response callback ran on.
        Handler().postDelayed(Runnable { callToMachineIntegrationTwo(url, 2) }, 3000)
    }

    fun stepThreeIntegrationTwo() {
        // The machine timer time is built from expiredTime through DateUtils.toTimeString, so
        // type-2 machines need a non-null expiredTime.
        val url = "http://" + runningLog.machineUrl + "/cm?user=admin&password=PASSWORD_PLACEHOLDER&cmnd=Timer1%20{%22Enable%22:1,%22Time%22:%22" + DateUtils.toTimeString(runningLog.expiredTime!!) + "%22,%22Window%22:0,%22Days%22:%22SMTWTFS%22,%22Repeat%22:0,%22Output%22:1,%22Action%22:0}"
        Handler().postDelayed(Runnable { callToMachineIntegrationTwo(url, 3) }, 3000)
    }

    fun stepFourIntegrationTwo() {
        val url = "http://" + runningLog.machineUrl + "/cm?user=admin&password=PASSWORD_PLACEHOLDER&cmnd=timers%20on"
        Handler().postDelayed(Runnable { callToMachineIntegrationTwo(url, 4) }, 3000)
    }

    /**
     * This sends one step as a GET and, on HTTP 200, advances to step + 1. Failures stop the
     * chain, dismiss the dialog and show "[step:n]". For example, a non-200 at step 3 shows
     * "[3:3]", and step 4 is never sent.
     */
    fun callToMachineIntegrationTwo(url: String, step: Int) {
        "Step $step\nURL : $url".also{
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        Ion.with(this)
            .load(url)
            .setTimeout(3 * 60 * 1000).asString().withResponse()
            .setCallback(object : FutureCallback<Response<String>> {
                override fun onCompleted(e: Exception?, response: Response<String>?) {
                    if (response == null) {
                        loadingDialog.dismissIfNeeded()
                        Alert.dialog(
                            this@ByPassListActivity, "Gagal Koneksi ke Mesin [$step:1]")
                        return
                    }
                    if (response.result == null) {
                        loadingDialog.dismissIfNeeded()
                        Alert.dialog(
                            this@ByPassListActivity,"Gagal Koneksi ke Mesin [$step:2]")
                        return
                    }
                    if (response.headers.code() != 200) {
                        loadingDialog.dismissIfNeeded()
                        Alert.dialog(
                            this@ByPassListActivity,"Gagal Koneksi ke Mesin [$step:3]")
                    } else {
                        if (step == 1) {
                            stepTwoIntegrationTwo()
                        } else if (step == 2) {
                            stepThreeIntegrationTwo()
                        } else if (step == 3)  {
                            stepFourIntegrationTwo()
                        } else if (step == 4)  {
                            loadingDialog.dismissIfNeeded()
                            Toast.makeText(this@ByPassListActivity, "Berhasil menyalakan mesin", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
    }

    /**
     * This fetches the list and rebuilds logs from the "logs" array. Each entry's nested "machine"
     * object supplies the name, address, port, integration type and staId. Reading a missing key
     * would throw inside the callback.
     */
    fun getData() {
        loadingDialog.show()
        val request = API.createGetRequest(
            this,
            "bypass-machines/list/",
            API.getJSONParams(this)
        )
        request!!.setCallback { _, response ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(
                this,
                response,
                object :
                    API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // A new list is assigned, so rows from the previous load are dropped even
                        // if the response is empty.
                        logs = mutableListOf()
                        for(logElement in response.getAsJsonArray("logs")) {
                            val data = logElement.asJsonObject
                            val machine = data.getAsJsonObject("machine")
                            // A JSON null port becomes an empty string. For type-1 machines that
                            // leaves machineUrl as the ip followed by a bare colon.
                            val port = if(machine.get("port").isJsonNull) "" else  machine.get("port").asString
                            logs.add(Log(
                                data.get("id").asInt,
                                data.get("status").asInt,
                                DateUtils.fromUnixTime(data.get("created").asLong),
                                if(data.get("expired_time").isJsonNull) null else DateUtils.fromUnixTime(data.get("expired_time").asLong),
                                machine.get("name").asString,
                                machine.get("ipAddress").asString,
                                port,
                                machine.get("integrationType").asInt,
                                machine.get("staId").asInt))
                        }
                        // The approve-all button appears only for managers, and only while at
                        // least one row still has status 1.
                        if(isManager && logs.any { it.status == 1 }) {
                            approveAllButton.visibility = View.VISIBLE
                        } else {
                            approveAllButton.visibility = View.GONE
                        }
                        recyclerView.adapter!!.notifyDataSetChanged()
                    }
                })
        }
    }

    inner class RecyclerViewAdapter(val context: Context) :
        RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        /**
         * Status labels are indexed by status - 1. For example, status 3 shows "Running" and
         * status 4 shows "Finished". A status outside 1 to 4 would fall outside the array.
         */
        val listStatus = arrayOf("Request", "Approve", "Running", "Finished")

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.bypass_item,
                    parent,
                    false
                )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            val log = logs[position]

            holder.log = log

            holder.createdTextView.text = DateUtils.toFullString(log.created)
            var machine = log.machineName
            if(log.expiredTime != null) {
                // When an expiry exists, the machine name gets its end time appended. For example,
                // "Mesin A" with an expiry becomes "Mesin A, hingga " followed by the time string.
                machine += ", hingga ${DateUtils.toTimeString(log.expiredTime)}"
            }
            holder.machineTextView.text = machine

            // Every optional view is reset before the branches, because recycled holders keep the
            // visibility set for an earlier row.
            holder.statusTextView.visibility = View.GONE
            holder.actionButton.visibility = View.GONE
            holder.connectMachineManagerTextView.visibility = View.GONE
            // The branches go by role and status. A manager sees Approve on status 1, and the
            // status text plus the connect link on status 2. A non-manager sees Connect Machine on
            // status 2. Every other case shows only the status label.
            if(isManager && log.status == 1) {
                holder.actionButton.visibility = View.VISIBLE
                holder.actionButton.text = "Approve"
            } else if(isManager && log.status == 2) {
                holder.connectMachineManagerTextView.visibility = View.VISIBLE
                holder.statusTextView.visibility = View.VISIBLE
                holder.statusTextView.text = listStatus[log.status - 1]
            } else if(!isManager && log.status == 2) {
                holder.actionButton.visibility = View.VISIBLE
                holder.actionButton.text = "Connect Machine"
            } else {
                holder.statusTextView.visibility = View.VISIBLE
                holder.statusTextView.text = listStatus[log.status - 1]
            }

            // The retry link appears only for non-managers, on rows in status 3.
            if(!isManager && log.status == 3) {
                holder.retryTextView.visibility = View.VISIBLE
            } else {
                holder.retryTextView.visibility = View.GONE
            }

            // Cancelling is offered to both roles, but only while a request is still at status 1.
            if(log.status == 1) {
                holder.cancelIcon.visibility = View.VISIBLE
            } else {
                holder.cancelIcon.visibility = View.GONE
            }

            // The listener is re-bound on every bind and captures this row's log. It repeats the
            // role and status test, so it acts only in the two cases where the button was made
            // visible.
            holder.actionButton.setOnClickListener {
                if(isManager && log.status == 1) {
                    approveLog(log.id)
                } else if(!isManager && log.status == 2) {
                    runningLog = log
                    runningLog()
                }
            }

            // A confirmation dialog guards the cancel. Only "Ya" sends cancelLog, and "Tidak" just
            // closes the dialog.
            holder.cancelIcon.setOnClickListener {
                val builder = AlertDialog.Builder(this@ByPassListActivity)
                builder.setMessage("Yakin akan membatalkan request?")
                builder.setPositiveButton("Ya") { _, _ ->
                    cancelLog(log.id)
                }
                builder.setNegativeButton("Tidak", null)
                builder.show()
            }

            // The manager path to start a machine is the same as the non-manager Connect Machine
            // button. Both store the row, then call runningLog().
            holder.connectMachineManagerTextView.setOnClickListener {
                runningLog = log
                runningLog()
            }

            // A confirmation dialog guards the retry, and only the positive button calls
            // retryRequest.
            holder.retryTextView.setOnClickListener {
                val builder = AlertDialog.Builder(this@ByPassListActivity)
                builder.setMessage("Yakin akan retry request?")
                builder.setPositiveButton("Ya") { _, _ ->
                    retryRequest(log.id)
                }
                builder.setNegativeButton("Tidak", null)
                builder.show()
            }
        }

        override fun getItemCount(): Int {
            return logs.size
        }

        /**
         * The holder looks up its views once when it is created. onBindViewHolder overwrites their
         * text, visibility and listeners for every row it shows.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            lateinit var log: Log

            var machineTextView: TextView = view.findViewById(R.id.machine)
            var connectMachineManagerTextView: TextView = view.findViewById(R.id.connect_machine_manager)
            var createdTextView: TextView = view.findViewById(R.id.created)
            var statusTextView: TextView = view.findViewById(R.id.status)
            var retryTextView: TextView = view.findViewById(R.id.retry)
            var actionButton: Button = view.findViewById(R.id.actionButton)
            var cancelIcon: ImageView = view.findViewById(R.id.cancelIcon)
        }
    }

    /**
     * Holds one parsed bypass entry. Status is the 1-based index into listStatus, and the machine
     * fields are copied flat from the nested JSON object.
     */
    class Log (
        val id: Int,
        val status: Int,
        val created: Date,
        val expiredTime: Date? = null,
        val machineName: String,
        val machineIpAddress: String,
        val machinePort: String,
        val machineIntegrationType: Int,
        val machineStaId: Int ) {

        /**
         * This is computed on every read. Integration type 1 yields ipAddress + ":" + port, and
         * every other type yields the ip alone, so the port is used only for type 1.
         */
        val machineUrl: String
            get() {
                return if(machineIntegrationType == 1) {
                    this.machineIpAddress + ":" + this.machinePort
                } else {
                    this.machineIpAddress
                }
            }
    }

}
