package com.jalvavex.indelight2.ui.page.discover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter
import com.jalvavex.indelight2.ImageLoader
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.data.model.Image

class DiscoverDetailsPagerAdapter(private val imageList: MutableList<Image>) : PagerAdapter() {

    /**
     * Works because instantiateItem returns the page view itself as its key object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return imageList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater
            .from(container.context)
            .inflate(R.layout.adapter_discover_details_item, container, false)
        ImageLoader.with(view).load(imageList[position].thumbnails.preview.url)
            .into(view.findViewById<AppCompatImageView>(R.id.imageDiscoverListItem))
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the same view that instantiateItem added and returned as the key.
        container.removeView(`object` as View?)
    }

    // Lets the pager rebuild every page when the data changes
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
