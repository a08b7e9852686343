/*
 * Drives the Looks tab of MainActivity under Robolectric against the HTTP service at StandIn.url.
 * The top-level upload posts a multipart look for a logged-in account and returns its
 * picked_dress_id, optionally held "init" through a system property, and image fetches a reference
 * PNG from the same server. Each test first creates looks and sets app.account, then openLooks
 * sets up the controller, switches the bottom navigation to Looks and hands back the list, whose
 * rows, blur, clicks, liked filter, tips and reload timer are then checked. Work done off the main
 * thread is awaited through waitFor.
 */
package com.jalvavex.indelight2.ui.page.looks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.StandIn
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.entities.PickPhoto
import com.jalvavex.indelight2.ui.page.LoginActivity
import com.jalvavex.indelight2.ui.page.MainActivity
import com.jalvavex.indelight2.waitFor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.URL

/** A look made by the app's multipart upload; the stand-in keeps it "init" for [processMs]. */
fun upload(account: MyAccount, dressId: Int, processMs: Long = 0, theme: Int = 1): String {
    // The property is set only for this one request, and the finally block clears it even when the
    // call throws, so later uploads never inherit a processing delay.
    System.setProperty("api.process.ms", processMs.toString())
    try {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("user_image", "me.png", RequestBody.create(MediaType.get("image/png"), URL(StandIn.url + "images/me.png").readBytes()))
        // The !! makes the upload throw for an account without an access token, so callers pass an
        // account from StandIn.login.
        mapOf("dress_id" to "$dressId", "body_shape" to "1", "hair_color" to "1", "skin_color" to "1", "theme" to "$theme", "authorization" to account.accessToken!!)
            .forEach { (key, value) -> body.addFormDataPart(key, value) }
        val reply = OkHttpClient().newCall(Request.Builder().url(StandIn.url + "api/picked_dress").post(body.build()).build()).execute()
        return JSONObject(reply.body()!!.string()).getString("picked_dress_id")
    } finally {
        System.clearProperty("api.process.ms")
    }
}

fun image(name: String): Bitmap = BitmapFactory.decodeStream(URL(StandIn.url + "images/$name.png").openStream())

/** The Looks tab of MainActivity (tall enough for two rows; real pixels for the blur). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
class LooksFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as InDelightApplication
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    private fun openLooks(host: ActivityController<MainActivity> = controller): RecyclerView {
        // Reading StandIn.url first makes sure the StandIn object is initialized before the
        // activity is set up.
        StandIn.url
        val activity = host.setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationMain).selectedItemId = R.id.action_navigation_looks
        // The list is looked up only after waitFor sees LooksFragment as the current fragment, so
        // recyclerLooks belongs to that fragment.
        waitFor { activity.getCurrentFragment() is LooksFragment }
        return activity.findViewById(R.id.recyclerLooks)
    }

    // The tips test calls this twice on the same look and then expects the liked filter to be
    // empty, so a second call undoes the first.
    private fun like(account: MyAccount, id: String) =
        StandIn.call("POST", "api/picked_dress/like_or_dislike", JSONObject().put("picked_dress_id", id.toInt()).put("authorization", account.accessToken).toString())

    @Test
    fun loginThenLooksListedInitBlurredUntilPolledFinishedOneOpens() {
        val recycler = openLooks()
        val activity = controller.get()
        // Without an account the empty layout offers a login link; clicking it must start
        // LoginActivity for a result, and that intent is kept to answer it below.
        val login = activity.findViewById<View>(R.id.textLooksEmptyLogin).apply { performClick() }
        val loginIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)
        val account = StandIn.login()
        val finished = upload(account, 101)
        val init = upload(account, 102, processMs = 3000)
        app.account = account
        // The result is delivered between pause and resume, the order in which an activity gets a
        // result back; app.account is set first so the account is already stored when the result
        // arrives.
        controller.pause()
        shadowOf(activity).receiveResult(loginIntent, 12, Intent().putExtra("myAccount", account))
        controller.resume()
        assertEquals(View.GONE, login.visibility)

        // Two rows are expected, newest first: row 0 is look 102, still "init" for 3 s, and row 1
        // is the finished look 101; the wait also covers row 0's image load.
        waitFor { recycler.childCount == 2 && (recycler.getChildAt(0).findViewById<ImageView>(R.id.imageLooksListItem)).drawable != null }
        val initRow = recycler.getChildAt(0)
        val blur = initRow.findViewById<View>(R.id.blurringLooksListItem)
        assertEquals(View.VISIBLE, blur.visibility)
        // An "init" row is covered by the blur, takes no clicks and shows the tap message.
        assertFalse(initRow.hasOnClickListeners())
        assertEquals(View.VISIBLE, initRow.findViewById<View>(R.id.constraintLooksTapMsg).visibility)
        // The blur is drawn into its own bitmap with real pixels, which needs the NATIVE graphics
        // mode; its center must match the corner pixel of dress102-front, so the blur shows the
        // look rather than an empty view.
        val drawn = Bitmap.createBitmap(blur.width, blur.height, Bitmap.Config.ARGB_8888).also { blur.draw(Canvas(it)) }
        assertEquals(image("dress102-front").getPixel(0, 0), drawn.getPixel(blur.width / 2, blur.height / 2))

        // the finished row, without the hint, is as wide as the list and shows its image
        waitFor { recycler.getChildAt(1).findViewById<ImageView>(R.id.imageLooksListItem).drawable != null }
        assertEquals(recycler.width, recycler.getChildAt(1).width)
        recycler.getChildAt(1).performClick()
        val detail = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LooksDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(finished, detail.getParcelableExtra<PickPhoto>("pickPhoto")!!.id)
        // Once the 3 s processing ends, a reload turns row 0 into a finished row: first the tap
        // message goes, then the row takes clicks.
        waitFor { recycler.getChildAt(0).findViewById<View>(R.id.constraintLooksTapMsg).visibility == View.GONE }

        // fetched again 5 s later while a look is "init"; once none is, no more: a new look stays unseen
        waitFor { recycler.getChildAt(0).hasOnClickListeners() }
        upload(account, 103)
        val end = System.currentTimeMillis() + 6000
        // The wait runs on the wall clock, idling the main looper every 50 ms so that any reload
        // posted within those six seconds, longer than the 5 s period, would be applied before the
        // check.
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(50) }
        assertEquals(listOf(init, finished), (recycler.adapter as LooksAdapter).getPhotos().map { it.id })
    }

    @Test
    fun likedFilterEmptyLayoutAndTipsHiddenForGood() {
        val account = StandIn.login()
        val liked = upload(account, 101)
        upload(account, 102)
        like(account, liked)
        app.account = account
        val recycler = openLooks()
        val activity = controller.get()
        val empty = activity.findViewById<View>(R.id.layoutLooksEmpty)
        val tips = activity.findViewById<View>(R.id.layoutLooksTips)
        val heart = activity.findViewById<View>(R.id.imageLooksLike)
        waitFor { recycler.adapter!!.itemCount == 2 }
        assertEquals(View.VISIBLE, tips.visibility)

        // Tapping the heart filters at once: the adapter holds only the liked look right after the
        // click, with no wait.
        heart.performClick()
        assertEquals(listOf(liked), (recycler.adapter as LooksAdapter).getPhotos().map { it.id })
        // Unliking on the server and then pausing and resuming makes the tab load again; with the
        // filter still on and nothing liked, the empty layout replaces both the list and the tips.
        like(account, liked)
        controller.pause().resume()
        waitFor { empty.visibility == View.VISIBLE }
        assertEquals(listOf(View.GONE, View.GONE), listOf(recycler.visibility, tips.visibility))
        heart.performClick()
        assertEquals(2, recycler.adapter!!.itemCount)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(recycler.visibility, empty.visibility))

        // The tips are closed through the first child of rippleLooksTips; a second MainActivity
        // still shows them hidden once its list has loaded, so the choice outlives the activity.
        activity.findViewById<ViewGroup>(R.id.rippleLooksTips).getChildAt(0).performClick()
        assertEquals(View.GONE, tips.visibility)
        val again = Robolectric.buildActivity(MainActivity::class.java)
        openLooks(again).let { waitFor { it.adapter!!.itemCount == 2 } }
        assertEquals(View.GONE, again.get().findViewById<View>(R.id.layoutLooksTips).visibility)
    }

    @Test
    fun initLookBlurredInARecycledRowAndReloadedByOneTimerUntilLeft() {
        val account = StandIn.login()
        upload(account, 101)
        upload(account, 102, processMs = 60_000)
        app.account = account
        val recycler = openLooks()
        waitFor { recycler.adapter!!.itemCount == 2 }
        // a row bound to the finished look, then to the "init" one, is blurred again
        val adapter = recycler.adapter as LooksAdapter
        val row = adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, 1); adapter.bindViewHolder(it, 0) }
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.blurringLooksListItem).visibility)

        // toggling the filter keeps one reload timer; leaving the tab stops it (no load into the gone view)
        val timers = { Thread.getAllStackTraces().keys.filter { it.name == "SettingUp" } }
        val before = timers()
        repeat(4) { controller.get().findViewById<View>(R.id.imageLooksLike).performClick() }
        waitFor { (timers() - before).size == 1 }
        controller.get().findViewById<BottomNavigationView>(R.id.bottomNavigationMain).selectedItemId = R.id.action_navigation_discover
        waitFor { (timers() - before).isEmpty() }
    }
}
