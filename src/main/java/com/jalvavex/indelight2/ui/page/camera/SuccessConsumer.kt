/*
 * Success consumer for the save; it does nothing once the file is written.
 */
package com.jalvavex.indelight2.ui.page.camera

import io.reactivex.functions.Consumer

internal object SuccessConsumer : Consumer<Unit> {
    override fun accept(t: Unit) {

    }
}
