/*
 * Keeps the chosen photo file path and the photo, body, hair and skin picker positions in the
 * default shared preferences. The constructor loads the stored values at once. savePhotoSelection
 * updates the fields and writes all of them back in one commit.
 */
package com.jalvavex.indelight2.ui.page

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import java.io.File

class PhotoSelectionStore(context: Context) {
    private val keyUserPhotoSelected = "key_user_photo_selected"
    private val keyCurrentPhotoPosition = "currentPhotoPosition"
    private val keyCurrentHairPosition = "currentHairPosition"
    private val keyCurrentSkinPosition = "currentSkinPosition"
    private val keyCurrentBodyPosition = "currentBodyPosition"

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val editor: SharedPreferences.Editor = preferences.edit()

    private var selectedPhotoPath = ""

    /**
     * -1 means nothing is stored yet. Photo and body positions can be set directly, but such
     * changes are not persisted until savePhotoSelection runs.
     */
    var photoPosition = -1
    var bodyPosition = -1
    var hairPosition = -1
        private set
    var skinPosition = -1
        private set

    init {
        loadFromPreferences()
    }

    fun loadFromPreferences() {
        this.selectedPhotoPath = preferences.getString(keyUserPhotoSelected, "")
        // Each current field is its own default, so a missing key leaves -1 on the first load and
        // keeps the in-memory value on later reloads.
        this.photoPosition = preferences.getInt(keyCurrentPhotoPosition, photoPosition)
        this.bodyPosition = preferences.getInt(keyCurrentBodyPosition, bodyPosition)
        this.hairPosition = preferences.getInt(keyCurrentHairPosition, hairPosition)
        this.skinPosition = preferences.getInt(keyCurrentSkinPosition, skinPosition)
    }

    fun savePhotoSelection(
        file: File,
        photoPosition: Int,
        bodyPosition: Int,
        hairPosition: Int,
        skinPosition: Int) {

        selectedPhotoPath = file.absolutePath
        this.photoPosition = photoPosition
        this.bodyPosition = bodyPosition
        this.hairPosition = hairPosition
        this.skinPosition = skinPosition

        editor.putString(keyUserPhotoSelected, selectedPhotoPath)
        editor.putInt(keyCurrentPhotoPosition, this.photoPosition)
        editor.putInt(keyCurrentBodyPosition, this.bodyPosition)
        editor.putInt(keyCurrentHairPosition, this.hairPosition)
        editor.putInt(keyCurrentSkinPosition, this.skinPosition)
        // commit writes synchronously on the calling thread, reusing the single editor created at
        // construction for every save.
        editor.commit()
    }
}
