/*
 * Checks how Dress is built from the first entry of the dress list and shown. DressDetailsActivity
 * lists nine title and description rows in a fixed order. The Dress constructor joins JSON arrays
 * with ", ", turns an empty array into "", and throws JSONException when a detail key is missing.
 */
package com.jalvavex.indelight2.ui.page.dress

import android.content.Intent
import android.widget.TextView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.StandIn
import com.jalvavex.indelight2.data.model.Dress
import com.jalvavex.indelight2.ui.page.discover.layOutRows
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DressDetailsTest {

    /**
     * A new object on every call, so a test can change it freely.
     */
    private fun dressJson() = JSONObject(StandIn.call("GET", "api/dress/sequence_list?page=1&page_size=1")).getJSONArray("entries").getJSONObject(0)

    @Test
    fun nineAttributeRowsOfTheDress() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DressDetailsActivity::class.java).putExtra("dress", Dress(dressJson()))
        val activity = Robolectric.buildActivity(DressDetailsActivity::class.java, intent).setup().get()
        // Each row becomes "TITLE: description" so the whole screen compares as one list.
        val shown = layOutRows(activity.findViewById(R.id.recyclerDressDetails)).map {
            it.findViewById<TextView>(R.id.textDressDetailsItemTitle).text.toString() + ": " + it.findViewById<TextView>(R.id.textDressDetailsItemDesc).text
        }
        assertEquals(listOf("STYLE NO.: SB-101", "BRAND: Solstice Bridal", "SILHOUETTE: A-Line", "NECKLINE: V-Neck, Sweetheart",
            "STRAPS / SLEEVES: Spaghetti Straps", "BACK DETAIL: Open Back", "EMBELLISHMENT: Lace, Beading", "WAISTLINE: Natural",
            "CLOSURE: Zipper"), shown)
    }

    @Test
    fun dressJsonArraysJoinedAndMissingKeyRejected() {
        val json = dressJson()
        // Keys inside "detail" are capitalised as in the JSON; put replaces Neckline with three
        // values and Embellishment with none.
        json.getJSONObject("detail").put("Neckline", JSONArray(listOf("A", "B", "C"))).put("Embellishment", JSONArray())
        val dress = Dress(json)
        assertEquals("A, B, C", dress.neckline)
        // An untouched key keeps its plain string value.
        assertEquals("Open Back", dress.backDetails)
        assertEquals("", dress.embellishment)
        json.getJSONObject("detail").remove("Closure")
        // Without Closure the constructor fails rather than leaving a default.
        assertThrows(JSONException::class.java) { Dress(json) }
    }
}
