/*
 * Lets staff pick one of the store's machines and hands its id and price back to the calling
 * screen. onCreate reads the two-step flag, wires the search box, then calls getMachineList, which
 * saves the server's machines into Realm and only then calls setupUI to query, filter and bind
 * them. machines is what the adapter reads, while baseMachines keeps the filtered-by-intent set so
 * searching can narrow and later restore it. When some machine is counting down and two-step mode
 * is off, a one-minute timer advances countDown each second and closes the screen at the end.
 */
package mobile.saku.laundry.activities.staff

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmResults

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_machine_selection.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Machine

class MachineSelectionActivity : BaseActivity() {

    /**
     * Current list read by the adapter; the search box swaps it between a name query and
     * baseMachines.
     */
    lateinit var machines: RealmResults<Machine>
    lateinit var baseMachines: RealmResults<Machine>
    /**
     * Seconds elapsed since the timer started, subtracted from every machine's own countdown when
     * binding.
     */
    var countDown: Int = 0
    var twoStepMachineIsActive: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_machine_selection)

        twoStepMachineIsActive = Preferences(this).getBoolean("employeeStore2StepMachineIsActive")

        val keyEditText = findViewById<EditText>(R.id.keyEditText)
        keyEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Typing before the request returns would otherwise touch baseMachines before
                // setupUI assigns it.
                if (!this@MachineSelectionActivity::baseMachines.isInitialized) return
                // Filtering needs at least three characters: "ab" shows every machine, "abc" keeps
                // names containing "abc".
                if (s.toString().length > 2) {
                    machines = baseMachines.where().contains("name", s.toString()).findAll()
                }
                else {
                    machines = baseMachines
                }
                recyclerView.adapter!!.notifyDataSetChanged()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        if (Session.isIotMerchant(this)) {
            findViewById<TextView>(R.id.titleTextView).text = getResourcesString(R.string.select_by_machine)
            findViewById<EditText>(R.id.keyEditText).hint = getResourcesString(R.string.search_by_name)
        }

        getMachineList()
    }

    fun setupUI() {
        // A type of 0 (also the default when the extra is absent) skips the type filter.
        val machineType = intent.getIntExtra("type", 0)
        if (machineType == 0) {
            machines = Realm.getDefaultInstance().where(Machine::class.java).findAll().sort("name")
        }
        else {
            machines = Realm.getDefaultInstance().where(Machine::class.java).equalTo("type", machineType).findAll().sort("name")
        }

        if (intent.getBooleanExtra("withPrice", false)) {
            // Keeps only machines with a price above zero.
            machines = machines.where().greaterThan("price", 0.0).findAll().sort("name")
        }
        val kilogram = intent.getIntExtra("filterKilogram", 0)
        if (kilogram > 0) {
            // Keeps machines whose kilogram value is at most the requested one, e.g. a limit of 8
            // drops a 10 kg machine.
            machines = machines.where().lessThanOrEqualTo("kilogram", kilogram).findAll()
        }

        if (intent.getBooleanExtra("selectAll", false)) {
            selectAllButton.visibility = View.VISIBLE
        }

        // Saved after the intent filters, so the search only ever narrows this set.
        baseMachines = machines
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The timer runs only if at least one machine has a positive countdown and two-step mode
        // is off; countDown restarts from zero.
        if (machines.where().greaterThan("countdown", 0).count() > 0 && !twoStepMachineIsActive) {
            countDown = 0
            startCountDown()
        }
    }

    /**
     * Example: 125 seconds gives 2 minutes and 125 - 120 = 5 seconds, formatted as "02:05".
     */
    fun fromSecondsToMinutesSeconds(seconds: Int): String {
        val minutes = TimeUnit.SECONDS.toMinutes(seconds.toLong())
        val secs = seconds.toLong() - TimeUnit.MINUTES.toSeconds(minutes)
        return String.format("%02d:%02d", minutes, secs)
    }

    fun startCountDown() {
        // Sixty seconds in one-second ticks; each tick adds one to countDown and redraws so
        // remaining times shrink, and when it ends the screen closes without setting a result.
        val timer = object: CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countDown++
                recyclerView.adapter!!.notifyDataSetChanged()
            }
            override fun onFinish() {
                finish()
            }
        }
        timer.start()
    }

    // MARK: Requests

    fun getMachineList() {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        API.createGetRequest(this, "machines/by-store/", API.getJSONParams(this))!!
                .setCallback { e, result ->
                    Utils.dismissDialog(loadingDialog)
                    // The dialog is dismissed before the response is handled, so it closes on both
                    // success and failure.
                    API.handleIonResponse(this, result, object : API.responseHandler {
                        override fun onSuccess(response: JsonObject) {
                            val realm = Realm.getDefaultInstance()
                            // Machines are written inside a transaction before setupUI runs, so
                            // its queries see the fresh data.
                            realm.executeTransaction(Realm.Transaction { _ ->
                                Machine.fromJSONArray(realm, response.get("machines").asJsonArray)
                            })
                            setupUI()
                        }
                    })
                }
    }

    // MARK: Actions

    fun selectAllButtonOnClick(view: View) {
        val data = Intent()
        // An id of 0 tells the caller that all machines were chosen.
        data.putExtra("id", 0)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    // MARK: Adapter

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val cellView = LayoutInflater.from(parent.context).inflate(R.layout.machine_duration_item, parent, false)
            return ViewHolder(cellView)
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val machine = machines[position]
            holder.machine = machine!!
            holder.nameTextView.text = machine.name

            // Example: countdown 300 with countDown 20 leaves 280 seconds, shown as "04:40"; once
            // timeLeft reaches 0 the row shows as idle.
            var timeLeft = machine.countdown - countDown
            var isActive = machine.countdown > 0 && timeLeft > 0

            // In two-step mode every row is drawn as idle and any machine can be picked.
            if (twoStepMachineIsActive) {
                isActive = false
            }

            if (isActive) {
                holder.layout.setBackgroundColor(ContextCompat.getColor(this@MachineSelectionActivity, R.color.soft_gray))
                holder.durationTextView.text = fromSecondsToMinutesSeconds(timeLeft)
                holder.durationTextView.visibility = View.VISIBLE
            }
            else {
                holder.layout.setBackgroundColor(ContextCompat.getColor(this@MachineSelectionActivity, R.color.white))
                holder.durationTextView.text = fromSecondsToMinutesSeconds(0)
                holder.durationTextView.visibility = View.GONE
            }

            // A running machine can only be picked when stopping machines
            holder.layout.setOnClickListener(View.OnClickListener {
                // isActive is captured when the row is bound; each timer tick rebinds rows, so the
                // click rule follows the latest remaining time.
                if (intent.getBooleanExtra("isStop", false) || !isActive) {
                    holder.onSelected()
                }
            })
        }
        override fun getItemCount(): Int {
            return machines.size
        }
        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            lateinit var machine: Machine
            var layout: LinearLayout = view.findViewById(R.id.layout)
            var durationTextView: TextView = view.findViewById(R.id.duration)
            var nameTextView: TextView = view.findViewById(R.id.name)

            /**
             * Returns the bound machine's id and price with RESULT_OK and closes the screen.
             */
            fun onSelected() {
                val data = Intent()
                data.putExtra("id", machine.id)
                data.putExtra("price", machine.price)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }
}
