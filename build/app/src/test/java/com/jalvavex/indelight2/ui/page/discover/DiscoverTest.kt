/*
 * Tests MainActivity's discover list. layOutRows, which other test files also use, lays a
 * RecyclerView out tall enough that all its rows exist as children. The first test checks the list
 * length against a 500-entry page of the list API, images on every row, and the dress-up hint on
 * the first row only. Tapping that hint opens DressUpHintActivity; closing it hides the hint, and
 * the hint stays hidden after a restart. The help and camera buttons are checked as well. The
 * second test points the http request at a closed port to check that a failed load leaves the list
 * empty and throws nothing on the main thread.
 */
package com.jalvavex.indelight2.ui.page.discover

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.StandIn
import com.jalvavex.indelight2.ui.page.MainActivity
import com.jalvavex.indelight2.ui.page.PickActivity
import com.jalvavex.indelight2.ui.page.hint.DressUpHintActivity
import com.jalvavex.indelight2.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/** Lays the list out tall enough to hold every row and returns the rows in order. */
fun layOutRows(list: RecyclerView): List<View> {
    // Both sizes are EXACTLY, so the list is 20000 high whatever its rows need, and it binds rows
    // until that height is filled.
    list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1000, 20000)
    // After a fresh layout from the top, child order is adapter order.
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** A MaterialRippleLayout hands its click listener to its child. */
private fun tap(ripple: ViewGroup) = ripple.getChildAt(0).performClick()
/**
 * The row's tap-message view, which the tests read to tell whether the hint shows.
 */
private val View.hint get() = findViewById<View>(R.id.constraintDressUpTapMsg)

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {

    // Each call builds a new MainActivity, which reads the stored hint state anew.
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun dressesListedWithImagesAndHintHelpCameraOpenTheirScreens() {
        // One page of 500 entries is taken to hold the whole list, so its length is the expected
        // row count.
        val count = JSONObject(StandIn.call("GET", "api/dress/sequence_list?page=1&page_size=500")).getJSONArray("entries").length()
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerDiscover)
        waitFor { list.adapter!!.itemCount > 0 }
        assertEquals(count, list.adapter!!.itemCount)
        // Images load asynchronously, so every row is polled until it has a drawable.
        waitFor { list.childCount > 0 && (0 until list.childCount).all { list.getChildAt(it).findViewById<ImageView>(R.id.imageDiscoverListItem).drawable != null } }
        val hints = layOutRows(list).map { it.hint.visibility }
        // Only the first row shows the hint; with 5 dresses: [VISIBLE, GONE, GONE, GONE, GONE].
        assertEquals(listOf(View.VISIBLE) + List(count - 1) { View.GONE }, hints)
        // a row without the hint is as wide as the list and shows its image
        waitFor { layOutRows(list)[1].findViewById<ImageView>(R.id.imageDiscoverListItem).drawable != null }
        // A row without the hint fills the full width of the list.
        assertEquals(list.width, layOutRows(list)[1].width)

        layOutRows(list)[0].hint.performClick()
        val hint = shadowOf(activity).nextStartedActivity
        assertEquals(DressUpHintActivity::class.java.name, hint.component!!.className)
        val hintActivity = Robolectric.buildActivity(DressUpHintActivity::class.java, hint).setup().get()
        tap(hintActivity.findViewById(R.id.rippleDressUpHint))
        // Tapping the hint screen's ripple finishes it.
        assertTrue(hintActivity.isFinishing)
        waitFor { layOutRows(list)[0].hint.visibility == View.GONE }
        // the tip is stored: the next start shows no hint either
        val next = start().findViewById<RecyclerView>(R.id.recyclerDiscover)
        waitFor { next.adapter!!.itemCount > 0 }
        assertEquals(View.GONE, layOutRows(next)[0].hint.visibility)

        // The help icon opens the support screen.
        tap(activity.findViewById(R.id.imageDiscoverHelp))
        assertEquals(DiscoverSupportActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        tap(activity.findViewById(R.id.rippleDiscoverToCamera))
        // Without the storage permission, the camera button first asks for it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once the permission is granted, the same action opens PickActivity.
        assertEquals(PickActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun failedListRequestLeavesListEmpty() {
        // Set when the selector is asked about an http URI, proving the list request was tried.
        var asked = false
        val saved = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // the list request goes to a proxy port where nothing listens
            override fun select(uri: URI) = listOf(if (uri.scheme != "http") Proxy.NO_PROXY else Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)).also { asked = true })
            // Failures are ignored, so only the app sees the refused connection.
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        // Uncaught errors on the main thread are collected instead of ending the test run, so a
        // crash from the failed request becomes an assertion failure.
        val crashes = ArrayList<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The default selector is restored even if start throws, so other tests connect
            // normally.
            val activity = try { start() } finally { ProxySelector.setDefault(saved) }
            waitFor { asked }
            // About half a second (25 × 20 ms) for late callbacks of the failed request to arrive.
            repeat(25) { waitFor { true }; Thread.sleep(20) }
            assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerDiscover).adapter!!.itemCount)
        } finally { main.uncaughtExceptionHandler = handler }
        assertEquals(listOf<Throwable>(), crashes)
    }
}
