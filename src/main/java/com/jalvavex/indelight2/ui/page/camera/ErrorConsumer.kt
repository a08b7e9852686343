package com.jalvavex.indelight2.ui.page.camera

import android.util.Log
import io.reactivex.functions.Consumer

internal object ErrorConsumer : Consumer<Throwable> {
    /**
     * Errors from the save are logged; the activity has already closed, so the user gets no message.
     */
    override fun accept(t: Throwable) {
        Log.e("SaveScreenshotTask", "saving the photo failed", t)
    }
}
