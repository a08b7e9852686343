/*
 * Adds bottomMargin pixels of space below each RecyclerView item and keeps a zero top offset on
 * the item at adapter position 0.
 */
package com.jalvavex.indelight2.ui.views

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ItemSpacingDecoration(private val bottomMargin: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Is NO_POSITION (-1) for a view being removed, and such a view still gets the bottom
        // margin.
        val position = parent.getChildAdapterPosition(view)

        if(position == 0) {
            outRect.top = 0
        }
        outRect.bottom = bottomMargin
    }

}
