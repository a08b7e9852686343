/*
 * Holds an image id and a private theme integer that still counts in equals and toString.
 */
package com.jalvavex.indelight2.data.model

data class ThemePhoto(
    val image: Int,
    private val theme: Int
)
