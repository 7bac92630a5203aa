/*
 * Lists the top-up options of the employee's store, fetched from the server, and acts as a picker
 * that returns the chosen option's id under "id" with RESULT_OK. getTopups, called at the end of
 * onCreate, replaces both choices and baseChoices with the fetched list. The text watcher then
 * rebuilds choices from baseChoices as the user types. The adapter always shows whatever choices
 * holds at that moment, so each change to that field is followed by notifyDataSetChanged. Leaving
 * with the back icon finishes without a result.
 */
package mobile.saku.laundry.activities.staff

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_topup_selection.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils

class TopupSelectionActivity: BaseActivity() {

    /**
     * One row of the list: the server-side top-up id and its display name.
     */
    inner class Choice(val id: Int, val text: String)

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.single_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = choices[position]
            holder.id = item.id
            holder.nameTextView.text = item.text
        }

        override fun getItemCount(): Int = choices.size

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
            /**
             * Holds 0 until the row is first bound; onBindViewHolder then sets it from the Choice
             * at that position.
             */
            var id = 0
            val nameTextView: TextView = view.findViewById(R.id.name)

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val intent = Intent()
                intent.putExtra("id", id)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

    }

    var choices = mutableListOf<Choice>()
    /**
     * The full, unfiltered list; choices is either this same list or a filtered copy of it.
     */
    var baseChoices = mutableListOf<Choice>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topup_selection)

        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)

        keyEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Filter only once more than two characters are typed
                if (s.toString().length > 2)
                    // Case-insensitive substring match. With the text "gol", a choice named "Gold
                    // Package" stays and one named "Silver" is dropped; with "go", nothing is
                    // filtered.
                    choices = baseChoices.filter { it.text.contains(s.toString(), true) }.toMutableList()
                else
                    choices = baseChoices
                recyclerView.adapter!!.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        getTopups()
    }

    fun getTopups() {
        val dialog = LoadingDialog(this)
        dialog.show()
        // The request path is built as "stores/<id>/master-topups/" from the store id saved in
        // preferences.
        val id = Preferences(this).getInt("employeeStoreID")
        val future = API.createGetRequest(this, "stores/" + id + "/master-topups/", API.getJSONParams(this))
        future!!.setCallback { e, response ->
            Utils.dismissDialog(dialog)
            API.handleIonResponse(this, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {

                    choices = mutableListOf()
                    for (data in response.getAsJsonArray("master_topups")) {
                        val json = data.asJsonObject
                        val topupID = json.get("id").asInt
                        val topupName = json.get("name").asString

                        choices.add(Choice(topupID, topupName))
                    }
                    // Both fields now point to the same list, so the full list is shown until the
                    // user types three or more characters.
                    baseChoices = choices
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            })
        }
    }

    fun backIconOnClick(view: View) {
        finish()
    }

}
