/*
 * Opens MapsActivity, gets its GoogleMap through the SupportMapFragment's getMapAsync, and checks
 * the single marker and the camera target. The map arrives in a callback, so the test pumps the
 * main looper until it is set.
 */
package com.jalvavex.indelight2.ui.page

import android.content.Intent
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MapsActivity puts its marker and the camera on the fixed point. */
@RunWith(RobolectricTestRunner::class)
class MapsActivityTest {

    @Test
    fun markerAndCameraAtTheFixedPoint() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MapsActivity::class.java)
        val activity = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().get()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitFor { map != null }
        val sydney = LatLng(-34.0, 151.0)
        // The list comparison demands exactly one marker with this title and position; an extra
        // marker fails it.
        assertEquals(listOf("Marker in Sydney" to sydney), map!!.markers.map { it.title to it.position })
        // The camera is centred on the marker's position.
        assertEquals(sydney, map!!.cameraPosition.target)
    }
}
