/*
 * Shows a camera entry followed by one page per user photo in a ViewPager. UserPhotoPicker
 * inflates the pages, and Glide supplies the photo page images. A tap on page 0 goes to the hint
 * callback, and a tap on any other page goes to the item listener with its position.
 */
package com.jalvavex.indelight2.ui.page

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener
import com.jalvavex.indelight2.entities.MediaSource
import de.hdodenhof.circleimageview.CircleImageView

class UserPhotoPagerAdapter(
    var userPhotos: List<MediaSource>,
    val cameraClickListener: HintCallback,
    val listener: ItemClickListener<Int>
) : PagerAdapter() {

    private val picker = UserPhotoPicker()

    override fun getCount(): Int {
        // The extra page is the camera entry, so an empty list still yields one page and 3 photos
        // give 4 pages.
        return userPhotos.size + 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = picker.createItemView(container, position, userPhotos)
        // Every page first gets the item listener. The photo index is position - 1, so page 2
        // reports 2 while showing userPhotos[1].
        itemView.setOnClickListener(View.OnClickListener {
            listener.onItemClick(position)
        })

        // The first page is the camera entry, the others show the user's photos
        if (position == 0)
            // This replaces the listener set above, so the camera page calls only onHintRequested.
            itemView.setOnClickListener(View.OnClickListener {
                cameraClickListener.onHintRequested()
            })
        else Glide
            .with(itemView)
            .load(userPhotos[position - 1].file)
            .into(itemView.findViewById<CircleImageView>(R.id.imagePickerPhotoItem))

        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
