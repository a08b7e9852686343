/*
 * Shows the pick hint with a looping video, and on a tap of its ripple view opens CameraActivity
 * and removes itself from the back stack.
 */
package com.jalvavex.indelight2.ui.page.hint

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.ui.page.camera.CameraActivity
import kotlinx.android.synthetic.main.activity_pick_hint.*

class PickHintActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_hint)

        ripplePickHint.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {//点击后跳转到CameraActivity
                val intent = Intent(this@PickHintActivity, CameraActivity::class.java)
                startActivity(intent)
                // Finishing after startActivity means Back from the camera skips this hint.
                finish()
            }
        })

        // Playback starts as soon as the layout is set, with no user action.
        playHintVideo()
    }

    fun playHintVideo(){
            // 循环播放提示视频
            HintVideo.setVideoPath("android.resource://" + this.packageName + "/2131820544")
            // Restarting on each completion makes the video loop until the activity closes.
            HintVideo.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(player: MediaPlayer?) {
                    HintVideo.start()
                }
            })
            HintVideo.start()


    }
}
