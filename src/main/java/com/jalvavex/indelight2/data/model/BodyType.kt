/*
 * Pairs an image resource id with an integer type number.
 */
package com.jalvavex.indelight2.data.model

data class BodyType(
    val imageRes: Int,
    val numberType: Int
)
