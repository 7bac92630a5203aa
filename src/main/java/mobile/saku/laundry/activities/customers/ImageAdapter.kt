/*
 * Supplies ViewPager pages, one for each URL, by inflating image_layout and loading the URL into
 * its photo view scaled with FIT_CENTER. instantiateItem returns the inflated view itself as the
 * page key, so isViewFromObject compares identity and destroyItem removes that same view.
 */
package mobile.saku.laundry.activities.customers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.facebook.drawee.drawable.ScalingUtils

import kotlinx.android.synthetic.main.image_layout.view.*

import mobile.saku.laundry.R

class ImageAdapter(private val context: Context, private val urls: ArrayList<String>) : PagerAdapter() {

    override fun getCount(): Int {
        return urls.size
    }

    override fun isViewFromObject(v: View, obj: Any): Boolean {
        // The cast requires the layout's root to be a RelativeLayout, or a ClassCastException is
        // thrown.
        return v == obj as RelativeLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.image_layout, container, false)

        itemView.photo.setImageURI(urls[position])
        itemView.photo.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER

        // PagerAdapter expects the adapter to add the page itself, which is why inflate was called
        // without attaching.
        container.addView(itemView)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container as ViewPager
        container.removeView(obj as RelativeLayout)
    }
}
