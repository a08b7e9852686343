/*
 * Listener handed loaded PickPhoto lists and told when loading has finished.
 */
package com.jalvavex.indelight2.data.auth.callback

import com.jalvavex.indelight2.entities.PickPhoto

interface PickPhotoListCallback {

    fun onPhotosLoaded(pickPhotoList: List<PickPhoto>)
    fun onFinished()
}
