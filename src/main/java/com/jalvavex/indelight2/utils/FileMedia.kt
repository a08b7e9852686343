/*
 * Wraps a File as a MediaSource that holds the file and a Uri parsed from its path.
 */
package com.jalvavex.indelight2.utils

import android.net.Uri
import com.jalvavex.indelight2.entities.MediaSource

import java.io.File

fun File.toLocalMedia(): MediaSource {
    val media = MediaSource()
    media.file = this
    media.uri = Uri.parse(this.path)
    return media
}
