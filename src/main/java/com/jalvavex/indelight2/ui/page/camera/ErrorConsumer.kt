package com.jalvavex.indelight2.ui.page.camera

import a.b.d.d_2

internal object ErrorConsumer : d_2<Throwable> {
    /**
     * Errors from the save are dropped without logging or user feedback.
     */
    override fun a(t: Throwable) {

    }
}
