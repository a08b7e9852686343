/*
 * Listener handed a loaded list of Store entries.
 */
package com.jalvavex.indelight2.data.auth.callback

import com.jalvavex.indelight2.entities.Store

interface StoreListCallback {

    fun onStoresLoaded(storeList: List<Store>)
}
