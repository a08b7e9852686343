/*
 * Holds the five skin tone images and inflates a circular image item for each pager position, used
 * by SkinTonePagerAdapter.
 */
package com.jalvavex.indelight2.ui.page

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.data.model.BodyType
import de.hdodenhof.circleimageview.CircleImageView

class SkinTonePicker {
    /**
     * The array index is the pager position, so position 4 shows skin_tone_5; only imageRes is
     * read.
     */
    val items = arrayOf(
        BodyType(R.mipmap.skin_tone_1, 1),
        BodyType(R.mipmap.skin_tone_2, 2),
        BodyType(R.mipmap.skin_tone_3, 3),
        BodyType(R.mipmap.skin_tone_4, 4),
        BodyType(R.mipmap.skin_tone_5, 5))

    fun createItemView(container: ViewGroup, position: Int): View {
        return LayoutInflater.from(container.context).inflate(R.layout.adapter_picker_photo_item, null).also {
            this.bindItemImage(it, position)
        }
    }

    private fun bindItemImage(view: View, position: Int) {
        // The item layout must contain a CircleImageView with id imagePickerPhotoItem, the same id
        // the other pickers use.
        val imageView = view.findViewById<CircleImageView>(R.id.imagePickerPhotoItem)
        val item = this.items[position]
        imageView.setImageResource(item.imageRes)
    }
}
