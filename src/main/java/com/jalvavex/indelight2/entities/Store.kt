/*
 * Store is a Parcelable value object for a shop, built from a server JSON object with a nested
 * "detail" object or read back from a Parcel. writeToParcel writes the fields in a fixed order,
 * then an image count, then each Image; StoreCreator reads them back in that same order, so the
 * two must always change together. equals and hashCode cover every field, including the image
 * list. parseImages turns the JSON "Logo" array into the Image list that both construction paths
 * end up holding.
 */
package com.jalvavex.indelight2.entities

import android.os.Parcel
import android.os.Parcelable
import com.jalvavex.indelight2.data.model.Image
import org.json.JSONArray
import org.json.JSONObject

class Store : Parcelable {
    private val storeId: String
    val distance: Double
    private val detailId: String
    val phone: String
    val latitude: Double
    val longitude: Double
    val fbUserName: String
    val fbId: String
    val businessName: String
    val address: String
    val images: List<Image>

    /**
     * The order of these writes is the parcel format, and createFromParcel must read in exactly
     * this order. Writing the image count before the images is what tells the reader how many
     * Image records follow.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(storeId)
        parcel.writeDouble(distance)
        parcel.writeString(detailId)
        parcel.writeString(phone)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(fbUserName)
        parcel.writeString(fbId)
        parcel.writeString(businessName)
        parcel.writeString(address)
        parcel.writeInt(images.size)
        images.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Store) return false

        if (storeId != other.storeId) return false
        // Double.compareTo is used instead of == because it treats NaN as equal to itself and
        // tells 0.0 from -0.0. That matches Double.hashCode, so two equal stores also hash
        // equally.
        if (distance.compareTo(other.distance) != 0) return false
        if (detailId != other.detailId) return false
        if (phone != other.phone) return false
        if (latitude.compareTo(other.latitude) != 0) return false
        if (longitude.compareTo(other.longitude) != 0) return false
        if (fbUserName != other.fbUserName) return false
        if (fbId != other.fbId) return false
        if (businessName != other.businessName) return false
        if (address != other.address) return false
        if (images != other.images) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier combination over the same fields that equals compares, so
        // equal stores give equal hashes.
        var result = storeId.hashCode()
        result = 31 * result + distance.hashCode()
        result = 31 * result + detailId.hashCode()
        result = 31 * result + phone.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + fbUserName.hashCode()
        result = 31 * result + fbId.hashCode()
        result = 31 * result + businessName.hashCode()
        result = 31 * result + address.hashCode()
        result = 31 * result + images.hashCode()
        return result
    }

    override fun toString(): String {
        return "Store(id=$storeId, distance=$distance, detailId=$detailId, phone=$phone, " +
                "n=$latitude, e=$longitude, fbUserName=$fbUserName, fbId=$fbId, " +
                "businessName=$businessName, address=$address, images=$images)"
    }


    constructor(storeId: String, distance: Double, detailId: String, phone: String, latitude: Double, longitude: Double, fbUserName: String, fbId: String, businessName: String, address: String, images: List<Image>) {
        this.storeId = storeId
        this.distance = distance
        this.detailId = detailId
        this.phone = phone
        this.latitude = latitude
        this.longitude = longitude
        this.fbUserName = fbUserName
        this.fbId = fbId
        this.businessName = businessName
        this.address = address
        this.images = images
    }

    /**
     * The top-level "id" is read as an int and stored as its decimal string, for example 42
     * becomes "42". Every other field except distance comes from the nested "detail" object. Any
     * missing key makes the JSONObject getter throw JSONException, so a partial object never
     * produces a Store.
     */
    constructor(jsonObject: JSONObject) : this(
        jsonObject.getInt("id").toString(),
        jsonObject.getDouble("distance"),
        jsonObject.getJSONObject("detail").getString("id"),
        jsonObject.getJSONObject("detail").getString("Phone"),
        jsonObject.getJSONObject("detail").getDouble("N"),
        jsonObject.getJSONObject("detail").getDouble("E"),
        jsonObject.getJSONObject("detail").getString("FB username"),
        jsonObject.getJSONObject("detail").getString("FB ID"),
        jsonObject.getJSONObject("detail").getString("Business Name"),
        jsonObject.getJSONObject("detail").getString("Address"),
        parseImages(jsonObject.getJSONObject("detail").getJSONArray("Logo"))
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Store> = StoreCreator()

        // Builds one Image per array element, in array order. An empty array gives an empty list.
        // toList returns a read-only copy of the working ArrayList.
        fun parseImages(jsonArray: JSONArray): List<Image> {
            val imageList: ArrayList<Image> = ArrayList()
            for (i in 0 until jsonArray.length()) {
                val imageJsonObject = jsonArray.getJSONObject(i)
                imageList.add(Image(imageJsonObject))
            }
            return imageList.toList()
        }
    }


    class StoreCreator : Parcelable.Creator<Store> {
        /**
         * Reads the values in the same order writeToParcel wrote them and passes them to the
         * primary constructor.
         */
        override fun createFromParcel(parcel: Parcel): Store {
            val storeId = parcel.readString()
            val distance = parcel.readDouble()
            val detailId = parcel.readString()
            val phone = parcel.readString()
            val latitude = parcel.readDouble()
            val longitude = parcel.readDouble()
            val fbUserName = parcel.readString()
            val fbId = parcel.readString()
            val businessName = parcel.readString()
            val address = parcel.readString()
            // The count written before the images sizes the list. Each Image.CREATOR call then
            // consumes one Image from the current parcel position.
            val imagesSize = parcel.readInt()
            val images = ArrayList<Image>(imagesSize)
            for (i in 0 until imagesSize) {
                images.add(Image.CREATOR.createFromParcel(parcel))
            }

            return Store(
                storeId,
                distance,
                detailId,
                phone,
                latitude,
                longitude,
                fbUserName,
                fbId,
                businessName,
                address,
                images
            )
        }

        override fun newArray(size: Int): Array<Store?> {
            return arrayOfNulls(size)
        }
    }
}
