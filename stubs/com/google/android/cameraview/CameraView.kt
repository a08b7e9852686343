// Stand-in for the cameraview library's CameraView (a camera device): "opens" on start() and takes pictures of a frame it makes itself.
package com.google.android.cameraview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import java.io.ByteArrayOutputStream

class CameraView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    abstract class Callback {
        open fun onCameraOpened(cameraView: CameraView?) {}

        open fun onCameraClosed(cameraView: CameraView?) {}

        open fun onPictureTaken(cameraView: CameraView?, data: ByteArray?) {}
    }

    private val callbacks = ArrayList<Callback>()

    var isCameraOpened = false
        private set

    /** The JPEG of the last picture taken, until clearPicture(). */
    var picture: ByteArray? = null
        private set

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun start() {
        isCameraOpened = true
        callbacks.forEach { it.onCameraOpened(this) }
    }

    fun stop() {
        isCameraOpened = false
        callbacks.forEach { it.onCameraClosed(this) }
    }

    /** No lens to focus. */
    fun setAutoFocus(autoFocus: Boolean) {}

    /** The made frame holds no face, so the listener is never called. */
    fun setFaceDetectionListener(listener: FaceDetectionListener?) {}

    /** Delivers a JPEG of a grey frame of the view's size (480x640 before layout) to the callbacks, later on the main thread. */
    fun takePicture() {
        check(isCameraOpened) { "Camera is not open" }
        val frame = Bitmap.createBitmap(if (width > 0) width else 480, if (height > 0) height else 640, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.GRAY)
        val stream = ByteArrayOutputStream()
        frame.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        val data = stream.toByteArray()
        picture = data
        Handler(Looper.getMainLooper()).post { callbacks.forEach { it.onPictureTaken(this, data) } }
    }

    /** Drops the last picture taken, as a retake does. */
    fun clearPicture() {
        picture = null
    }
}

interface FaceDetectionListener {
    fun onFaceDetection(face: Face?)
}

class Face
