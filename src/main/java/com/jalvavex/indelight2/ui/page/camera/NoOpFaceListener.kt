/*
 * A FaceDetectionListener whose callback does nothing, so every detected face is ignored.
 */
package com.jalvavex.indelight2.ui.page.camera

import com.google.android.cameraview.Face
import com.google.android.cameraview.FaceDetectionListener

// Camera related
internal class NoOpFaceListener : FaceDetectionListener {
    override fun onFaceDetection(face: Face?) {

    }

}
