/*
 * Collects order options and returns them to the caller as extras: notes, a No/Yes type and, for
 * Yes, the employee who picks up. When the employeeChooseDriver preference is false, the employee
 * is fixed to the logged-in employee. Otherwise it is chosen through EmployeeSelectionActivity
 * under request code 122, and the choice arrives in onActivityResult.
 */
package mobile.saku.laundry.activities.staff.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.EmployeeSelectionActivity
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.models.BaseEmployee

class OrderTypeSelectionActivity : BaseActivity() {
    lateinit var preferences: Preferences
    /**
     * 0 means no employee is chosen, and submit rejects Yes while it stays 0.
     */
    var pickupByID = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_type_selection)

        // Position 0 is No and 1 is Yes, and submit sends this position as "type".
        val adapter = ArrayAdapter(this, R.layout.simple_spinner, arrayOf("No", "Yes"))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.typeSpinner).adapter = adapter

        findViewById<Spinner>(R.id.typeSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The employee row is shown only for Yes.
                if(position == 0){
                    findViewById<TextView>(R.id.employeeTextView).visibility = View.GONE
                }else{
                    findViewById<TextView>(R.id.employeeTextView).visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        findViewById<TextView>(R.id.employeeTextView).setOnClickListener (object: View.OnClickListener{
            override fun onClick(view: View) {
                // preferences is assigned further down in onCreate, before any click can arrive. A
                // false flag locks the row to the logged-in employee.
                if(preferences.getBoolean("employeeChooseDriver") == false){
                    return
                }
                startActivityForResult(
                    Intent(this@OrderTypeSelectionActivity, EmployeeSelectionActivity::class.java)
                    ,122)
            }
        })

        preferences = Preferences(this)
        if(preferences.getBoolean("employeeChooseDriver") == false){
            // A missing employeeID falls to the preference default.
            pickupByID = preferences.getInt("employeeID")
            findViewById<TextView>(R.id.employeeTextView).text = BaseEmployee.get(pickupByID)!!.name
        }
    }

    fun submitButtonOnClick(view: View){
        if(findViewById<Spinner>(R.id.typeSpinner).selectedItemPosition == 1 && pickupByID == 0){
            Toast.makeText(this,"Silahkan pilih dahulu employee",Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent()
        intent.putExtra("notes", findViewById<EditText>(R.id.notesEditText).text.toString())
        intent.putExtra("type", findViewById<Spinner>(R.id.typeSpinner).selectedItemPosition)
        // Sent for both types, so No can still carry the fixed employee.
        intent.putExtra("employeePickupID", pickupByID)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The only activity started here for a result uses 122, so requestCode is not checked. A
        // cancelled pick keeps the previous employee.
        if(resultCode == Activity.RESULT_OK){
            // A result without "id" resets the choice to 0.
            pickupByID = data!!.getIntExtra("id", 0)
            findViewById<TextView>(R.id.employeeTextView).text = BaseEmployee.get(pickupByID)!!.name
        }
    }
}
