/*
 * Click listener for an item's dry action. It checks payment, then the remaining dry count, then
 * whether washing must come first, and shows a toast for the first check that fails. If all checks
 * pass, it opens the item's drying step with the service's dry duration.
 */
package mobile.saku.laundry.activities.staff.orders

import android.view.View
import android.widget.Toast
import mobile.saku.laundry.R
import mobile.saku.laundry.core.getResourcesString

internal class OpenDryClickListener(private val holder: StaffOrderDetailsActivity.RecyclerViewAdapter.ViewHolder): View.OnClickListener {
    override fun onClick(v: View) {
        val activity = holder.adapter.activity
        // An unpaid order passes only when store.allowIotWithCredit is true.
        if (!activity.order.isPaid && !activity.store.allowIotWithCredit) {
            Toast.makeText(
                activity,
                activity.getResourcesString(R.string.order_detail_machine_start_must_be_paid_message),
                Toast.LENGTH_SHORT
            ).show()
        }
        else if (holder.dryTotalTextView.text.toString() == "0") {
            Toast.makeText(
                activity,
                activity.getResourcesString(R.string.order_detail_machine_quota_is_empty_message),
                Toast.LENGTH_SHORT
            ).show()
        }
        else if (holder.washButton.visibility == View.VISIBLE && holder.washTotalTextView.text.toString().toInt() >= holder.dryTotalTextView.text.toString().toInt()) {
            // Reached when the wash button is visible and the wash count is at least the dry
            // count. For example, wash 2 with dry 2 is blocked, while wash 1 with dry 2 passes.
            // Both counts are parsed from the text views, so they must hold integers.
            Toast.makeText(
                activity,
                activity.getResourcesString(R.string.order_detail_machine_wash_is_required_message),
                Toast.LENGTH_SHORT
            ).show()
        }
        else {
            // 2 selects the drying step
            activity.openItemDetails(holder.item.id, 2, null, holder.item.service!!.dryTimeDuration)
        }
    }
}
