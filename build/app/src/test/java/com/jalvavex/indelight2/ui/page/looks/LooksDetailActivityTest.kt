/*
 * LooksDetailActivity tests with native graphics, so real pixels tell the pictures apart. Each
 * test instance logs in a fresh account and sets it on the app. open uploads one look for a dress
 * id and theme, wraps the account's first look in PickPhoto and starts the screen with it. Pages
 * are identified by centre pixel, compared with image("me") and with mipmap pictures. The tests
 * cover like, dress info, saving to DCIM, hiding, and theme submission with its polling. They also
 * check a failed save, and that polling stops once the screen is destroyed.
 */
package com.jalvavex.indelight2.ui.page.looks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.StandIn
import com.jalvavex.indelight2.data.model.Dress
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.entities.PickPhoto
import com.jalvavex.indelight2.ui.page.dress.DressDetailsActivity
import com.jalvavex.indelight2.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** LooksDetailActivity for a finished look (real pixels tell the pictures apart). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LooksDetailActivityTest {
    private val app = RuntimeEnvironment.getApplication() as InDelightApplication
    /**
     * JUnit makes a new instance per test, so every test gets its own account with no earlier
     * looks.
     */
    private val account: MyAccount = StandIn.login().also { app.account = it }

    /**
     * Index 0 of the owned list is the only look, because the account is fresh.
     */
    private fun open(dressId: Int, theme: Int = 1): ActivityController<LooksDetailActivity> {
        upload(account, dressId, theme = theme)
        val look = PickPhoto(StandIn.own(account).getJSONObject(0))
        return Robolectric.buildActivity(LooksDetailActivity::class.java, Intent(app, LooksDetailActivity::class.java).putExtra("pickPhoto", look)).setup()
    }

    /**
     * Each ripple passes its click listener to its first child, so the child is the one clicked.
     */
    private fun click(activity: LooksDetailActivity, id: Int) = activity.findViewById<ViewGroup>(id).getChildAt(0).performClick()

    /**
     * Confirms whichever MaterialDialog opened last.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

    /** Confirms the theme dialog while the stand-in takes 2.5 s to process a theme, and waits for the upload's answer. */
    private fun confirmSlowTheme() {
        // Cleared in finally, so a failing wait does not slow the tests after it.
        System.setProperty("api.process.ms", "2500")
        try {
            confirm()
            waitFor { ShadowToast.getTextOfLatestToast() == "Your photos will be ready soon." }
        } finally {
            System.clearProperty("api.process.ms")
        }
    }

    /** How many pages show the colour of [image] (placeholders and the stand-in's images are one colour each). */
    private fun pages(activity: LooksDetailActivity, image: Bitmap) = activity.findViewById<ViewGroup>(R.id.viewPagerLooksDetail).let { pager ->
        (0 until pager.childCount).count { ((pager.getChildAt(it) as ImageView).drawable as? BitmapDrawable)?.bitmap?.let { b -> b.getPixel(b.width / 2, b.height / 2) == image.getPixel(0, 0) } == true }
    }

    /**
     * Decodes a picture resource to compare its colour with pages.
     */
    private fun res(id: Int) = BitmapFactory.decodeResource(app.resources, id)

    @Test
    fun likeInfoSaveToGalleryAndDelete() {
        val activity = open(103).get()
        val heart = activity.findViewById<ImageView>(R.id.imageLooksDetailsLike)
        click(activity, R.id.rippleLooksDetailsLike)
        // Compared by constantState, because each getDrawable call returns a new object that
        // shares the same state.
        waitFor { heart.drawable.constantState == app.getDrawable(R.drawable.ic_favorite_black)!!.constantState }
        // The like is stored on the account's look as well as shown.
        assertTrue(StandIn.own(account).getJSONObject(0).getBoolean("like"))

        activity.findViewById<View>(R.id.imageLooksHelp).performClick()
        val info = shadowOf(activity).nextStartedActivity
        assertEquals(DressDetailsActivity::class.java.name, info.component!!.className)
        // The info screen gets the look's dress, here 103 as passed to open.
        assertEquals("103", info.getParcelableExtra<Dress>("dress")!!.dressId)

        click(activity, R.id.rippleLooksDetailsShare)
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved." }
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles()!!.single()
        // One PNG is saved, and its colour is that of the look's own image.
        assertTrue(saved.name.endsWith(".png") && saved.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.getPixel(0, 0) == image("me").getPixel(0, 0))
        // The media scanner is told about the new file, so galleries can find it.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE && it.data == Uri.fromFile(saved) })

        click(activity, R.id.rippleLooksDetailsHide)
        confirm()
        waitFor { activity.isFinishing }
        // Hiding finishes the screen with result code 12 and removes the look from the account.
        assertEquals(12, shadowOf(activity).resultCode)
        assertEquals(0, StandIn.own(account).length())
    }

    @Test
    fun pageStatesAndThemeSubmittedThenPolledUntilItsImageIsThere() {
        val activity = open(104).get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPagerLooksDetail)
        val submit = activity.findViewById<View>(R.id.LooksDetailsButtonSubmit)
        val share = activity.findViewById<View>(R.id.rippleLooksDetailsShare)
        val processing = activity.findViewById<View>(R.id.Looks_detail_Processing_Textview)
        val look = image("me")
        // One page shows the look and one shows the theme_2 picture; image loading is
        // asynchronous, so this is polled.
        waitFor { pages(activity, look) == 1 && pages(activity, res(R.mipmap.theme_2)) == 1 }

        pager.currentItem = 1
        // On the theme page only submit shows; there is no finished picture to share yet.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(submit.visibility, share.visibility))
        submit.performClick()
        confirmSlowTheme()
        // After submission the theme page shows blurred_theme_2 and the processing text.
        waitFor { processing.visibility == View.VISIBLE && pages(activity, res(R.mipmap.blurred_theme_2)) == 1 }
        // Submit and share swap while the theme is processing.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(share.visibility, submit.visibility))
        click(activity, R.id.rippleLooksDetailsShare)
        // Saving a page that is still processing fails with a toast, and the saving dialog is
        // dismissed.
        waitFor { ShadowToast.getTextOfLatestToast() == "Something is wrong." && !activity.savingDialog!!.isShowing }

        // polled every 3 s until the theme's image is there
        waitFor { processing.visibility == View.INVISIBLE && pages(activity, look) == 2 }
        // The refresh keeps the pager on the page the user was viewing.
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun failedSaveToldThenFirstPageThemePolledButNotOnceClosed() {
        // Theme 2 gives this look a different second page from the other tests.
        val controller = open(101, theme = 2)
        val activity = controller.get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPagerLooksDetail)
        // A plain file takes the DCIM path, so writing the picture fails.
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).apply { deleteRecursively(); writeText("") }
        pager.currentItem = 1
        click(activity, R.id.rippleLooksDetailsShare)
        waitFor { ShadowToast.getTextOfLatestToast() == "Something is wrong." && !activity.savingDialog!!.isShowing }
        // The file is removed so later tests can create DCIM again.
        dcim.delete()

        pager.currentItem = 0
        activity.findViewById<View>(R.id.LooksDetailsButtonSubmit).performClick()
        confirmSlowTheme()
        waitFor { activity.findViewById<View>(R.id.Looks_detail_Processing_Textview).visibility == View.VISIBLE }
        // The screen is destroyed while the theme is still processing.
        controller.pause().stop().destroy()
        val end = System.currentTimeMillis() + 5000
        // Five seconds of idling is longer than the 2.5 s of processing plus one 3 s poll.
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(50) }
        // The first image URL is unchanged, so no poll updated the look after the screen was
        // destroyed.
        assertEquals("_under_processing", activity.pickPhoto.imageUrls[0])
    }
}
