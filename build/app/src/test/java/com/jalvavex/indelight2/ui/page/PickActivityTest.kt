/*
 * Exercises PickActivity, whose four ViewPagers choose a photo, body, hair and skin. open creates
 * the activity and writes small PNGs into its photo folder with controlled modification times. It
 * then starts and resumes the activity, so the photo pager lists files that are already there.
 * Opened with fromDress, submit returns result 111 with the chosen types and photo file. Otherwise
 * submit needs at least one photo and saves the pager positions, which the next opening restores.
 */
package com.jalvavex.indelight2.ui.page

import android.content.Intent
import android.graphics.Bitmap
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.ui.page.hint.PickHintActivity
import com.jalvavex.indelight2.utils.getPhotoDirectory
import com.jalvavex.indelight2.waitFor
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickActivityTest {
    /**
     * The order matters: drop(1) and every zipped page list follow it, with photo first.
     */
    private val pagers = listOf(R.id.viewPagerPickerPhoto, R.id.viewPagerPickerBody, R.id.viewPagerPickerHair, R.id.viewPagerPickerSkin)
    /**
     * A fixed base time keeps every expected modification time exact.
     */
    private val t0 = 1_600_000_000_000L

    /** Opens PickActivity with [photos] more files in the photo folder, the i-th modified i minutes after t0. */
    private fun open(photos: Int, fromDress: Boolean = false): PickActivity {
        // Only create runs here, so the photo folder can be filled before start and resume list
        // it.
        val controller = Robolectric.buildActivity(PickActivity::class.java, Intent().putExtra("fromDress", fromDress)).create()
        val dir = File(getPhotoDirectory(controller.get())).apply { mkdirs() }
        // names run against the times: the folder's listing order is not the photos' age
        for (i in 0 until photos) File(dir, "${photos - i}.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            setLastModified(t0 + i * 60_000L)
        }
        return controller.start().resume().visible().get()
    }

    private fun PickActivity.pager(id: Int) = findViewById<ViewPager>(id)
    private fun PickActivity.submit() = findViewById<TextView>(R.id.textPickerSubmit).performClick()

    @Test
    fun fromDressSubmitReturnsNewestPhotoAndNumberTypes() {
        val activity = open(7, fromDress = true)
        val photos = activity.pager(R.id.viewPagerPickerPhoto)
        // the camera page, then the five newest photos, newest first, shown by Glide
        assertEquals(6, photos.adapter!!.count)
        // Newest first, from t0 + 6 min down to t0 + 2 min; the photos at t0 and t0 + 1 min are
        // left out.
        assertEquals((6 downTo 2).map { t0 + it * 60_000L }, (photos.adapter as UserPhotoPagerAdapter).userPhotos.map { it.file!!.lastModified() })
        // Glide loads off the main thread, so the test waits until at least one circle has a
        // drawable.
        waitFor { (0 until photos.childCount).any { (photos.getChildAt(it) as? CircleImageView)?.drawable != null } }
        // The body, hair and skin pagers hold 5, 4 and 5 pages.
        assertEquals(listOf(5, 4, 5), pagers.drop(1).map { activity.pager(it).adapter!!.count })
        // the circles lie over the pagers once the window has focus
        activity.onWindowFocusChanged(true)
        // The overlay's width is set to the photo pager's height.
        assertEquals(photos.height, (photos.parent as ViewGroup).getChildAt(1).layoutParams.width)
        activity.onWindowFocusChanged(false)
        activity.onWindowFocusChanged(true)
        // Losing and regaining focus must not add a second overlay; the parent keeps two children.
        assertEquals(2, (photos.parent as ViewGroup).childCount)

        // Chosen pages: photo 1, body 2, hair 1, skin 3.
        pagers.zip(listOf(1, 2, 1, 3)).forEach { (id, page) -> activity.pager(id).currentItem = page }
        activity.submit()
        val result = shadowOf(activity).resultIntent
        assertEquals(111, shadowOf(activity).resultCode)
        // From pages 2, 1 and 3 the extras hold body 5, hair 2 and skin 4, and theme 1, so the
        // returned types are not the page indices.
        assertEquals(listOf(5, 2, 4, 1), listOf("bodyNumberType", "hairNumberType", "skinNumberType", "theme").map { result.getIntExtra(it, 0) })
        // Photo page 1 is the newest photo, "1.png" at t0 + 6 min.
        assertEquals(t0 + 6 * 60_000L, (result.getSerializableExtra("file") as File).lastModified())
        assertTrue(activity.isFinishing)

        // a resume without a new photo keeps the chosen page; a new photo brings page 1
        val back = Robolectric.buildActivity(PickActivity::class.java).setup()
        back.get().pager(R.id.viewPagerPickerPhoto).currentItem = 3
        // A resume with no new file keeps page 3.
        back.pause().resume()
        assertEquals(3, back.get().pager(R.id.viewPagerPickerPhoto).currentItem)
        // The new file is created now, so it is newer than every photo, and the next resume moves
        // to page 1.
        File(getPhotoDirectory(activity), "8.png").createNewFile()
        back.pause().resume()
        assertEquals(1, back.get().pager(R.id.viewPagerPickerPhoto).currentItem)
    }

    @Test
    fun saveNeedsPhotoThenStoresPositionsRestoredOnReopen() {
        val empty = open(0)
        // When not opened from a dress, the button reads SAVE.
        assertEquals("SAVE", empty.findViewById<TextView>(R.id.textPickerSubmit).text.toString())
        empty.submit()
        assertEquals("Please take a photo.", ShadowToast.getTextOfLatestToast())
        assertFalse(empty.isFinishing)
        // the camera page opens the hint and stores its flag
        val photos = empty.pager(R.id.viewPagerPickerPhoto)
        (0 until photos.childCount).map { photos.getChildAt(it) }.single { it is ViewGroup }.performClick()
        assertEquals(PickHintActivity::class.java.name, shadowOf(empty).nextStartedActivity.component!!.className)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(empty).getBoolean("preference_hint_first_time", false))

        // Three photos plus the camera page give 4 photo pages, so page 2 is valid.
        val activity = open(3)
        pagers.zip(listOf(2, 4, 3, 1)).forEach { (id, page) -> activity.pager(id).currentItem = page }
        activity.submit()
        assertTrue(activity.isFinishing)
        // Saving finishes without setting a result intent.
        assertNull(shadowOf(activity).resultIntent)
        val again = open(0)
        // open(0) adds nothing and the folder still holds three photos, so all four saved
        // positions can be restored.
        assertEquals(listOf(2, 4, 3, 1), pagers.map { again.pager(it).currentItem })
    }
}
