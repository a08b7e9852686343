package com.jalvavex.indelight2.ui.page.camera

import com.google.android.cameraview.g
import com.google.android.cameraview.h

// Camera related
internal class NoOpFaceListener : g {
    /**
     * Face events are ignored. The camera view still needs a listener instance.
     */
    override fun a(face: h?) {

    }

}
