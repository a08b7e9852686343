/*
 * Drives DiscoverSupportActivity's list: a "General" header, then one row with an icon for each
 * discover_support_general entry. The first entry opens IabActivity, and each of the other six
 * opens its own page. With activity checking on and nothing able to show a page, a tap only shows
 * a toast. Otherwise the tap sends a plain VIEW intent, until the package manager knows a browser
 * with a VIEW filter and a Custom Tabs service; then the same pages go to that browser's package
 * with a session extra. Up finishes the screen.
 */
package com.jalvavex.indelight2.ui.page.discover

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.ui.page.IabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiscoverSupportTest {

    @Test
    fun sevenRowsOpenPointsAndPagesInCustomTabsWhenABrowserHasThemAndUpGoesBack() {
        val activity = Robolectric.buildActivity(DiscoverSupportActivity::class.java).setup().get()
        // Forces every row to exist as a child, so rows[i] is item i.
        val rows = layOutRows(activity.findViewById(R.id.recyclerDiscoverSupport))
        assertEquals("General", (rows[0] as TextView).text.toString())
        assertEquals(activity.resources.getStringArray(R.array.discover_support_general).toList(),
            rows.drop(1).map { it.findViewById<TextView>(R.id.textDiscoverSupportSimpleItem).text.toString() })
        assertTrue(rows.drop(1).all { it.findViewById<ImageView>(R.id.imageDiscoverSupportSimpleItem).drawable != null })

        rows[1].performClick()
        // The first entry opens points purchase, not a page.
        assertEquals(IabActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // with no app that views pages, a tap says so
        shadowOf(activity.application).checkActivities(true)
        rows[2].performClick()
        assertEquals("No app can open this page.", ShadowToast.getTextOfLatestToast())
        // Checking goes off again, so later starts are recorded even though nothing resolves them.
        shadowOf(activity.application).checkActivities(false)
        val pages = listOf("company", "brand", "tips", "feedback", "partner", "contact").map { "https://www.app-site.example/$it" }
        // Clicks rows from index 2 on and collects what each one starts; the six rows match the
        // six pages in order. The function is reused before and after the browser is added.
        fun opened() = rows.drop(2).map { it.performClick(); shadowOf(activity).nextStartedActivity }
        opened().forEachIndexed { i, intent ->
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(pages[i], intent.dataString)
        }

        // a browser that answers the tab intent (VIEW, no page yet) and offers the Custom Tabs service
        val browser = "org.example.browser"
        val pm = shadowOf(activity.packageManager)
        pm.addActivityIfNotPresent(ComponentName(browser, "Browser"))
        // A bare VIEW filter with no data matches the tab intent before a page is set.
        pm.addIntentFilterForActivity(ComponentName(browser, "Browser"), IntentFilter(Intent.ACTION_VIEW))
        pm.addServiceIfNotPresent(ComponentName(browser, "Tabs"))
        // The service filter is what makes this package count as a Custom Tabs browser.
        pm.addIntentFilterForService(ComponentName(browser, "Tabs"), IntentFilter("android.support.customtabs.action.CustomTabsService"))
        opened().forEachIndexed { i, intent ->
            assertEquals(pages[i], intent.dataString)
            assertEquals(browser, intent.`package`)
            // The session extra marks the intent as a Custom Tab rather than a plain VIEW.
            assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        }

        // The home (Up) item finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}
