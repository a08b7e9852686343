/*
 * Keeps one app-wide MyAccount that screens read and set through app.account.
 */
package com.jalvavex.indelight2

import android.app.Application
import com.jalvavex.indelight2.entities.MyAccount

/**
 * Holds the current account: read from preferences at start, written back whenever it is set.
 */
class InDelightApplication : Application() {

    var account: MyAccount? = null
        set(value) {
            field = value
            // Setting null skips the save, so preferences keep the previous account.
            value?.saveToPreferences(this, value)
        }

    override fun onCreate() {
        super.onCreate()
        account = MyAccount().loadFromPreferences(this)
    }
}
