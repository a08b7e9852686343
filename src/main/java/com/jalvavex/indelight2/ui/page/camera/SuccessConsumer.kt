package com.jalvavex.indelight2.ui.page.camera

import a.b.d.d_2

internal object SuccessConsumer : d_2<Unit> {
    /**
     * Nothing to do on success. The activity may already have finished.
     */
    override fun a(t: Unit) {

    }
}
