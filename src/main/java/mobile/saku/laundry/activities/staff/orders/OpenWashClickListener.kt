/*
 * Click listener for an item's wash action. An unpaid order is blocked unless
 * store.allowIotWithCredit is true, and a wash count shown as "0" is also blocked; each case shows
 * a short toast. Otherwise it opens the item's washing step with the service's wash duration.
 */
package mobile.saku.laundry.activities.staff.orders

import android.view.View
import android.widget.Toast
import mobile.saku.laundry.R
import mobile.saku.laundry.core.getResourcesString

internal class OpenWashClickListener(private val holder: StaffOrderDetailsActivity.RecyclerViewAdapter.ViewHolder): View.OnClickListener {
    override fun onClick(v: View) {
        val activity = holder.adapter.activity
        if (!activity.order.isPaid && !activity.store.allowIotWithCredit) {
            Toast.makeText(
                activity,
                activity.getResourcesString(R.string.order_detail_machine_start_must_be_paid_message),
                Toast.LENGTH_SHORT
            ).show()
        }
        else if (holder.washTotalTextView.text.toString() == "0") {
            // The check compares the text with "0" exactly, so a blank or differently formatted
            // count is not treated as empty.
            Toast.makeText(
                activity,
                activity.getResourcesString(R.string.order_detail_machine_quota_is_empty_message),
                Toast.LENGTH_SHORT
            ).show()
        }
        else {
            // 1 selects the washing step
            activity.openItemDetails(holder.item.id, 1, null, holder.item.service!!.washTimeDuration)
        }
    }
}
