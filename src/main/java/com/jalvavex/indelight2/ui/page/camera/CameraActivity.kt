/*
 * Runs a camera screen that produces one photo, either captured from the CameraView or picked from
 * the gallery, then writes it off the main thread and closes. Three flags drive the shutter
 * listener: showingExample blocks it, albumPicked makes it compress and save the picked bitmap,
 * and screenshotCaptured splits a capture into two taps. The first tap calls takePicture(), and
 * the second saves the bytes that onPictureTaken stored in screenshotBytes. The camera is started
 * in onResume only with CAMERA permission, and it is stopped in onPause. resetCamera clears all
 * three flags and restores the live preview, and hideExample also goes through it.
 */
package com.jalvavex.indelight2.ui.page.camera

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.cameraview.CameraView
import com.google.android.cameraview.FaceDetectionListener
import com.jalvavex.indelight2.R

import kotlinx.android.synthetic.main.activity_camera.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.MalformedURLException

class CameraActivity : AppCompatActivity() {

    /**
     * Set by the camera callback or by compressing a picked image, and cleared when a new picture
     * is taken. A tap that would save it while it is null is ignored.
     */
    var screenshotBytes: ByteArray? = null

    /**
     * True while the example overlay is shown. The shutter, the album button and retakePhoto all
     * do nothing then.
     */
    var showingExample = false
    /**
     * Cleared by retakePhoto and resetCamera, which return the shutter to capture mode.
     */
    var screenshotCaptured = false

    /**
     * Set once a gallery image is chosen, so the shutter saves albumBitmap instead of capturing.
     * Only resetCamera clears it.
     */
    var albumPicked = false

    companion object {
        /**
         * Request code passed with the CAMERA permission request in onResume.
         */
        private var permissionRequestCode = 1
    }


    /**
     * Only onPictureTaken adds behaviour: it stores the delivered bytes for the second shutter tap
     * and stops the camera.
     */
    private val cameraListener = object : CameraView.Callback() {

        override fun onCameraOpened(cameraView: CameraView?) {
            super.onCameraOpened(cameraView)
        }

        override fun onCameraClosed(cameraView: CameraView?) {
            super.onCameraClosed(cameraView)
        }

        override fun onPictureTaken(cameraView: CameraView?, bytes: ByteArray?) {
            super.onPictureTaken(cameraView, bytes)
            screenshotBytes = bytes
            cameraView?.stop()
        }
    }

    /**
     * Replaced by the newest DCIM/Camera thumbnail when Glide finishes loading it, and again by a
     * picked gallery image. When albumPicked is set, the shutter compresses whatever it holds at
     * that moment.
     */
    var albumBitmap: Bitmap = Bitmap.createBitmap(45, 45, Bitmap.Config.ARGB_8888)
    /**
     * Holds the cropped example once loadExampleBitmap has built it. exampleBitmapCached says
     * whether it holds the crop yet.
     */
    private var scaledExampleBitmap: Bitmap = Bitmap.createBitmap(45, 45, Bitmap.Config.ARGB_8888)


    /**
     * Every detected face is ignored.
     */
    private val faceDetectionListener: FaceDetectionListener = NoOpFaceListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        cameraView?.addCallback(cameraListener)
        cameraView?.setAutoFocus(true)
        cameraView.setFaceDetectionListener(faceDetectionListener)
        imageCameraScreenShot?.setOnClickListener(screenshotClickListener)
        loadLatestAlbumThumbnail()

        rippleCameraShowExample.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                toggleExample()
            }
        })

        imageCameraClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        imageCameraChange.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                retakePhoto()
            }
        })

        imageCameraAlbum.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                openAlbum()
            }
        })

        rippleCameraScreenShotRetake.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                resetCamera()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // start() is only called when CAMERA is granted. Otherwise permission is requested with code 1
        // and nothing else happens here.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraView.start()
        } else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
    }

    override fun onPause() {
        // Stops the camera before the superclass pause, pairing with the start in onResume.
        cameraView?.stop()
        super.onPause()
    }

    /**
     * The first tap with no album image calls takePicture() and, if that does not throw, sets
     * screenshotCaptured. The next tap saves and closes once the picture has arrived.
     */
    private val screenshotClickListener = View.OnClickListener {
        if (showingExample) return@OnClickListener
        if (albumPicked) {
            // the picked image is still loading: Glide shows no drawable until it is ready
            if (imageAlbumSelectPreview.drawable == null) return@OnClickListener
            // save albumPicked
            val stream = ByteArrayOutputStream()
            albumBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            screenshotBytes = stream.toByteArray()
            // finish() does not wait for the write. saveScreenshot only subscribes, and
            // SaveScreenshotTask keeps running on the io thread with its reference to this
            // activity.
            saveScreenshot()
            finish()
        } else if (screenshotCaptured) {
            // the camera callback has not delivered the picture yet
            if (screenshotBytes == null) return@OnClickListener
            saveScreenshot()
            finish()
        } else {
            showRetakeButton()
            // Dropping earlier bytes makes the second tap wait for this capture's picture rather
            // than save an older one.
            screenshotBytes = null
            try {
                // An exception here (e.g. the camera is not open yet) leaves screenshotCaptured
                // unset, so the next tap tries again.
                cameraView?.takePicture()
                screenshotCaptured = true
            } catch (e: Exception) {
            }
        }
    }


    fun showRetakeButton() {
        rippleCameraScreenShotRetake.visibility = View.VISIBLE
        imageCameraScreenShot.setImageResource(R.drawable.ic_shutter_red)
    }

    /**
     * Does nothing when screenshotBytes is null. subscribeOn puts the callable on the io scheduler
     * wherever it sits in the chain, and observeOn delivers the outcome to the consumers on the
     * main thread.
     */
    fun saveScreenshot() {
        screenshotBytes?.let {
            // Runs SaveScreenshotTask. Success needs nothing; ErrorConsumer logs a failed write.
            Single.fromCallable(SaveScreenshotTask(it, this))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(SuccessConsumer, ErrorConsumer)
        }
    }


    /**
     * Converts a path to an ID for use with the MediaStore content provider.
     */
    private fun toHashKey(path: String): String {
        // The lowercased path's hashCode, as a decimal string, becomes the BUCKET_ID selection
        // argument in loadLatestAlbumThumbnail. Paths that differ only in case give the same key.
        return path.toLowerCase().hashCode().toString()
    }

    /**
     * Loads the example image, scaled and cropped to the preview size, and caches it
     */
    fun loadExampleBitmap(): Bitmap {

        if (!exampleBitmapCached) {
            val loadedBitmap = BitmapFactory.decodeResource(resources, R.drawable.example)
            // scale to 60%
            val scaledBitmap = Bitmap.createScaledBitmap(loadedBitmap, (loadedBitmap.width * 0.6).toInt(), (loadedBitmap.height * 0.6).toInt(), false)
            val width = imageAlbumSelectPreview.width
            val height = imageAlbumSelectPreview.height
            val halfWidth = scaledBitmap.width / 2
            val halfHeight = scaledBitmap.height / 2
            val offsetY = 120
            val offsetX = 50
            // Crops a preview-sized window around the scaled image's centre, shifted 50 px left
            // and 120 px down. For example, a 600x960 scaled image and a 400x600 preview give x =
            // 300 - 200 - 50 = 50 and y = 480 - 300 + 120 = 300. The window must lie inside
            // scaledBitmap and the preview must already have a nonzero size, or
            // Bitmap.createBitmap throws. Once the crop is cached, later changes to the preview
            // size are not reflected.
            scaledExampleBitmap = Bitmap.createBitmap(
                    scaledBitmap,
                    halfWidth - width / 2 - offsetX,
                    halfHeight - height / 2 + offsetY,
                    width,
                    height,
                    null,
                    false)
            exampleBitmapCached = true
            return scaledExampleBitmap
        } else {
            return scaledExampleBitmap
        }
    }

    /**
     * Set after the first crop and never cleared, so the example is built once per activity
     * instance.
     */
    private var exampleBitmapCached = false

    /**
     * Hides the example view and resets the camera
     */
    fun hideExample() {
        imageAlbumSelectPreview.scaleType = ImageView.ScaleType.CENTER
        imageAlbumSelectPreview.visibility = View.INVISIBLE
        showingExample = false
        textShowExample.text = "SHOW EXAMPLE"
        // Because this goes through resetCamera, hiding the example also drops any picked image or
        // pending capture and shows the live preview again.
        resetCamera()
    }


    /**
     * Load example view and show on camera screen
     */
    fun showExample() {
        imageAlbumSelectPreview.scaleType = ImageView.ScaleType.CENTER
        imageAlbumSelectPreview.visibility = View.VISIBLE
        showingExample = true
        textShowExample.text = "HIDE EXAMPLE"
        // imageAlbumSelectPreview also shows the picked gallery image, so showing the example
        // replaces whatever it held.
        imageAlbumSelectPreview.setImageBitmap(loadExampleBitmap())
    }


    /**
     * Toggle example states
     */
    fun toggleExample() {
        if (showingExample) hideExample()
        else showExample()
    }


    /**
     * Load thumb from Camera directory
     */
    fun loadLatestAlbumThumbnail() {
        // Only the newest row of the query, sorted by date_modified descending, is read. With no
        // matching image nothing is loaded, and the cursor is still closed.
        val dcimPath: String = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera"
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED)
        val selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?"
        val selectionArgs = arrayOf(toHashKey(dcimPath))
        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, "date_modified DESC")
        if (cursor.count > 0 && cursor.moveToFirst()) {
            val path = Pair<Long, String>(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)), cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)))
            try {
                if (File(path.second).exists()) {
                    // Glide loads into a detached ImageView that borrows imageCameraAlbum's layout
                    // params. onResourceReady puts a rounded copy on the visible button and keeps
                    // the raw bitmap in albumBitmap.
                    val view = ImageView(this)
                    view.layoutParams = imageCameraAlbum.layoutParams

                    Glide.with(this)
                            .asBitmap()
                            .load(path.second)
                            .apply(RequestOptions.centerCropTransform())
                            .into(object : BitmapImageViewTarget(view) {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    super.onResourceReady(resource, transition)
                                    val roundedDrawable = RoundedBitmapDrawableFactory.create(resources, resource)
                                    roundedDrawable.setCornerRadius(10f)
                                    imageCameraAlbum.setImageDrawable(roundedDrawable)
                                    albumBitmap = resource
                                }
                            })

                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
        }
        cursor.close()
    }


    fun openAlbum() {
        if (!showingExample) {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // Request code 0 is what onActivityResult matches for the picked image.
            startActivityForResult(intent, 0)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                0 -> {
                    val selectedImage: Uri? = data!!.data
                    if (selectedImage != null) {
                        try {
                            showRetakeButton()
                            // Stops and hides the live preview so the picked image shows in
                            // imageAlbumSelectPreview; resetCamera makes the preview visible
                            // again.
                            cameraView?.stop()
                            cameraView?.visibility = View.INVISIBLE
                            imageAlbumSelectPreview.visibility = View.VISIBLE
                            Glide.with(this)
                                    .asBitmap()
                                    .load(selectedImage)
                                    .apply(RequestOptions.centerCropTransform())
                                    .into(object : BitmapImageViewTarget(imageAlbumSelectPreview) {
                                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                            super.onResourceReady(resource, transition)
                                            // Until this runs, albumBitmap still holds the
                                            // thumbnail or the initial bitmap, which is why the
                                            // shutter ignores taps while the preview has no
                                            // drawable.
                                            albumBitmap = resource
                                        }
                                    })

                            // Makes the next shutter tap, once the image has loaded, save
                            // albumBitmap instead of capturing.
                            albumPicked = true

                        } catch (e: IOException) {
                            e.printStackTrace()
                            Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                1 -> {
                    // This branch only logs.
                    Log.d("onActivityResult", "1")
                }
            }
        }
        // The superclass call runs for every result, including cancelled ones.
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Retake photo
     */
    fun retakePhoto() {
        if (!showingExample) {
            // Unlike resetCamera, this leaves albumPicked and the preview visibilities unchanged.
            // It clears the taken picture and always restarts the camera.
            screenshotCaptured = false
            rippleCameraScreenShotRetake.visibility = View.GONE
            imageCameraScreenShot.setImageResource(R.drawable.ic_shutter_color)
            cameraView?.clearPicture()
            cameraView?.stop()
            cameraView?.setAutoFocus(true)
            cameraView?.start()
        }

    }

    /**
     * Reset everything
     */
    fun resetCamera() {
        // screenshotBytes is left as it is; the next shutter tap takes the capture branch, which
        // clears it.
        albumPicked = false
        screenshotCaptured = false
        showingExample = false
        imageAlbumSelectPreview.scaleType = ImageView.ScaleType.CENTER
        imageAlbumSelectPreview.visibility = View.INVISIBLE
        textShowExample.text = "SHOW EXAMPLE"
        cameraView.visibility = View.VISIBLE
        imageAlbumSelectPreview.visibility = View.INVISIBLE
        rippleCameraScreenShotRetake.visibility = View.GONE
        imageCameraScreenShot.setImageResource(R.drawable.ic_shutter_color)
        // Starts the camera only when it is not already open, so resetting a running preview does
        // not start it twice.
        if (cameraView != null && !cameraView.isCameraOpened)
            cameraView?.start()
    }

}
