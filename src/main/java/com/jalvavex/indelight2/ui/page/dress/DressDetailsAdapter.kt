/*
 * Binds a fixed list of nine label-value rows describing one Dress, all using the same layout.
 * Each position maps to one attribute, and setItemText writes the uppercased label and the raw
 * value into that row.
 */
package com.jalvavex.indelight2.ui.page.dress

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.data.model.Dress

class DressDetailsAdapter(private val dress: Dress) :

    RecyclerView.Adapter<DressDetailsAdapter.DressDetailsViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DressDetailsViewHolder = DressDetailsViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.adapter_dress_details_item, parent, false
        )
    )

    /**
     * The position order here sets the on-screen order. Positions 0 to 8 match the item count of
     * 9, so every row gets text.
     */
    override fun onBindViewHolder(holder: DressDetailsViewHolder, position: Int) {
        when (position) {
            0 -> setItemText(holder, "Style No.", dress.styleNo)
            1 -> setItemText(holder, "Brand", dress.brand)
            2 -> setItemText(holder, "Silhouette", dress.silhouette)
            3 -> setItemText(holder, "Neckline", dress.neckline)
            4 -> setItemText(holder, "Straps / Sleeves", dress.strapsSleeves)
            5 -> setItemText(holder, "Back Detail", dress.backDetails)
            6 -> setItemText(holder, "Embellishment", dress.embellishment)
            7 -> setItemText(holder, "Waistline", dress.waistline)
            8 -> setItemText(holder, "Closure", dress.closure)
        }
    }

    /**
     * toUpperCase uses the default locale, so "Style No." shows as "STYLE NO."; the value text is
     * left unchanged.
     */
    fun setItemText(holder: DressDetailsViewHolder, title: String, desc: String) {
        holder.itemView.findViewById<AppCompatTextView>(R.id.textDressDetailsItemTitle).text =
            title.toUpperCase()
        holder.itemView.findViewById<AppCompatTextView>(R.id.textDressDetailsItemDesc).text =
            desc
    }

    /**
     * This count must stay equal to the number of when branches in onBindViewHolder. A larger
     * count would show rows that are never filled.
     */
    override fun getItemCount(): Int = 9

    class DressDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
