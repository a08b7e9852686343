/*
 * PickHintActivity plays a video from a raw resource as soon as it is set up, and starts it again
 * each time it completes, so it loops. Tapping the ripple opens CameraActivity and finishes the
 * hint screen.
 */
package com.jalvavex.indelight2.ui.page.hint

import android.view.ViewGroup
import android.widget.VideoView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.ui.page.camera.CameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class PickHintActivityTest {

    @Test
    fun playsHintVideoInALoopAndTapOpensCamera() {
        val activity = Robolectric.buildActivity(PickHintActivity::class.java).setup().get()
        // ShadowVideoView records the path, state and listeners the activity gave the VideoView.
        val video = shadowOf(activity.findViewById<VideoView>(R.id.HintVideo))
        // the number in the code names the raw hint video
        assertEquals("android.resource://${activity.packageName}/2131820544", video.videoPath)
        assertEquals("hint_video", activity.resources.getResourceEntryName(2131820544))
        // Playback has already started after setup.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        activity.findViewById<VideoView>(R.id.HintVideo).pause()
        // A completion is simulated after a pause; the listener restarting the video is what makes
        // it loop.
        video.onCompletionListener.onCompletion(null)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // the ripple hands its click listener to its child
        activity.findViewById<ViewGroup>(R.id.ripplePickHint).getChildAt(0).performClick()
        assertEquals(CameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The hint screen closes itself once the camera is opened.
        assertTrue(activity.isFinishing)
    }
}
