/*
 * Asks a StoreRepository it owns for stores and passes the results straight to the callback, which
 * StoresFragment implements.
 */
package com.jalvavex.indelight2.ui.page.stores

import com.jalvavex.indelight2.data.auth.StoreRepository
import com.jalvavex.indelight2.data.auth.callback.StoreListCallback

class StoresPresenter(private val callback: StoreListCallback) {
    private val repository = StoreRepository()

    fun loadStores() {
        repository.fetchStores(1, 500, callback)
    }
}
