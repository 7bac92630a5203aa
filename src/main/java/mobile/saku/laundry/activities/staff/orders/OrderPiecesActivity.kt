/*
 * Lists the pieces of one stored item, found by the "id" extra, as text with one "- quantity x
 * name" line per piece.
 */
package mobile.saku.laundry.activities.staff.orders

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import mobile.saku.laundry.R
import mobile.saku.laundry.models.Item

class OrderPiecesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_pieces)

        val masterItem = Item.get(intent.getIntExtra("id",0))!!
        var pieces = ""
        for(item in masterItem.pieces){
            // For example, a piece named Shirt with quantity 2 adds "- 2x Shirt".
            pieces+= "- ${item.quantity}x ${item.piece!!.name}\n"
        }
        findViewById<TextView>(R.id.logTextView).text = pieces
    }
}
