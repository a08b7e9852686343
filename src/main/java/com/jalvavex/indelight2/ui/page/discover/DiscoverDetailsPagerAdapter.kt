/*
 * Shows a fixed list of images as ViewPager pages, inflating one view per page and filling it with
 * Glide. Each page view is itself the key object that the pager keeps for that page.
 */
package com.jalvavex.indelight2.ui.page.discover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.data.model.Image

class DiscoverDetailsPagerAdapter(private val imageList: List<Image>) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Compares by equality because instantiateItem returns the page view itself as the key.
        return view == `object`
    }

    override fun getCount(): Int {
        return imageList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater
            .from(container.context)
            .inflate(R.layout.adapter_discover_details_item, container, false)
        Glide.with(view).load(imageList[position].thumbnails.large.url)
            .into(view.findViewById<AppCompatImageView>(R.id.imageDiscoverListItem))
        // The pager does not attach page views itself, so the view is added here and then returned
        // as the key.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the same view that instantiateItem added for this page.
        container.removeView(`object` as View?)
    }

    // Lets the pager rebuild every page when the data changes
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
