/*
 * Holds five body types, each pairing an image resource with a number, and builds one picker item
 * view showing the image of the body type at a given position.
 */
package com.jalvavex.indelight2.ui.page

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.data.model.BodyType

/**
 * スタイルのアダプター
 */
class BodyTypeProvider {
    val bodyTypes = arrayOf(
        BodyType(R.mipmap.body_type_type_1, 4),
        BodyType(R.mipmap.body_type_type_2, 3),
        BodyType(R.mipmap.body_type_type_3, 5),
        BodyType(R.mipmap.body_type_type_4, 1),
        BodyType(R.mipmap.body_type_type_5, 2)
    )

    /**
     * Inflates a fresh item view on each call and binds its image; nothing is cached, so each call
     * returns a new view.
     */
    fun createView(container: ViewGroup, position: Int): View {
        val view = LayoutInflater.from(container.context).inflate(R.layout.adapter_picker_body_item, null)
        bindImage(view, position)
        return view
    }

    private fun bindImage(view: View, position: Int) {
        // The position must be in 0..4, the indices of bodyTypes; any other value throws an index
        // exception.
        view.findViewById<AppCompatImageView>(R.id.imagePickerBodyItem).setImageResource(bodyTypes[position].imageRes)
    }
}
