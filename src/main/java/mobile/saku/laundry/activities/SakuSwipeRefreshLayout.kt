/*
 * A SwipeRefreshLayout under its own name, with the two-argument constructor that layout inflation
 * calls.
 */
package mobile.saku.laundry.activities

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SakuSwipeRefreshLayout(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs)
