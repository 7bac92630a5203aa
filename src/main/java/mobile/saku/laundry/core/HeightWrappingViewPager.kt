/*
 * Measures every attached page at its natural height, then measures itself with the tallest one.
 */
package mobile.saku.laundry.core

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/* A ViewPager as tall as its tallest page */
class HeightWrappingViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // UNSPECIFIED lets each page report its full height rather than the space offered.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            height = maxOf(height, child.measuredHeight)
        }
        // Only pages the pager has attached count. With none, or only empty ones, the parent's
        // height spec is used unchanged.
        super.onMeasure(widthMeasureSpec, if (height == 0) heightMeasureSpec else MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
