/*
 * Shows the BaseEmployee records from the default Realm, sorted by name, in a searchable list, and
 * returns the id of the tapped employee to the caller. onCreate loads the full sorted results into
 * baseEmployees and points employees at them. The text watcher swaps employees for a name query on
 * baseEmployees, then tells the adapter to redraw. The adapter reads employees on every count and
 * bind, so it follows the latest filter.
 */
package mobile.saku.laundry.activities.staff

import android.app.Activity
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

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_employee_selection.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.BaseEmployee

class EmployeeSelectionActivity : BaseActivity() {

    lateinit var baseEmployees:RealmResults<BaseEmployee>
    /**
     * The rows on screen: either baseEmployees itself or a query over it. The adapter reads only
     * this field.
     */
    lateinit var employees: RealmResults<BaseEmployee>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_selection)

        baseEmployees = Realm.getDefaultInstance().where(BaseEmployee::class.java).findAll().sort("name")
        employees = baseEmployees

        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)

        keyEditText.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // Filter by name only once more than two characters are entered
                if(s.toString().length > 2)
                    // For example, "Jo" shows every employee, while "Joh" keeps only names
                    // containing "Joh".
                    employees = baseEmployees.where().contains("name", s.toString()).findAll()
                else
                    employees = baseEmployees
                // The whole backing list is replaced, so every row is redrawn.
                recyclerView.adapter!!.notifyDataSetChanged()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // Only IoT merchants get these title and hint texts; others keep the layout's own.
        if (Session.isIotMerchant(this)) {
            titleTextView.text = getResourcesString(R.string.select_by_machine)
            keyEditText.hint = getResourcesString(R.string.search_by_name)
        }
    }

    /**
     * Finishing without setResult leaves the default canceled result for the caller.
     */
    fun backIconOnClick(view: View) {
        finish()
    }

    inner class RecyclerViewAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.single_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerViewAdapter.ViewHolder, position: Int) {
            val item: BaseEmployee = employees[position]!!
            // The id is kept on the holder because holders are recycled, so a click reports the
            // row it was last bound to.
            holder.id = item.id
            holder.nameTextView.text = item.name
        }

        override fun getItemCount(): Int {
            return employees.size
        }

        inner class ViewHolder : androidx.recyclerview.widget.RecyclerView.ViewHolder, View.OnClickListener {
            val nameTextView: TextView
            var id:Int = 0

            constructor(itemView: View) : super(itemView) {
                nameTextView = itemView.findViewById(R.id.name)
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                val intent = Intent()
                intent.putExtra("id", id)
                // setResult and finish belong to the enclosing activity, reached through the inner
                // classes.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }
}
