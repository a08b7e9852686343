package com.jalvavex.indelight2.ui.page.stores

/**
 * Has no members; StoresFragment implements it so it can be passed to StoreAdapter.
 */
interface RedeemCodeShowListener {
}
