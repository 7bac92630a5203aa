/*
 * Click listener that opens SetIronOrderActivity only when no visible wash or dry count is left
 * above zero. Otherwise a toast names the remaining quota. The activity is started for a result
 * under the activity's ON_PROCESS request code.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.Intent
import android.view.View
import android.widget.Toast
import mobile.saku.laundry.R
import mobile.saku.laundry.core.getResourcesString

internal class SetIronClickListener(private val holder: StaffOrderDetailsActivity.RecyclerViewAdapter.ViewHolder): View.OnClickListener {
    override fun onClick(v: View) {
        val activity = holder.adapter.activity
        // A hidden wash button skips this check whatever its count shows; for example, hidden with
        // "3" still passes.
        if (holder.washButton.visibility == View.VISIBLE && holder.washTotalTextView.text.toString() != "0") {
            Toast.makeText(
                activity,
                activity.getResourcesString(R.string.order_detail_machine_wash_quota_still_remaining_message),
                Toast.LENGTH_SHORT
            ).show()
        }
        else if (holder.dryButton.visibility == View.VISIBLE && holder.dryTotalTextView.text.toString() != "0") {
            // Checked only after the wash check passes, so when both counts remain, the wash toast
            // is the one shown.
            Toast.makeText(
                activity,
                activity.getResourcesString(R.string.order_detail_machine_dry_quota_still_remaining_message),
                Toast.LENGTH_SHORT
            ).show()
        }
        else {
            val intent = Intent(activity, SetIronOrderActivity::class.java)
            intent.putExtra("id", holder.item.id)
            activity.startActivityForResult(intent, activity.ON_PROCESS)
        }
    }
}
