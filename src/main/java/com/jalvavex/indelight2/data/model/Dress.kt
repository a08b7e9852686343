/*
 * Dress holds one dress's descriptive attributes and its images, built from a server JSON object
 * or rebuilt from an Android Parcel. The JSON constructor reads most fields from a nested detail
 * object, flattens three arrays into comma-separated text and turns Item Images into Image
 * objects. writeToParcel and CREATOR.createFromParcel must stay in lockstep. Both handle the
 * eleven strings in the same order, then an image count, then each Image in its own field order.
 */
package com.jalvavex.indelight2.data.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

data class Dress(val dressId: String,
                 val id: String,
                 val styleNo: String,
                 val brand: String,
                 val silhouette: String,
                 val neckline: String,
                 val strapsSleeves: String,
                 val backDetails: String,
                 val embellishment: String,
                 val waistline: String,
                 val closure: String,
                 var imageList: List<Image>) : Parcelable {

    /**
     * Any missing key or wrong type makes org.json throw JSONException, so one malformed dress
     * fails the whole construction. The helpers live in the companion because a delegating
     * constructor call cannot use instance members.
     */
    constructor(jsonObject: JSONObject) : this(jsonObject.getString("dress_id"),
        jsonObject.getJSONObject("detail").getString("id"),
        jsonObject.getJSONObject("detail").getString("Style No."),
        jsonObject.getJSONObject("detail").getString("Brand"),
        jsonObject.getJSONObject("detail").getString("Silhouette"),
        joinJsonArray(jsonObject.getJSONObject("detail").getJSONArray("Neckline")),
        jsonObject.getJSONObject("detail").getString("Straps / Sleeves"),
        joinJsonArray(jsonObject.getJSONObject("detail").getJSONArray("Back Detail")),
        joinJsonArray(jsonObject.getJSONObject("detail").getJSONArray("Embellishment")),
        jsonObject.getJSONObject("detail").getString("Waistline"),
        jsonObject.getJSONObject("detail").getString("Closure"),
        parseImages(jsonObject.getJSONObject("detail").getJSONArray("Item Images")))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dressId)
        parcel.writeString(id)
        parcel.writeString(styleNo)
        parcel.writeString(brand)
        parcel.writeString(silhouette)
        parcel.writeString(neckline)
        parcel.writeString(strapsSleeves)
        parcel.writeString(backDetails)
        parcel.writeString(embellishment)
        parcel.writeString(waistline)
        parcel.writeString(closure)
        // Images are written inline without a class name, so the count tells the reader how many
        // Image records follow.
        parcel.writeInt(imageList.size)
        for (image in imageList) {
            image.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives Dress the static CREATOR field that Android looks up when
     * unparceling.
     */
    companion object CREATOR : Parcelable.Creator<Dress> {
        override fun createFromParcel(parcel: Parcel): Dress {
            // The !! holds because writeToParcel writes only non-null strings, in exactly this
            // order.
            val dressId = parcel.readString()!!
            val id = parcel.readString()!!
            val styleNo = parcel.readString()!!
            val brand = parcel.readString()!!
            val silhouette = parcel.readString()!!
            val neckline = parcel.readString()!!
            val strapsSleeves = parcel.readString()!!
            val backDetails = parcel.readString()!!
            val embellishment = parcel.readString()!!
            val waistline = parcel.readString()!!
            val closure = parcel.readString()!!
            val list = mutableListOf<Image>()
            val size = parcel.readInt()
            // A count of 0 gives the empty range 0..-1, so no images are read.
            for (i in 0..size-1) {
                val image = Image.CREATOR.createFromParcel(parcel)
                list.add(image)
            }
            return Dress(dressId, id, styleNo, brand, silhouette, neckline, strapsSleeves, backDetails, embellishment, waistline, closure, list)

        }

        override fun newArray(size: Int): Array<Dress?> {
            return arrayOfNulls(size)
        }

        fun parseImages(imageJsonArray: JSONArray) : List<Image> {
            val images: MutableList<Image> = mutableListOf()

            for (i in 0..imageJsonArray.length()-1) {
                val imageJsonObject: JSONObject = imageJsonArray.getJSONObject(i)
                val image = Image(imageJsonObject)
                images.add(image)
            }

            // toList returns a new read-only list, so callers never receive the mutable builder.
            return images.toList()
        }

        // Joins the array's items into one comma-separated string
        fun joinJsonArray(array: JSONArray): String {
            var string = ""
            for (i in 0..array.length()-1) {
                // The separator is appended only when another item follows, so ["A", "B", "C"]
                // gives "A, B, C"; non-string items contribute their toString text.
                string += "${array.get(i)}${if (i+1 < array.length()) ", " else ""}"
            }
            return string
        }
    }
}
