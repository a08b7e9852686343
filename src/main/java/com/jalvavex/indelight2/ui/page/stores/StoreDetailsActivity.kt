/*
 * Shows one store received as the "store" Parcelable extra. It draws a map with a marker at the
 * store's coordinates and fills three info rows for address, phone and Facebook page. Two extra
 * buttons repeat the directions and dial actions. store is read in onCreate before getMapAsync can
 * call back, and onMapReady then uses it to place the marker.
 */
package com.jalvavex.indelight2.ui.page.stores

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.entities.Store
import com.jalvavex.indelight2.utils.openFacebookPage
import kotlinx.android.synthetic.main.activity_store_details.*
import kotlinx.android.synthetic.main.layout_store_details_info_item.view.*

class StoreDetailsActivity : AppCompatActivity(), OnMapReadyCallback {

  // Readable from outside but set only from the intent. It stays null if the extra is absent, and
  // onMapReady then falls back to 0.0, 0.0.
  var store: Store? = null
    private set

  // Runs asynchronously after getMapAsync, then centers the camera on the marker at zoom level 15.
  override fun onMapReady(map: GoogleMap) {
    val latLng = LatLng(store?.latitude ?: 0.0, store?.longitude ?: 0.0)

    map.addMarker(
        MarkerOptions().position(latLng).title("${store?.businessName}"))

    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_store_details)
    setSupportActionBar(toolbarStoreDetails)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeButtonEnabled(true)
    store = intent.getParcelableExtra("store")

    // The cast requires the layout's fragmentStoreDetailsMap to be a SupportMapFragment.
    val mapFragment = supportFragmentManager.findFragmentById(R.id.fragmentStoreDetailsMap)
    (mapFragment as SupportMapFragment).getMapAsync(this)

    textStoreDetailsBusinessName.text = store?.businessName

    layoutStoreDetailsInfoItem1.imageStoreDetailsInfoItemIcon.setImageResource(R.drawable.ic_room_black_24dp)
    layoutStoreDetailsInfoItem2.imageStoreDetailsInfoItemIcon.setImageResource(R.drawable.ic_call)
    // Clearing the tint lets the Facebook icon keep its own colors, unlike the two tinted icons
    // above.
    layoutStoreDetailsInfoItem3.imageStoreDetailsInfoItemIcon.imageTintList = null
    layoutStoreDetailsInfoItem3.imageStoreDetailsInfoItemIcon.setImageResource(R.drawable.ic_fb_dark)

    layoutStoreDetailsInfoItem1.setOnClickListener {
      openDirections()
    }

    layoutStoreDetailsInfoItem2.setOnClickListener {
      dialPhone()
    }

    constraintStoreDetailsDirection.setOnClickListener {
      openDirections()
    }

    constraintStoreDetailsPhoneCall.setOnClickListener {
      dialPhone()
    }

    // For example, "12 Main St, Springfield, ST 12345" gives the title "12 Main St" and the
    // subtitle " Springfield,  ST 12345". Pieces keep their leading spaces, and any part after the
    // third is dropped.
    val address = store?.address?.split(",")

    layoutStoreDetailsInfoItem1.textStoreDetailsInfoItemTitle.text = address?.get(0)
    layoutStoreDetailsInfoItem1.textStoreDetailsInfoItemSubTitle.text = "${address?.get(
        1)}, ${address?.get(
        2)}"
    layoutStoreDetailsInfoItem2.textStoreDetailsInfoItemTitle.text = store?.phone
    layoutStoreDetailsInfoItem2.textStoreDetailsInfoItemSubTitle.text = "Phone"
    layoutStoreDetailsInfoItem3.textStoreDetailsInfoItemTitle.text =
        "${store?.fbUserName}"
    layoutStoreDetailsInfoItem3.textStoreDetailsInfoItemSubTitle.text = "Facebook Page"

    layoutStoreDetailsInfoItem3.setOnClickListener {
      // Missing Facebook fields are passed as empty strings.
      openFacebookPage(this, store?.fbId ?: "", store?.fbUserName ?: "")
    }
  }

  // Builds a geo: URI from the raw coordinates and lets any map app handle ACTION_VIEW.
  fun openDirections() {
    val intent = Uri.parse(
        "geo:${store?.latitude},${store?.longitude}").

        let { uri ->
      Intent(Intent.ACTION_VIEW, uri)
    }

    startActivity(intent)
  }

  // ACTION_DIAL only prefills the dialer, so no call is placed without the user's action.
  fun dialPhone() {
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${store?.phone}")))
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    when (item?.itemId) {
      android.R.id.home -> {
        onBackPressed()
      }
    }

    return super.onOptionsItemSelected(item)
  }
}
