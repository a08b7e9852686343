/*
 * Holds a media reference as a nullable File and a nullable Uri.
 */
package com.jalvavex.indelight2.entities

import android.net.Uri
import java.io.File

class MediaSource {
    var file: File? = null
    var uri: Uri? = null
}
