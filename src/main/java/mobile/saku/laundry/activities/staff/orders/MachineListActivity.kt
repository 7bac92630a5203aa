/*
 * Loads the store's machines from the server into Realm, then shows washers (type 1) and dryers
 * (type 2) in two lists sorted by name, each with its remaining run time. When any machine is
 * still counting down and the two-step setting is off, a one-minute timer adds to the shared
 * countDown each second and rebinds both lists, so every row shows its stored countdown minus the
 * seconds elapsed. With self-clean enabled, each row's button records selectedMachine and asks for
 * a password; a confirmed result then opens the machine start screen for that machine.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm
import io.realm.RealmResults

import java.util.concurrent.TimeUnit

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Machine

class MachineListActivity : BaseActivity() {
    /**
     * Set by a row's self-clean tap and read back when the password check returns, so it links the
     * tap to the later result.
     */
    var selectedMachine: Machine? = null
    /**
     * Read once in onCreate; decides whether rows show the self-clean button.
     */
    var selfCleanIsActive = false

    /**
     * When true, every row shows 00:00 and the countdown timer is never started.
     */
    var twoStepMachineIsActive = false

    companion object {
        /**
         * Request codes that tell the password result apart from the start-machine result in
         * onActivityResult.
         */
        const val CHECK_PASSWORD = 122
        const val START_MACHINE = 124
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_machine_list)
        val preferences = Preferences(this)
        // Both flags must be read before getMachineList, because the list binding and the timer
        // check use them.
        this.selfCleanIsActive = preferences.getBoolean("employeeStoreSelfCleanIsActive")
        this.twoStepMachineIsActive = preferences.getBoolean("employeeStore2StepMachineIsActive")
        getMachineList()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun getMachineList() {
        val context: Context = this
        val dialog = LoadingDialog(context)
        dialog.show()
        // The Exception argument is not inspected; the outcome is left to API.handleIonResponse.
        API.createGetRequest(context, "machines/by-store/", API.getJSONParams(context))!!.setCallback(object : FutureCallback<Response<JsonObject?>?> {
            override fun onCompleted(e: Exception?, response: Response<JsonObject?>?) {
                Utils.dismissDialog(dialog)
                API.handleIonResponse(this@MachineListActivity, response, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // Writing the parsed "machines" array inside one transaction puts it in
                        // Realm before the queries below read it.
                        realm.executeTransaction {
                            val machineArray = response.get("machines").asJsonArray
                            Machine.fromJSONArray(realm, machineArray)
                        }
                        // The same query is run twice with different type values, feeding the wash
                        // list and the dry list with separate adapters.
                        var machineResults = Realm.getDefaultInstance().where(Machine::class.java).equalTo("type", 1).findAll()
                        machineResults = machineResults.sort("name")
                        findViewById<RecyclerView>(R.id.washRecyclerView).adapter = RecyclerViewAdapter(this@MachineListActivity, machineResults)
                        findViewById<RecyclerView>(R.id.washRecyclerView).layoutManager = LinearLayoutManager(this@MachineListActivity)
                        machineResults = Realm.getDefaultInstance().where(Machine::class.java).equalTo("type", 2).findAll()
                        machineResults = machineResults.sort("name")
                        findViewById<RecyclerView>(R.id.dryRecyclerView).adapter = RecyclerViewAdapter(this@MachineListActivity, machineResults)
                        findViewById<RecyclerView>(R.id.dryRecyclerView).layoutManager = LinearLayoutManager(this@MachineListActivity)
                        // Counting runs across both types, so a single machine with countdown
                        // above zero starts the timer; countDown is reset so elapsed time is
                        // measured from now.
                        if (Realm.getDefaultInstance().where(Machine::class.java).greaterThan("countdown", 0).count() > 0L && !this@MachineListActivity.twoStepMachineIsActive) {
                            countDown = 0
                            startCountDown()
                        }
                    }
                })
            }
        })
    }

    /**
     * Example: 125 gives 02:05; 3700 gives 61:40, since minutes are not wrapped into hours.
     */
    fun fromSecondsToMinutesSeconds(seconds: Int): String {
        val minutes = TimeUnit.SECONDS.toMinutes(seconds.toLong())
        // Subtracting whole minutes leaves the seconds part, which stays in 0..59 for non-negative
        // input.
        val sec = seconds.toLong() - TimeUnit.MINUTES.toSeconds(minutes)
        return String.format("%02d:%02d", minutes, sec)
    }

    /**
     * Seconds elapsed since startCountDown began; subtracted from each machine's stored countdown
     * when rows are bound.
     */
    var countDown: Int = 0

    // Refreshes the remaining times every second and closes the screen after one minute.
    fun startCountDown() {
        object : CountDownTimer(60000, 1000) {
            override fun onTick(l: Long) {
                countDown += 1
                // Rebinding every row recomputes each duration from the new countDown; the
                // adapters are set before the timer starts, which the !! depends on.
                findViewById<RecyclerView>(R.id.washRecyclerView).adapter!!.notifyDataSetChanged()
                findViewById<RecyclerView>(R.id.dryRecyclerView).adapter!!.notifyDataSetChanged()
            }

            override fun onFinish() {
                // The screen closes after the minute whether or not any countdown has reached
                // zero.
                finish()
            }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result that is not OK is ignored, and START_MACHINE results have no branch here.
        if (resultCode != Activity.RESULT_OK) return
        // A confirmed password opens the start screen for the machine whose self-clean button was
        // tapped. It relies on selectedMachine having been set by that tap, and does nothing if it
        // is no longer set.
        if (requestCode == CHECK_PASSWORD) {
            val machine = selectedMachine ?: return
            val intent = Intent(this@MachineListActivity, StartMachineV2Activity::class.java)
            // The start screen is told this is a self-clean run and receives the machine's type
            // and id.
            intent.putExtra("is_self_clean", true)
            intent.putExtra("type", machine.type)
            intent.putExtra("machineID", machine.id)
            intent.putExtra("notes", "")
            startActivityForResult(intent, START_MACHINE)
        }
    }

    inner class RecyclerViewAdapter(val context: Context, val machines: RealmResults<Machine>) : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var durationTextView: TextView
            var nameTextView: TextView
            var selfCleanButton: Button

            init {
                durationTextView = view.findViewById(R.id.duration)
                nameTextView = view.findViewById(R.id.name)
                selfCleanButton = view.findViewById(R.id.selfCleanButton)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewAdapter.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.machine_duration_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return machines.size
        }

        override fun onBindViewHolder(holder: RecyclerViewAdapter.ViewHolder, position: Int) {
            // RecyclerView only binds positions below getItemCount, so the entry exists.
            val machine: Machine = machines[position]!!
            holder.nameTextView.text = machine.name
            // Example: a countdown of 90 with countDown at 30 gives 60, shown as 01:00; once
            // countDown reaches 90 or more, the row shows 00:00.
            val duration = machine.countdown - countDown
            if (duration > 0 && !twoStepMachineIsActive) {
                holder.durationTextView.text = fromSecondsToMinutesSeconds(duration)
            } else {
                holder.durationTextView.text = fromSecondsToMinutesSeconds(0)
            }
            // The listener is set again on every bind, because holders are reused and would
            // otherwise keep a previous machine.
            if (selfCleanIsActive) {
                holder.selfCleanButton.visibility = View.VISIBLE
                holder.selfCleanButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        selectedMachine = machine
                        val checkPasswordIntent = Intent(this@MachineListActivity, CheckPasswordActivity::class.java)
                        startActivityForResult(checkPasswordIntent, CHECK_PASSWORD)
                    }
                })
            } else {
                // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
                holder.selfCleanButton.visibility = View.GONE
            }
        }
    }
}
