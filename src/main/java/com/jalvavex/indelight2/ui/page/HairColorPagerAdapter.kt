/*
 * Feeds a ViewPager with hair color pages built by HairColorPicker, and a tap on a page reports
 * its position to the listener. instantiateItem returns the page view itself as the key, which is
 * why removal and matching work on views.
 */
package com.jalvavex.indelight2.ui.page

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.jalvavex.indelight2.listener.ItemClickListener

class HairColorPagerAdapter(val listener: ItemClickListener<Int>) : PagerAdapter() {
    val picker = HairColorPicker()

    override fun getCount(): Int {
        // Must stay within the four entries of HairColorPicker.items, because the position indexes
        // that array directly.
        return 4
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = picker.createItemView(container, position)

        itemView.setOnClickListener {
            listener.onItemClick(position)
        }

        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
