/*
 * Displays a list of PickPhoto rows in a RecyclerView, styling each row by its state string. The
 * fragment creates it with a tap-hint flag, an initial list and a click listener, then swaps the
 * list with setPhotos and refreshes it itself, since the adapter never notifies on its own. On
 * each bind, a row in "init" shows a blurred, unclickable card over the dress image, and a row in
 * "finish" shows its first result image and passes taps to the listener. PhotoBitmapTarget links a
 * Glide load back to its row so the blur overlay redraws once the bitmap arrives.
 */
package com.jalvavex.indelight2.ui.page.looks

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.Glide
import com.jalvavex.indelight2.listener.ItemClickListener
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.entities.PickPhoto
import com.jalvavex.indelight2.ui.views.BlurringView

class LooksAdapter(
        private var tapHintEnabled: Boolean,
        private var photos: List<PickPhoto>,
        private val clickListener: ItemClickListener<PickPhoto>) : RecyclerView.Adapter<LooksAdapter.ItemViewHolder>() {

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Glide target for "init" rows. After the base class sets the bitmap, it sets it again on the
     * row's image view by id. It then invalidates the BlurringView so the blur is recomputed from
     * the new pixels rather than from the empty image it held before.
     */
    class PhotoBitmapTarget(
            private val holder: ItemViewHolder,
            imageView: ImageView
            ) : BitmapImageViewTarget(imageView) {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            super.onResourceReady(resource, transition)

            holder.itemView.findViewById<AppCompatImageView>(R.id.imageLooksListItem).setImageBitmap(resource)
            holder.itemView.findViewById<BlurringView>(R.id.blurringLooksListItem).invalidate()
        }
    }


    /**
     * Only stores the flag, so the caller must notify the adapter before visible rows show or hide
     * the hint.
     */
    fun setTapHintEnabled(tapHintEnabled: Boolean) {
        this.tapHintEnabled = tapHintEnabled
    }

    /**
     * Replaces the reference with no copy and no notify; the fragment's updateList calls
     * notifyDataSetChanged afterwards.
     */
    fun setPhotos(photos: List<PickPhoto>) {
        this.photos = photos
    }

    fun getPhotos(): List<PickPhoto> {
        return photos
    }

    fun getClickListener(): ItemClickListener<PickPhoto> {
        return clickListener
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_looks_list_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int = photos.size

    fun bindItemView(holder: ItemViewHolder, position: Int) {

        val blurringView = holder.itemView.findViewById<BlurringView>(R.id.blurringLooksListItem)
        // The blur source is set again on every bind because holders are reused across positions.
        blurringView.setBlurredView(holder.itemView.findViewById<AppCompatImageView>(R.id.imageLooksListItem))

        val constraintTapHint = holder.itemView.findViewById<ConstraintLayout>(R.id.constraintLooksTapMsg)
        // The hint appears only on the first row. For example, with the flag true, position 0 gets
        // VISIBLE and position 1 gets GONE.
        constraintTapHint.visibility = if (tapHintEnabled && position == 0) View.VISIBLE else View.GONE

        // A state other than "init" or "finish" matches no branch, so a recycled row keeps its
        // previous click listener, visibility and image.
        when(photos[position].state) {
            "init" -> {
                // Clearing the listener matters because a recycled holder may still carry the
                // click handler of an earlier "finish" row.
                holder.itemView.setOnClickListener(null)
                holder.itemView.findViewById<CardView>(R.id.cardLooksListItem).visibility = View.VISIBLE
                blurringView.visibility = View.VISIBLE
                // Needs dress.imageList to be non-empty. The first image is loaded through
                // PhotoBitmapTarget so the blur overlay refreshes when it arrives.
                Glide.with(holder.itemView).asBitmap().load(photos[position].dress.imageList[0].url).into(PhotoBitmapTarget(holder, holder.itemView.findViewById<AppCompatImageView>(R.id.imageLooksListItem)))
            }

            "finish" -> {
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        clickListener.onItemClick(photos[position])
                    }
                })
                holder.itemView.findViewById<CardView>(R.id.cardLooksListItem).visibility = View.GONE
                holder.itemView.findViewById<BlurringView>(R.id.blurringLooksListItem).visibility = View.GONE
                // Needs imageUrls to hold at least one entry; the image at index 0 is the one
                // shown.
                Glide.with(holder.itemView).asBitmap().load(photos[position].imageUrls[0]).into(holder.itemView.findViewById<AppCompatImageView>(R.id.imageLooksListItem))
            }


        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItemView(holder, position)
    }
}
