/*
 * Starts the app as the launcher does, under Robolectric, against the API server that StandIn
 * runs, and checks what MainActivity shows and how it keeps the account current. Each test builds
 * MainActivity and then lets waitFor pump the main looper until network replies have been handled,
 * because those replies arrive on other threads. The first test walks the bottom navigation
 * through all three tabs. The second test seeds points on the server through upsert_point. It then
 * checks that MainActivity picks them up on create and, when its token has expired, refreshes the
 * token on resume.
 */
package com.jalvavex.indelight2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.ui.page.MainActivity
import com.jalvavex.indelight2.ui.page.discover.DiscoverFragment
import com.jalvavex.indelight2.ui.page.looks.LooksFragment
import com.jalvavex.indelight2.ui.page.stores.StoresFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: the manifest's launcher activity in its host, against the API stand-in; prints what the screen holds. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsMainActivityAndTabsSwitch() {
        // Reading StandIn.url runs the object's initializer, which starts the server before the
        // activity can send its first request.
        StandIn.url
        // The Robolectric application is the manifest's InDelightApplication; the cast gives
        // access to its account field.
        val app = RuntimeEnvironment.getApplication() as InDelightApplication
        // The launch intent is resolved through the package manager, so the test fails at the !!
        // if the manifest declares no launcher for this package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Discover's list fills only after its network reply, so the test waits for at least one
        // child row instead of sleeping for a fixed time.
        waitFor { activity.findViewById<View>(R.id.recyclerDiscover)?.let { (it as ViewGroup).childCount > 0 } == true }
        // texts visits only visible views, so the printout holds what a user would actually see.
        println("Screen: " + texts(activity.window.decorView))
        assertTrue(activity.getCurrentFragment() is DiscoverFragment)

        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationMain)
        // Setting selectedItemId runs the navigation listener as a tap would; each fragment swap
        // is waited for because the transaction may be posted.
        tabs.selectedItemId = R.id.action_navigation_looks
        waitFor { activity.getCurrentFragment() is LooksFragment }
        tabs.selectedItemId = R.id.action_navigation_redeem
        waitFor { activity.getCurrentFragment() is StoresFragment }
        tabs.selectedItemId = R.id.action_navigation_discover
        waitFor { activity.getCurrentFragment() is DiscoverFragment }
    }

    @Test
    fun loggedInAccountRefetchedOnCreateAndExpiredTokenRefreshedOnResume() {
        val app = RuntimeEnvironment.getApplication() as InDelightApplication
        // login creates a new user on the server, so the balance starts at zero and the totals are
        // exact: 0+4=4, then 4+2=6.
        app.account = StandIn.login()
        val token = app.account!!.accessToken
        addPoints(token, 4)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Loading a new MyAccount from preferences shows that the refetched account was persisted,
        // not only kept in memory.
        waitFor { MyAccount().loadFromPreferences(app).point == 4 }

        // The refresh below runs with api.token.ttl set to -5, and the token it returns is given
        // to the account as the expired one; clearing the property in finally puts every later
        // request back on the default lifetime.
        System.setProperty("api.token.ttl", "-5")
        val expired = try {
            JSONObject(StandIn.call("POST", "api/auth/refresh_token", JSONObject().put("authorization", token).toString())).getString("jwt")
        } finally { System.clearProperty("api.token.ttl") }
        // copy keeps every other field and swaps only the token, so on resume the activity must
        // refresh before it can refetch.
        app.account = app.account!!.copy(accessToken = expired)
        // The two extra points exist only on the server, so the app can see them only through a
        // refetch with a valid token.
        addPoints(token, 2)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The wait needs both a valid token and 6 points, so a refetch made with the expired token
        // alone cannot satisfy it.
        waitFor { app.account!!.isTokenValid() && app.account!!.point == 6 }
        // Asking the server with the account's final token shows that the server accepts the
        // refreshed token.
        assertEquals(6, StandIn.self(app.account!!).getInt("point"))
    }

    private fun addPoints(token: String?, points: Int) =
        StandIn.call("POST", "api/user/upsert_point", JSONObject().put("authorization", token).put("point", points).toString())

    /**
     * Collects the non-blank texts of visible TextViews, depth first in child order; a hidden
     * group drops its whole subtree because its children are never visited.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
