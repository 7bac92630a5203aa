/*
 * Opens OrderPiecesActivity from the adapter's activity for the bound item, passing its id as the
 * "id" extra.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.Intent
import android.view.View
import mobile.saku.laundry.models.Item

internal class OrderPiecesClickListener(private val adapter: StaffOrderDetailsActivity.RecyclerViewAdapter, private val item: Item): View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(adapter.activity, OrderPiecesActivity::class.java)
        intent.putExtra("id", item.id)
        adapter.activity.startActivity(intent)
    }
}
