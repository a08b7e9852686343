package com.jalvavex.indelight2.ui.page

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.entities.MyAccount

/**
 * This base activity contains the logged in account.
 *
 *
 * Should be extended by those Activities that need an account to function.
 */
abstract class BaseAccountActivity : AppCompatActivity() {
    /**
     * This is set in onCreate from the application's current account. It is null until
     * super.onCreate has run.
     */
    var account: MyAccount? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        account = (application as InDelightApplication).account
    }
}
