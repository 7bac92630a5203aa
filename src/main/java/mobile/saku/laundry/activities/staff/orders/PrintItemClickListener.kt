/*
 * Forwards a click to activity.printItem with the id of the holder's current item.
 */
package mobile.saku.laundry.activities.staff.orders

import android.view.View

// Item card listeners
internal class PrintItemClickListener(private val holder: StaffOrderDetailsActivity.RecyclerViewAdapter.ViewHolder): View.OnClickListener {
    override fun onClick(v: View) {
        holder.adapter.activity.printItem(holder.item.id)
    }
}
