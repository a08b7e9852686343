/*
 * Image models one dress picture with its id, file name, URL, type and a pair of thumbnail sizes,
 * each built from a JSON object or restored from a Parcel. Every level parses its own JSON and
 * writes itself into the parcel. Image writes its four strings and then delegates to Thumbnails,
 * which writes Small and then Large. Reading follows the same nesting and order, and Dress relies
 * on this by writing and reading Images inline. Private fields such as the id and the thumbnail
 * sizes are never exposed, but they still travel through the parcel.
 */
package com.jalvavex.indelight2.data.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

data class Image(private val id: String,
            private val fileName: String,
            val url: String,
            private val type: String,
            val thumbnails: Thumbnails) : Parcelable {

    /**
     * Each get call throws JSONException on a missing key, so a thumbnails object lacking small or
     * large rejects the whole image.
     */
    constructor(jsonObject: JSONObject): this(jsonObject.getString("id"),
                                                jsonObject.getString("filename"),
                                                jsonObject.getString("url"),
                                                jsonObject.getString("type"),
                                                Thumbnails(jsonObject.getJSONObject("thumbnails")))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(fileName)
        parcel.writeString(url)
        parcel.writeString(type)
        // Thumbnails are written inline with no class name, so createFromParcel must read them
        // right after the type string.
        thumbnails.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Image> {
        override fun createFromParcel(parcel: Parcel): Image {
            val id = parcel.readString()!!
            val fileName = parcel.readString()!!
            val url = parcel.readString()!!
            val type = parcel.readString()!!
            // Must match writeToParcel: thumbnails follow the four strings. Reading them earlier
            // would misalign every later value in the parcel, including the rest of the enclosing
            // Dress.
            val thumbnails = Thumbnails.CREATOR.createFromParcel(parcel)
            return Image(id, fileName, url, type, thumbnails)
        }

        override fun newArray(size: Int): Array<Image?> {
            return arrayOfNulls(size)
        }
    }

    data class Thumbnails(private val small: Small,
                          val large: Large) : Parcelable {

        constructor(jsonObject: JSONObject) : this(Small(jsonObject.getJSONObject("small")), Large(jsonObject.getJSONObject("large")))

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Small is written before Large, and createFromParcel reads them back in that same
            // order.
            small.writeToParcel(parcel, 0)
            large.writeToParcel(parcel, 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Thumbnails> {
            override fun createFromParcel(parcel: Parcel): Thumbnails {
                val small = Small.CREATOR.createFromParcel(parcel)
                val large = Large.CREATOR.createFromParcel(parcel)
                return Thumbnails(small, large)
            }

            override fun newArray(size: Int): Array<Thumbnails?> {
                return arrayOfNulls(size)
            }

        }

        /**
         * Unlike Large, its url is private, so only the large thumbnail's URL is reachable from
         * outside.
         */
        class Small(private val width: Int,
                    private val height: Int,
                    private val url: String) : Parcelable {

            constructor(jsonObject: JSONObject) : this(jsonObject.getInt("width"),
                                                        jsonObject.getInt("height"),
                                                        jsonObject.getString("url"))

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Small and Large share this width, height, url layout. Swapping their read order
                // would not fail but would silently exchange the two thumbnails.
                parcel.writeInt(width)
                parcel.writeInt(height)
                parcel.writeString(url)
            }

            override fun describeContents(): Int {
                return 0
            }

            companion object CREATOR : Parcelable.Creator<Small> {
                override fun createFromParcel(parcel: Parcel): Small {
                    // Reads in write order; the url !! holds because writeToParcel writes only the
                    // non-null url.
                    val width = parcel.readInt()
                    val height = parcel.readInt()
                    val url = parcel.readString()!!
                    return Small(width, height, url)
                }

                override fun newArray(size: Int): Array<Small?> {
                    return arrayOfNulls(size)
                }
            }
        }

        data class Large(private val width: Int,
                    private val height: Int,
                    val url: String) : Parcelable {

            constructor(jsonObject: JSONObject) : this(jsonObject.getInt("width"),
                                                        jsonObject.getInt("height"),
                                                        jsonObject.getString("url"))

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(width)
                parcel.writeInt(height)
                parcel.writeString(url)
            }

            override fun describeContents(): Int {
                return 0
            }

            companion object CREATOR : Parcelable.Creator<Large> {
                override fun createFromParcel(parcel: Parcel): Large {
                    val width = parcel.readInt()
                    val height = parcel.readInt()
                    val url = parcel.readString()!!
                    return Large(width, height, url)
                }

                override fun newArray(size: Int): Array<Large?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
