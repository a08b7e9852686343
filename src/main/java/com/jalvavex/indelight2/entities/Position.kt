/*
 * Pairs a latitude with a longitude as an immutable value compared field by field.
 */
package com.jalvavex.indelight2.entities

data class Position(val latitude: Double, val longitude: Double)
