/*
 * Declares an empty marker interface; implementing it adds no members or behavior.
 */
package com.jalvavex.indelight2.ui.page.discover

interface DiscoverItem
