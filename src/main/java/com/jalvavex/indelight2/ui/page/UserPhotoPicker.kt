/*
 * Inflates the pager views for UserPhotoPagerAdapter: a separate camera layout at position 0, and
 * the shared circular photo item for every later position.
 */
package com.jalvavex.indelight2.ui.page

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.entities.MediaSource
import de.hdodenhof.circleimageview.CircleImageView

class  UserPhotoPicker {
    fun createItemView(container: ViewGroup, position: Int, userPhotoList: List<MediaSource>): View {
        return if (position == 0)
            LayoutInflater.from(container.context).inflate(R.layout.adapter_picker_photo, null).also {
                this.bindUserPhoto(it, null)
            }
        else
            LayoutInflater.from(container.context).inflate(R.layout.adapter_picker_photo_item, null).also {
                // Both branches pass null, so no image is set here; the adapter loads photo images
                // with Glide afterwards.
                this.bindUserPhoto(it, null)
            }
    }

    private fun bindUserPhoto(view: View, photo: MediaSource?) {
        // Sets the image URI only for a non-null photo; null leaves the view unchanged.
        photo?.let {
            val imageView = view.findViewById<CircleImageView>(R.id.imagePickerPhotoItem)
            imageView.setImageURI(photo.uri)
        }
    }
}
