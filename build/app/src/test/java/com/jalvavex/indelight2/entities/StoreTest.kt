/*
 * Fetches a page of stores from the API, builds a Store from one entry and checks each field. It
 * then writes the store to a Parcel, reads it back through CREATOR and writes the copy again.
 * Comparing the two marshalled byte arrays checks the round trip of every field at once, without
 * relying on Store's equals.
 */
package com.jalvavex.indelight2.entities

import android.os.Parcel
import com.jalvavex.indelight2.StandIn
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store list's rules: a store of the API's reply read field by field, and kept whole through a Parcel (the details intent). */
@RunWith(RobolectricTestRunner::class)
class StoreTest {

    @Test
    fun storeParsedFromTheApiReplyAndRoundTripsThroughParcel() {
        // Index 2 is the third entry of page 1; the expected values below belong to that entry, so
        // the server's ordering must stay the same.
        val json = JSONObject(StandIn.call("GET", "api/store?lat=25.033&lng=121.5654&page=1&page_size=10")).getJSONArray("entries").getJSONObject(2)
        val store = Store(json)
        assertEquals(listOf("Harbor Bride House", "7 Wufu 4th Rd, Yancheng District, Kaohsiung", "+886 7 551 0003", "harborbridehouse", "100000000000003"),
            listOf(store.businessName, store.address, store.phone, store.fbUserName, store.fbId))
        // distance depends on the query point, so it is compared with the reply's own value rather
        // than a fixed number.
        assertEquals(listOf(22.6273, 120.287, json.getDouble("distance")), listOf(store.latitude, store.longitude, store.distance))
        // The store holds exactly one image, and its relative path is resolved against the API
        // base URL.
        assertEquals(StandIn.url + "images/store3-logo.png", store.images.single().url)

        val parcel = Parcel.obtain()
        store.writeToParcel(parcel, 0)
        // The read position is reset to 0 so reading starts at the first written value.
        parcel.setDataPosition(0)
        val copy = Store.CREATOR.createFromParcel(parcel)
        // Equal bytes mean that CREATOR reads every field in the order writeToParcel wrote it.
        assertArrayEquals(parcel.marshall(), Parcel.obtain().also { copy.writeToParcel(it, 0) }.marshall())
    }
}
