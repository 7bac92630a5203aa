/*
 * Report menu screen that opens the transaction, payment order or machine report activity from its
 * three buttons. The payment order button is shown only when the employee's stored permission
 * string lacks report_without_omzet.
 */
package mobile.saku.laundry.activities.staff.reports

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Preferences

class ReportMenuActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_menu)

        // Assign Shared Preference
        val sharedPreference = Preferences(this@ReportMenuActivity)

        // Check Permissions
        // Check if have a report_without_omzet permission, Invisible payment button
        if(sharedPreference.getString("employeePermissions").contains("report_without_omzet", true)){
            // The check is a case-insensitive substring test on the whole permission string, so
            // any text containing report_without_omzet hides the button. Both branches set
            // visibility, so the button's state never depends on the layout default.
            findViewById<Button>(R.id.paymentOrderButton).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.paymentOrderButton).visibility = View.VISIBLE
        }
    }

    fun transactionButtonOnClick(view: View){
        startActivity(Intent(this@ReportMenuActivity, ReportListActivity::class.java))
    }

    fun paymentOrderButtonOnClick(view: View){
        startActivity(Intent(this@ReportMenuActivity, PaymentOrderReportActivity::class.java))
    }

    fun machineButtonOnClick(view: View){
        startActivity(Intent(this@ReportMenuActivity, ReportMachineActivity::class.java))
    }
}
