/*
 * Tests CameraActivity with native graphics, so written and decoded PNGs keep their pixels. The
 * shutter works in steps. A first tap captures into the CameraView. A second tap saves the picture
 * into the app's photo folder, broadcasts a media scan and finishes. Retake, camera change and
 * clearing the picture return to the first step. The album button shows the newest image of
 * DCIM/Camera, read through the Images provider registered under MediaStore.AUTHORITY. It also
 * opens a content picker whose result replaces the capture. saved waits for the scan broadcast and
 * returns the single file in the photo folder.
 */
package com.jalvavex.indelight2.ui.page.camera

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.*
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.*
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.viewpager.widget.ViewPager
import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.cameraview.CameraView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.ui.page.PickActivity
import com.jalvavex.indelight2.ui.page.UserPhotoPagerAdapter
import com.jalvavex.indelight2.utils.getPhotoDirectory
import com.jalvavex.indelight2.waitFor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * A getter, so the folder is resolved against the current external storage on every use.
 */
private val cameraFolder get() = File(Environment.getExternalStorageDirectory(), "DCIM/Camera")

/** Native graphics: the saved and shown images keep their pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** MediaStore as the host holds it: the images of the folder with the asked bucket id, by date. */
    class Images : ContentProvider() {
        // Each row holds the path and the modification time in seconds, the unit MediaStore date
        // columns use.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = MatrixCursor(projection).apply {
            // The filter ignores the file: every file is listed when the single argument equals
            // the hash of the lowercased folder path, and none otherwise.
            cameraFolder.listFiles().orEmpty().filter { args?.single() == cameraFolder.path.lowercase().hashCode().toString() }
                .sortedBy { if (sort!!.endsWith("DESC")) -it.lastModified() else it.lastModified() }.forEach { addRow(arrayOf(it.path, it.lastModified() / 1000)) }
        }
        // The provider only answers queries; every write leaves the files untouched.
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun open(): CameraActivity {
        // The permission is granted before the build, so the activity opens the camera on create.
        shadowOf(app).grantPermissions(CAMERA)
        return Robolectric.buildActivity(CameraActivity::class.java).setup().get()
    }

    // Where the id names a MaterialRippleLayout, the click goes to its wrapped first child.
    private fun CameraActivity.click(id: Int) = findViewById<View>(id).let { if (it is MaterialRippleLayout) it.getChildAt(0) else it }.performClick()
    private fun CameraActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun image(file: File, color: Int) = file.apply {
        parentFile!!.mkdirs()
        // A 60×40 PNG filled with one colour, so a single pixel identifies which image was used.
        outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    /** The saved photo, once the media scan of it was asked for. */
    private fun saved(activity: CameraActivity): File {
        // The scan request is broadcast after the file is written, so it marks the save as done.
        waitFor { shadowOf(app).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE } }
        // single fails unless the photo folder holds exactly one file.
        val file = File(getPhotoDirectory(activity)).listFiles()!!.single()
        // The last broadcast carries the saved file's URI.
        assertEquals(Uri.fromFile(file), shadowOf(app).broadcastIntents.last().data)
        return file.also { assertTrue(it.name.endsWith(".png")) }
    }

    @Test
    fun shutterTakesThenSavesPictureThatPickerListsNext() {
        // Built without the camera permission, so the camera stays closed and the permission is
        // requested.
        val denied = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        assertFalse(denied.findViewById<CameraView>(R.id.cameraView).isCameraOpened)
        assertEquals(CAMERA, shadowOf(denied).lastRequestedPermission.requestedPermissions.single())
        // a tap while the camera is closed takes nothing; once it opens, the next tap takes the picture
        val closed = denied.findViewById<CameraView>(R.id.cameraView)
        denied.click(R.id.imageCameraScreenShot)
        // start opens the camera directly, without the permission flow.
        closed.start()
        denied.click(R.id.imageCameraScreenShot)
        assertNotNull(closed.picture)
        assertFalse(denied.isFinishing)

        val activity = open()
        val camera = activity.findViewById<CameraView>(R.id.cameraView)
        assertTrue(camera.isCameraOpened)
        // no image in DCIM/Camera: the album button keeps its icon
        assertFalse(activity.findViewById<ImageView>(R.id.imageCameraAlbum).drawable is RoundedBitmapDrawable)
        // The first tap captures; after idling, the retake button shows that the shutter has moved
        // to its second step.
        activity.click(R.id.imageCameraScreenShot)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.visible(R.id.rippleCameraScreenShotRetake))
        // The second tap saves the captured picture.
        activity.click(R.id.imageCameraScreenShot)
        val photo = saved(activity)
        // The saved file holds exactly the captured bytes.
        assertArrayEquals(camera.picture, photo.readBytes())
        assertTrue(activity.isFinishing)

        val pick = Robolectric.buildActivity(PickActivity::class.java).setup().get()
        // PickActivity lists the saved file as its only photo, so both screens use the same
        // folder.
        assertEquals(listOf(photo), (pick.findViewById<ViewPager>(R.id.viewPagerPickerPhoto).adapter as UserPhotoPagerAdapter).userPhotos.map { it.file })
    }

    @Test
    fun latestCameraImageIsAlbumThumbnailAndPickedImageIsSaved() {
        // new.png is modified later than old.png, so it is the one the album button must show.
        image(File(cameraFolder, "new.png"), Color.BLUE).setLastModified(2_000_000_000L)
        val old = image(File(cameraFolder, "old.png"), Color.RED).apply { setLastModified(1_000_000_000L) }
        // The provider is registered before the activity opens, so the activity's first query
        // reaches it.
        Robolectric.setupContentProvider(Images::class.java, MediaStore.AUTHORITY)
        val activity = open()
        val album = activity.findViewById<ImageView>(R.id.imageCameraAlbum)
        // The thumbnail loads off the main thread, so the test waits for the rounded drawable.
        waitFor { album.drawable is RoundedBitmapDrawable }
        // A blue pixel shows that the newest image was chosen.
        assertEquals(Color.BLUE, (album.drawable as RoundedBitmapDrawable).bitmap!!.getPixel(5, 5))

        activity.click(R.id.imageCameraAlbum)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // old.png, the red image, comes back as the picked content.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(old)))
        activity.click(R.id.imageCameraScreenShot) // before the picked image has loaded: ignored
        assertFalse(activity.isFinishing)
        val preview = activity.findViewById<ImageView>(R.id.imageAlbumSelectPreview)
        waitFor { preview.drawable != null }
        // The preview replaces the camera view.
        assertTrue(activity.visible(R.id.imageAlbumSelectPreview) && !activity.visible(R.id.cameraView))
        activity.click(R.id.imageCameraScreenShot)
        // Only pixel (0, 0) is read; its red must exceed 200 and its blue stay below 50, so the
        // saved image is the picked red one, not a camera capture.
        val pixel = saved(activity).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.getPixel(0, 0)
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 50)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exampleRetakeAndResetReturnShutterToItsFirstStep() {
        val activity = open()
        val camera = activity.findViewById<CameraView>(R.id.cameraView)
        val label = activity.findViewById<TextView>(R.id.textShowExample)
        activity.click(R.id.rippleCameraShowExample)
        assertEquals("HIDE EXAMPLE", label.text.toString())
        // The example is shown in the preview image view.
        assertTrue(activity.visible(R.id.imageAlbumSelectPreview))
        activity.click(R.id.imageCameraScreenShot) // ignored while the example shows
        activity.click(R.id.rippleCameraShowExample)
        assertEquals("SHOW EXAMPLE", label.text.toString())
        assertFalse(activity.visible(R.id.imageAlbumSelectPreview))

        // a tap in the first step captures; retake and reset return to it
        for (back in listOf(R.id.imageCameraChange, R.id.rippleCameraScreenShotRetake, 0)) {
            // Each pass starts with an empty picture; from the second pass on, clearPicture
            // ensures it.
            assertNull(camera.picture)
            activity.click(R.id.imageCameraScreenShot)
            activity.click(R.id.imageCameraScreenShot) // before the picture has arrived: ignored
            // Idling lets the captured picture arrive.
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull(camera.picture)
            if (back == 0) break
            activity.click(back)
            // Going back hides retake, and clearPicture then empties the CameraView for the next
            // pass.
            assertFalse(activity.visible(R.id.rippleCameraScreenShotRetake))
            camera.clearPicture()
        }
        // The second tap of each pass came before the picture arrived and was ignored, so nothing
        // was saved and the activity is still open.
        assertFalse(activity.isFinishing)
    }
}
