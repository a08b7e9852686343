package com.jalvavex.indelight2.ui.page.stores

/**
 * StoresFragment implements it so it can be passed to StoreAdapter; the label row calls it.
 */
interface MoreRewardsClickListener {
    fun onMoreRewardsClick()
}
