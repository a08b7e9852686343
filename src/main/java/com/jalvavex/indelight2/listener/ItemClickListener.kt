/*
 * Declared contravariant, so a listener for a supertype can serve a list of subtypes.
 */
package com.jalvavex.indelight2.listener

/**
 * One click callback for lists and pagers; t is the clicked item or its position.
 */
interface ItemClickListener<in T> {
    fun onItemClick(t: T?)
}
