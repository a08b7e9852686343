/*
 * Holds one JSON entry with a nested Dress and passes it between components as a Parcel. The JSON
 * constructor reads the required fields and uses parseImageUrls for the optional image list. The
 * nested Dress parcels itself, so writeToParcel and PickPhotoCreator must keep the same field
 * order, with the Dress written and read last.
 */
package com.jalvavex.indelight2.entities

import android.os.Parcel
import android.os.Parcelable
import com.jalvavex.indelight2.data.model.Dress
import org.json.JSONArray
import org.json.JSONObject

data class PickPhoto(
    val id: String,
    val liked: Boolean,
    val state: String,
    private val bodyShape: Int,
    val imageUrls: List<String>,
    val dress: Dress
) : Parcelable {

    /**
     * Every key except image_urls is required, and a missing one throws JSONException; a missing
     * image_urls gives an empty list.
     */
    constructor(entry: JSONObject) : this(
        entry.getString("picked_dress_id"),
        entry.getBoolean("like"),
        entry.getString("state"),
        entry.getInt("body_shape"),
        parseImageUrls(entry.optJSONArray("image_urls")),
        Dress(entry.getJSONObject("dress"))
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(if (liked) 1 else 0)
        parcel.writeString(state)
        parcel.writeInt(bodyShape)
        parcel.writeStringList(imageUrls)
        // Dress writes its fields inline, so Dress.CREATOR must read them back from this same
        // position.
        dress.writeToParcel(parcel, 0)
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<PickPhoto> = PickPhotoCreator()

        /**
         * Copies each element as a string, keeping its order; a null array gives an empty list.
         */
        fun parseImageUrls(array: JSONArray?): List<String> {
            val urls: MutableList<String> = ArrayList()
            if (array != null) {
                for (i in 0 until array.length()) {
                    val str = array.getString(i)
                    urls.add(str)
                }
            }
            return urls
        }
    }

    class PickPhotoCreator : Parcelable.Creator<PickPhoto> {
        override fun createFromParcel(parcel: Parcel): PickPhoto {
            // Each !! throws NullPointerException if the Parcel holds a null string or list at
            // that position.
            val id = parcel.readString()!!
            val liked = (parcel.readInt()) != 0
            val state = parcel.readString()!!
            val bodyShape = parcel.readInt()
            val imageUrls = parcel.createStringArrayList()!!
            val dress = Dress.CREATOR.createFromParcel(parcel)
            return PickPhoto(id, liked, state, bodyShape, imageUrls, dress)
        }

        override fun newArray(size: Int): Array<PickPhoto?> {
            return arrayOfNulls(size)
        }
    }
}
