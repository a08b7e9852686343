/*
 * Listener told whether an action completed or failed, with no result data.
 */
package com.jalvavex.indelight2.data.auth.callback

interface ActionCallback {

    fun onComplete()
    fun onError()
}
