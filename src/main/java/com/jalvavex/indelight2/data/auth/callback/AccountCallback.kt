/*
 * Listener that is handed either an auth token or a MyAccount.
 */
package com.jalvavex.indelight2.data.auth.callback

import com.jalvavex.indelight2.entities.MyAccount

interface AccountCallback {

    fun onTokenReceived(token: String)

    fun onAccountReceived(account: MyAccount)
}
