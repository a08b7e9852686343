/*
 * Hosts the bottom-navigation shell and keeps the account held by the application object current.
 * On creation, a logged-in account is fetched again and replaced with the returned copy. On every
 * resume, an account whose token is no longer valid gets a token refresh. Bottom-navigation taps
 * map to three destinations in the navigation host, and navigation happens only when that
 * destination's fragment type is not already shown.
 */
package com.jalvavex.indelight2.ui.page

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.data.auth.AuthRepository
import com.jalvavex.indelight2.data.auth.UserRepository
import com.jalvavex.indelight2.data.auth.callback.AccountCallback
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.ui.page.discover.DiscoverFragment
import com.jalvavex.indelight2.ui.page.looks.LooksFragment
import com.jalvavex.indelight2.ui.page.stores.StoresFragment

class MainActivity : AppCompatActivity() {
    /**
     * Used only for the fetch in onCreate. refreshAccount builds a new AuthRepository on each call
     * instead.
     */
    private val accountSync = UserRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        (application as InDelightApplication).account?.let { account ->
            if (account.isLogin) {
                // Runs only when the application already holds an account marked as logged in.
                // With no account, or a logged-out one, nothing is fetched.
                accountSync.fetchSelfData(account, object : AccountCallback {
                    // Token results are ignored here. Only a full account replaces the stored one.
                    override fun onTokenReceived(token: String) {}

                    override fun onAccountReceived(myAccount: MyAccount) {
                        (application as InDelightApplication).account = myAccount
                    }
                })
            }
        }

        // The listener returns true for every item, so the tapped item shows as selected even when
        // no navigation happens, for example on a tap of the tab already shown.
        findViewById<BottomNavigationView>(R.id.bottomNavigationMain).setOnNavigationItemSelectedListener {
            // Looked up on each tap. The cast throws if the layout has no fragment with this id.
            val navController =
                (supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController
            when (it.itemId) {
                R.id.action_navigation_discover -> {
                    // The type check skips navigation to a destination already on screen.
                    // setLaunchSingleTop also stops a second copy from being stacked when that
                    // destination is on top.
                    if (getCurrentFragment() !is DiscoverFragment) {
                        navController.navigate(
                            R.id.discoverFragment,
                            null,
                            NavOptions.Builder()
                                .setLaunchSingleTop(true)
                                .build()
                        )
                    }
                }

                R.id.action_navigation_looks -> {
                    if (getCurrentFragment() !is LooksFragment) {
                        navController.navigate(
                            R.id.looksFragment,
                            null,
                            NavOptions.Builder()
                                .setLaunchSingleTop(true)
                                .build()
                        )
                    }
                }

                R.id.action_navigation_redeem -> {
                    if (getCurrentFragment() !is StoresFragment) {
                        navController.navigate(
                            R.id.storesFragment,
                            null,
                            NavOptions.Builder()
                                .setLaunchSingleTop(true)
                                .build()
                        )
                    }
                }
            }

            true
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so token validity is checked on first launch as well as
        // on every return to the foreground.
        refreshAccount()
    }

    fun refreshAccount() {
        (application as InDelightApplication).account?.let { account ->
            if (!account.isTokenValid())
                // Does nothing when the application holds no account, and a valid token skips the
                // refresh.
                AuthRepository().refreshToken(account, RefreshTokenCallback())
        }
    }

    /**
     * Both methods are empty, so this activity takes no action on the refresh outcome.
     */
    class RefreshTokenCallback : AccountCallback {
        override fun onTokenReceived(token: String) {}

        override fun onAccountReceived(myAccount: MyAccount) {}
    }

    // Fragment currently shown inside the navigation host
    fun getCurrentFragment(): Fragment? {
        // Goes through the host's child fragment manager, where navigation destinations are
        // placed. Returns null if either lookup finds nothing.
        return supportFragmentManager.findFragmentById(R.id.navHostFragment)
            ?.childFragmentManager?.findFragmentById(R.id.navHostFragment)
    }
}
