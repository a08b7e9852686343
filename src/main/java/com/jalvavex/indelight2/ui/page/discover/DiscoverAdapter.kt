/*
 * Feeds a RecyclerView with one row per dress, loading the first image's large thumbnail of each
 * dress through Glide. Row 0 also carries a tap-hint panel that shows only while showTapHint is
 * false. Tapping the image hands that row's dress to the ItemClickListener, and tapping the hint
 * calls HintListener.onHintDone. Changing dressList or showTapHint redraws nothing, so the owner
 * has to call notifyDataSetChanged afterwards.
 */
package com.jalvavex.indelight2.ui.page.discover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener
import com.jalvavex.indelight2.data.model.Dress
import com.jalvavex.indelight2.ui.page.hint.HintListener

class DiscoverAdapter(
    var showTapHint: Boolean,
    val clickHintClickListener: HintListener,
    var dressList: List<Dress>,
    val clickListener: ItemClickListener<Dress>
) : RecyclerView.Adapter<DiscoverAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.adapter_discover_list_item, parent, false))
    }

    override fun getItemCount(): Int {
        return dressList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The panel is set on every bind because row views are recycled. With showTapHint false,
        // row 0 gets VISIBLE and row 3 gets GONE; with showTapHint true, every row gets GONE.
        holder.itemView.findViewById<ConstraintLayout>(R.id.constraintDressUpTapMsg)
            .setVisibility(if (!showTapHint && position == 0) View.VISIBLE else View.GONE)
        // Each dress needs at least one image here, or index 0 throws.
        Glide.with(holder.itemView)
            .load(dressList[position].imageList[0].thumbnails.large.url)
            .into(holder.itemView.findViewById<AppCompatImageView>(R.id.imageDiscoverListItem))
        holder.itemView.findViewById<AppCompatImageView>(R.id.imageDiscoverListItem)
            .setOnClickListener {
                // The position used is the one captured when this row was bound.
                clickListener.onItemClick(dressList[position])
            }
        holder.itemView.findViewById<ConstraintLayout>(R.id.constraintDressUpTapMsg)
            .setOnClickListener {
                clickHintClickListener.onHintDone()
            }
    }
}
