/*
 * Supplies a RecyclerView with a fixed support menu. The menu has a group label row, general rows
 * each with text and an icon from resource arrays, and label-plus-details rows for logout and
 * account deletion. getItemViewType maps each position to one of three view types,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder routes to a bind helper
 * that fills the row by position. Every row passes its position to the ItemClickListener, so the
 * caller decides what a tap does. The row counts come from private fields that nothing here
 * reassigns, so the list shape stays the same at runtime.
 */
package com.jalvavex.indelight2.ui.page.discover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener

class DiscoverSupportAdapter(val clickListener: ItemClickListener<Int>) :
    RecyclerView.Adapter<DiscoverSupportAdapter.DiscoverSupportViewHolder>() {

    private val labelItemCount = 1
    private val generalItemCount = 7
    private val simpleViewType = 1
    private val detailsViewType = 2
    /**
     * labelViewType is 0, distinct from simpleViewType 1 and detailsViewType 2, so the when
     * branches on view type never overlap.
     */
    private var labelViewType = 0
    private var extraItemCount = 0
    private var footerItemCount = 0

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DiscoverSupportViewHolder = DiscoverSupportViewHolder(
        LayoutInflater.from(parent.context).inflate(
            when (viewType) {
                // Each view type picks its own layout, and an unknown type falls back to the label
                // layout.
                labelViewType -> R.layout.adapter_discover_support_label_item
                simpleViewType -> R.layout.adapter_discover_support_simple_item
                detailsViewType -> R.layout.adapter_discover_support_details_item
                else -> R.layout.adapter_discover_support_label_item
            }, parent, false
        )
    )

    /**
     * With extraItemCount and footerItemCount at zero this is 1 + 7 + 0 + 0 = 8. Only positions 0
     * through 7 are bound: the label at 0 and general rows 1 to 7.
     */
    override fun getItemCount(): Int =
        labelItemCount + generalItemCount + extraItemCount + footerItemCount

    override fun onBindViewHolder(holder: DiscoverSupportViewHolder, position: Int) {
        // Dispatch goes through getItemViewType, so binding matches the layout that was inflated
        // for the same position.
        when (getItemViewType(position)) {
            labelViewType -> bindLabel(holder, position)
            simpleViewType -> bindGeneralItem(holder, position)
            detailsViewType -> bindAccountDangerItem(holder, position)
        }
        // The listener receives the position captured when the row was bound, so tapping the third
        // general row reports 3.
        holder.itemView.setOnClickListener { clickListener.onItemClick(position) }
    }

    /**
     * Position 0 falls to else and gets the label type. Positions 1..8 are plain rows, and 9 and
     * 11 are group labels, each followed by its details row at 10 and 12.
     */
    override fun getItemViewType(position: Int): Int =
        when (position) {
            in 1..8 -> simpleViewType
            9, 11 -> labelViewType
            10, 12 -> detailsViewType
            else -> labelViewType
        }

    /**
     * Sets the group heading for positions 0, 9 and 11; any other position sets no text.
     */
    fun bindLabel(holder: DiscoverSupportViewHolder, position: Int) {
        when (position) {
            0 -> setLabelText(
                holder,
                holder.itemView.context.getString(R.string.discover_support_label_general)
            )
            9 -> setLabelText(
                holder,
                holder.itemView.context.getString(R.string.discover_support_label_account)
            )
            11 -> setLabelText(
                holder,
                holder.itemView.context.getString(R.string.discover_support_label_danger)
            )
        }
    }

    fun setLabelText(holder: DiscoverSupportViewHolder, label: String) {
        holder.itemView.findViewById<AppCompatTextView>(R.id.textDiscoverSupportGroupLabel).text =
            label
    }

    /**
     * The first general row sits at position 1, so position - 1 indexes both the label array and
     * the parallel icon array; position 1 reads index 0 of each.
     */
    fun bindGeneralItem(holder: DiscoverSupportViewHolder, position: Int) {
        val generals =
            holder.itemView.resources.getStringArray(R.array.discover_support_general)
        val icons = holder.itemView.resources.obtainTypedArray(
            R.array.discover_support_general_icon
        )
        bindSimpleItem(
            holder,
            generals[position - 1],
            icons.getResourceId(position - 1, 0)
        )
        // The TypedArray is released once the id has been read. getResourceId would have returned
        // the default 0 if that entry held no resource.
        icons.recycle()
    }

    fun bindSimpleItem(
        holder: DiscoverSupportViewHolder, label: String, @DrawableRes imageResId: Int
    ) {
        holder.itemView.findViewById<AppCompatTextView>(R.id.textDiscoverSupportSimpleItem).text =
            label
        holder.itemView.findViewById<AppCompatImageView>(R.id.imageDiscoverSupportSimpleItem)
            .setImageResource(imageResId)
    }

    /**
     * Binds the logout row at position 10 and the delete-account row at 12; other positions bind
     * nothing.
     */
    fun bindAccountDangerItem(holder: DiscoverSupportViewHolder, position: Int) {
        when (position) {
            10 -> bindDetailsItem(
                holder,
                holder.itemView.context.getString(R.string.discover_support_account_logout),
                holder.itemView.context.getString(R.string.discover_support_account_logout_desc),
                R.drawable.ic_exit_to_app
            )
            12 -> bindDetailsItem(
                holder,
                holder.itemView.context.getString(R.string.discover_support_danger_delete_account),
                holder.itemView.context.getString(R.string.discover_support_danger_delete_account_desc),
                R.drawable.ic_not_interested
            )
        }
    }

    /**
     * Fills the details layout's title, description and icon, looking each view up by id on every
     * bind.
     */
    fun bindDetailsItem(
        holder: DiscoverSupportViewHolder,
        title: String,
        desc: String,
        @DrawableRes iconResId: Int
    ) {
        holder.itemView.findViewById<AppCompatTextView>(R.id.textDiscoverSupportDetailsItemTitle).text =
            title
        holder.itemView.findViewById<AppCompatTextView>(R.id.textDiscoverSupportDetailsItemDesc).text =
            desc
        holder.itemView.findViewById<AppCompatImageView>(R.id.imageDiscoverSupportDetailsItem)
            .setImageResource(iconResId)
    }

    /**
     * Holds only the root view, so the bind helpers find child views with findViewById each time.
     */
    class DiscoverSupportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
