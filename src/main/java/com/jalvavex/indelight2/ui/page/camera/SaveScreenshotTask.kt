/*
 * A Callable that writes the bytes to a timestamp-named file in getPhotoDirectory(activity),
 * creating the folder first. It then passes the file to activity.scanMediaFile. saveScreenshot
 * runs it on the io scheduler.
 */
package com.jalvavex.indelight2.ui.page.camera

import com.jalvavex.indelight2.utils.getPhotoDirectory
import com.jalvavex.indelight2.utils.scanMediaFile
import com.jalvavex.indelight2.utils.writeBytes

import java.io.File
import java.util.concurrent.Callable

// Save screenshot task
internal class SaveScreenshotTask(private val bytes: ByteArray, private val activity: CameraActivity) : Callable<Unit> {
    override fun call() {
        saveImage()
    }

    fun saveImage() {
        val fileName = System.currentTimeMillis().toString() + ".png"        // file name
        val folderName = getPhotoDirectory(activity)                   // absolute path

        var file = File(folderName)
        file.mkdirs()

        file = File(file, fileName)
        file.writeBytes(bytes)
        activity.scanMediaFile(file)
    }
}
