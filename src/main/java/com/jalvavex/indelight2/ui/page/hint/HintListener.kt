/*
 * Callback to report that a hint has finished playing.
 */
package com.jalvavex.indelight2.ui.page.hint

interface HintListener{
    // 帮助页面播放完毕
     fun onHintDone()

}
