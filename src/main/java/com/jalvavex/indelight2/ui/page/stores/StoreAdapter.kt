/*
 * Lists stores below a single label row in a RecyclerView: position 0 is the label, and each later
 * position n shows stores[n - 1]. The label row's two texts open the redeem-code and more-rewards
 * screens through their listeners, and tapping a store row passes that Store to clickListener. To
 * refresh, the owner replaces stores and then calls notifyDataSetChanged.
 */
package com.jalvavex.indelight2.ui.page.stores

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.balysv.materialripple.MaterialRippleLayout
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.Glide
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener
import com.jalvavex.indelight2.entities.Store

class StoreAdapter(
    dataList: List<Store>,
    val clickListener: ItemClickListener<Store>,
    private val redeemCodeShowListener: RedeemCodeShowListener,
    private val moreRewardsClickListener: MoreRewardsClickListener
) :
    RecyclerView.Adapter<StoreAdapter.StoreViewHolder>() {

    private val TYPE_HEADER = 1
    private val TYPE_ITEM = 2

    /**
     * The owner replaces this list wholesale; the adapter does not notify itself when it changes.
     */
    var stores = dataList
    var maxDistance = 0

    /**
     * Crops to the view bounds first, then rounds the corners with a 16-pixel radius.
     */
    private var imageOptions = RequestOptions()
        .transforms(CenterCrop(), RoundedCorners(16))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(if (viewType == TYPE_ITEM) R.layout.adapter_store_list_item else R.layout.adapter_store_list_item_label, parent, false)
        return StoreViewHolder(v)
    }

    override fun getItemCount(): Int {
        // The extra row is the label, so an empty list still shows it.
        return stores.size + 1
    }

    override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_ITEM)
            // The index is offset by one for the label row, so position 1 binds stores[0].
            bindStore(holder, stores[position - 1])
        else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.textStoreListLabelRedeemCode)
                .setOnClickListener { redeemCodeShowListener.onRedeemCodeShow() }
            holder.itemView.findViewById<AppCompatTextView>(R.id.textStoreListLabelMoreRewards)
                .setOnClickListener { moreRewardsClickListener.onMoreRewardsClick() }
        }
    }

    fun bindStore(holder: StoreViewHolder, store: Store) {
        // Only the first image is loaded, so each store needs at least one image.
        Glide.with(holder.itemView)
            .load(store.images[0].url)
            .apply(imageOptions)
            .into(holder.itemView.findViewById<AppCompatImageView>(R.id.imageStoreListItem))

        holder.itemView.findViewById<AppCompatTextView>(R.id.textStoreListItemTitle).text =
            store.businessName
        // Shows the first two comma-separated parts; an address with no comma makes addrUnits[1]
        // throw.
        val addrUnits = store.address
            .split(",")
        holder.itemView.findViewById<AppCompatTextView>(R.id.textStoreListItemDesc).text =
            addrUnits[0] + ", " + addrUnits[1]
        // Divides by 1000 and formats to two decimals in the default locale; for example, a
        // distance of 1500.0 gives "1.50".
        holder.itemView.findViewById<AppCompatTextView>(R.id.textStoreListItemDistance).text =
            String.format("%.2f", store.distance / 1000) + " miles"
        holder.itemView.findViewById<MaterialRippleLayout>(R.id.rippleStoreListItem)
            .setOnClickListener {
                clickListener.onItemClick(store)
            }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER else TYPE_ITEM
    }

    class StoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
