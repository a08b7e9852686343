/*
 * Shows a fixed six-row rewards screen in a RecyclerView with no backing list: getItemCount always
 * returns 6, and getItemViewType maps each position to one of five row types. onCreateViewHolder
 * picks a layout for each type, with action and redeemed rows sharing one layout. onBindViewHolder
 * first sets the button by type, then sets texts and the image by position. A tap on any row, and
 * a tap on the button of rows 2 and 3, reports the row position to clickListener.
 */
package com.jalvavex.indelight2.ui.page.stores

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener

/**
 * discount fills the header row; a new value only appears once the header is bound again.
 */
class CollectRewardsAdapter(
    var discount: Int,
    val clickListener: ItemClickListener<Int?>
) :
    RecyclerView.Adapter<CollectRewardsAdapter.CollectRewardsHolder>() {

    /**
     * These ids are only compared within this adapter, so their values just need to differ.
     */
    private val TYPE_HEADER = 0
    private val TYPE_FOOTER = 1
    private val TYPE_NORMAL = 2
    private val TYPE_ACTION = 3
    private val TYPE_REDEEMED = 4

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectRewardsHolder {
        val inflater = LayoutInflater.from(parent.context)

        // The normal layout is the fallback for any type not matched below.
        var resId = R.layout.adapter_collect_rewards_normal
        if (viewType == TYPE_HEADER)
            resId = R.layout.adapter_collect_rewards_header
        else if (viewType == TYPE_FOOTER)
            resId = R.layout.adapter_collect_rewards_footer
        else if (viewType == TYPE_NORMAL)
            resId = R.layout.adapter_collect_rewards_normal
        else if (viewType == TYPE_ACTION || viewType == TYPE_REDEEMED)
            resId = R.layout.adapter_collect_rewards_action

        val v = inflater.inflate(resId, parent, false)
        return CollectRewardsHolder(v)
    }

    override fun onBindViewHolder(holder: CollectRewardsHolder, position: Int) {
        // Type comes from position, so the position alone decides both layout and content. For
        // example, position 3 gives TYPE_ACTION, its button reads "INVITE" in the accent color,
        // and the branch for 3 below sets the invite texts and image.
        val type = getItemViewType(position)
        if (type == TYPE_HEADER)
            holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsHeaderDiscount).text =
                discount.toString()
        else if (type == TYPE_ACTION) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionButton).text =
                if (position == 2) "SURVEY" else "INVITE"
            holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionButton)
                .setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.colorAccent
                    )
                )
        } else if (type == TYPE_REDEEMED) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionButton).text =
                "REDEEMED"
            holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionButton)
                .setTextColor(Color.parseColor("#61000000"))
        }

        // Rows are fixed: each position has its own reward content
        when (position) {
            // Positions 2 to 4 are exactly the rows inflated from the action layout, so these
            // views exist here. "$5" stays literal because a Kotlin string template needs a name
            // or a brace after the dollar sign.
            2 -> {
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionPrice).text =
                    "+$5 (one time only)"
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionTitle).text =
                    "Share Your Feedback"
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionDesc).text =
                    "For each paid dress-up, you will be automatically rewarded $1.00 which can be found on your Glowberry Gift Card. No action required"
                holder.itemView.findViewById<AppCompatImageView>(R.id.imageCollectRewardsAction)
                    .setImageResource(R.drawable.f_2)
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionButton)
                    .setOnClickListener {
                        // The lambda captures the position at bind time, which stays correct
                        // because rows never move.
                        clickListener.onItemClick(position)
                    }
            }
            3 -> {
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionPrice).text =
                    "+$5 each"
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionTitle).text =
                    "Invite Friends"
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionDesc).text =
                    "Share download link and earn $5 for each new sign-up you refer."
                holder.itemView.findViewById<AppCompatImageView>(R.id.imageCollectRewardsAction)
                    .setImageResource(R.drawable.f_3)
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionButton)
                    .setOnClickListener {
                        clickListener.onItemClick(position)
                    }
            }
            4 -> {
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionPrice).text =
                    "+$5 (one time only)"
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionTitle).text =
                    "Invite Friends"
                holder.itemView.findViewById<AppCompatTextView>(R.id.textCollectRewardsActionDesc).text =
                    "If you were invited by a friend, you will automatically receive $5."
                holder.itemView.findViewById<AppCompatImageView>(R.id.imageCollectRewardsAction)
                    .setImageResource(R.drawable.f_4)
            }
        }

        // Every row, including header and footer, reports its position when tapped, so the
        // listener must tell rows apart by number.
        holder.itemView.setOnClickListener {
            clickListener.onItemClick(position)
        }
    }

    /**
     * Positions past 5 never occur while the count is fixed at 6, so the else branch is only there
     * to make the when complete.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_HEADER
            1 -> TYPE_NORMAL
            2 -> TYPE_ACTION
            3 -> TYPE_ACTION
            4 -> TYPE_REDEEMED
            5 -> TYPE_FOOTER
            else -> TYPE_NORMAL
        }
    }

    /**
     * This count must match the positions handled in getItemViewType; raising it adds rows that
     * fall to TYPE_NORMAL.
     */
    override fun getItemCount(): Int {
        return 6
    }

    class CollectRewardsHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
