/*
 * Asks DiscoverRepository for page 1 of the discover list with up to 500 items and passes results
 * to the caller's callback. The view argument is not kept.
 */
package com.jalvavex.indelight2.ui.page.discover

import com.jalvavex.indelight2.data.auth.DiscoverRepository
import com.jalvavex.indelight2.data.auth.callback.DressListCallback

class DiscoverPresenter(discoverView: DiscoverItem) {

    private val repository: DiscoverRepository = DiscoverRepository()
    private var page = 1
    private var pageSize = 500

    fun loadDresses(callback: DressListCallback) {
        repository.fetchDiscoverList(page, pageSize, callback)
    }
}
