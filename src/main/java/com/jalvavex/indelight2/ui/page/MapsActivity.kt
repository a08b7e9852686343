/*
 * Shows a Google map and, once it has loaded, places one titled marker at fixed coordinates and
 * centres the camera there.
 */
package com.jalvavex.indelight2.ui.page

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jalvavex.indelight2.R

class MapsActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Assigned only in onMapReady. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var map: GoogleMap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        // getMapAsync returns at once and calls onMapReady later, on the main thread, when the map
        // is ready.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        val sydney = LatLng(-34.0, 151.0)
        map.addMarker(MarkerOptions().position(sydney).title("Marker in Sydney"))
        // newLatLng moves the camera without animation and keeps the current zoom.
        map.moveCamera(CameraUpdateFactory.newLatLng(sydney))
    }
}
