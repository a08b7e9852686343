/*
 * Lets a screen be asked to show its usage hint on request.
 */
package com.jalvavex.indelight2.ui.page

/**
 * 使い方の表示リクエストコールバック
 */
interface HintCallback {
    fun onHintRequested()
}
