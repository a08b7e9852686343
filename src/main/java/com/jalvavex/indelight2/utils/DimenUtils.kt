package com.jalvavex.indelight2.utils

import android.content.res.Resources
import kotlin.math.roundToInt

object DimenUtils {

    /** Converts density-independent pixels to pixels with the screen's density. */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
