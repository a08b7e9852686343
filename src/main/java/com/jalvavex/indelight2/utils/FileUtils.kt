package com.jalvavex.indelight2.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Writes a byte array to a file. */
fun File.writeBytes(bytes: ByteArray?) {
    try {
        // use closes the stream even when writing fails. IOExceptions are rethrown to the caller.
        FileOutputStream(this).use { out -> out.write(bytes) }
    } catch (e: IOException) {
        AppLog.warning("Error", "Cannot write to $this", e)
        throw e
    }
}


/** Writes a bitmap to a file as PNG; a write failure is logged and rethrown to the caller. */
fun File.writeBitmap(bitmap: Bitmap) {
    try {
        // Quality 100 is ignored for PNG, which is lossless.
        FileOutputStream(this).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    } catch (e: IOException) {
        AppLog.warning("Error", "Cannot write to $this", e)
        throw e
    }
}


/** Returns the list of files in a path */
fun listFiles(path: String): List<File> {
    val directory = File(path)
    directory.mkdirs()  // Creates the folder if it does not exist.
    // listFiles returns null when the path is not a readable directory, and that case gives an
    // empty list.
    return directory.listFiles()?.toList() ?: ArrayList()
}


fun Activity.scanMediaFile(file: File) {
    val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
    val contentUri = Uri.fromFile(file)
    mediaScanIntent.data = contentUri
    sendBroadcast(mediaScanIntent)
}
