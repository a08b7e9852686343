package com.jalvavex.indelight2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvavex.indelight2.ui.page.MainActivity
import com.jalvavex.indelight2.ui.page.discover.DiscoverFragment
import com.jalvavex.indelight2.ui.page.looks.LooksFragment
import com.jalvavex.indelight2.ui.page.stores.StoresFragment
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
        StandIn.url
        val app = RuntimeEnvironment.getApplication() as InDelightApplication
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        waitFor { activity.findViewById<View>(R.id.recyclerDiscover)?.let { (it as ViewGroup).childCount > 0 } == true }
        println("Screen: " + texts(activity.window.decorView))
        assertTrue(activity.getCurrentFragment() is DiscoverFragment)

        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationMain)
        tabs.selectedItemId = R.id.action_navigation_looks
        waitFor { activity.getCurrentFragment() is LooksFragment }
        tabs.selectedItemId = R.id.action_navigation_redeem
        waitFor { activity.getCurrentFragment() is StoresFragment }
        tabs.selectedItemId = R.id.action_navigation_discover
        waitFor { activity.getCurrentFragment() is DiscoverFragment }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
