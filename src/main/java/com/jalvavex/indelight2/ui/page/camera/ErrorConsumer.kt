package com.jalvavex.indelight2.ui.page.camera

import io.reactivex.functions.Consumer

internal object ErrorConsumer : Consumer<Throwable> {
    /**
     * Errors from the save are dropped without logging or user feedback.
     */
    override fun accept(t: Throwable) {

    }
}
