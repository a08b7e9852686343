/*
 * Listener told when dress loading starts and handed the loaded list.
 */
package com.jalvavex.indelight2.data.auth.callback

import com.jalvavex.indelight2.data.model.Dress

interface DressListCallback {

    fun onStarted()
    fun onDressesLoaded(dresses: List<Dress>)
}
