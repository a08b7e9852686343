/*
 * Keeps the signed-in user's account data, moves it between a JSON response, the default shared
 * preferences and a Parcel, and checks whether the access token has expired. applyJson fills only
 * the referral and point fields. loadFromPreferences and saveToPreferences share key names, so a
 * key renamed in one must be renamed in the other. isTokenValid relies on tokenExpiryTime, which
 * decodes the token payload again on every call. Preferences and the Parcel each carry a different
 * subset of the fields.
 */
package com.jalvavex.indelight2.entities

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.preference.PreferenceManager
import android.util.Base64
import org.json.JSONObject

data class MyAccount(
    var id: String? = null,
    var accessToken: String? = null,
    var name: String? = null,
    var email: String? = null,
    var image: String? = null,
    var isLogin: Boolean = false,
    var socialId: String? = null,
    var socialToken: String? = null,
    var socialTokenSecret: String? = null,
    var googleServerAuthCode: String? = null,
    var socialType: String? = null,
    var shareCode: String? = null,
    var redeemCode: String? = null,
    var point: Int = 0,
    var discount: Int = 0,
) : Parcelable {

    /**
     * Declared outside the constructor, so equals, hashCode, toString and copy ignore it and it is
     * never parceled; only the preferences methods read and write it.
     */
    var deviceToken: String? = null
    /**
     * Kept neither in preferences nor in the Parcel, so it lives only in this instance.
     */
    var fcmToken: String? = null

    fun isTokenValid(): Boolean {
        val tokenExpiryTime = tokenExpiryTime
        // Compares the expiry with the current epoch time in seconds: exp 1700 at a current time
        // of 1699 gives 1, which is valid, while a missing token or missing exp claim gives 0 and
        // is always treated as expired.
        val duration = tokenExpiryTime - (System.currentTimeMillis() / 1000)
        return duration > 0
    }

    // Reads the "exp" claim (in seconds) from the payload part of the access token
    val tokenExpiryTime: Long
        get() {
            val accessToken = accessToken
            if (accessToken != null) {
                // The token needs at least one dot, or parts[1] throws IndexOutOfBoundsException;
                // a payload that is not valid URL-safe Base64 or JSON also throws.
                val parts = accessToken.split(".")
                val accessTokenPayload = parts[1]
                val payloadJson = String(Base64.decode(accessTokenPayload, Base64.URL_SAFE), Charsets.UTF_8)
                val payload = JSONObject(payloadJson)
                val exp = payload.optLong("exp")
                return exp
            }
            return 0
        }

    fun applyJson(jsonObject: JSONObject) {
        shareCode = "https://" + jsonObject.getString("share_code")
        redeemCode = jsonObject.getString("redeem_code")
        point = jsonObject.getInt("point")
        discount = jsonObject.getInt("discount")
    }

    /**
     * Overwrites this instance's fields from preferences, using null, false or 0 when a key is
     * absent, and returns this for chaining; social fields and fcmToken keep their current values.
     */
    fun loadFromPreferences(context: Context): MyAccount {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        id = preferences.getString("indelight_id", null)
        accessToken = preferences.getString("indelight_access_token", null)
        name = preferences.getString("indelight_name", null)
        email = preferences.getString("indelight_email", null)
        image = preferences.getString("indelight_image", null)
        isLogin = preferences.getBoolean("indelight_isLogin", false)
        shareCode = preferences.getString("indelight_shareCode", null)
        redeemCode = preferences.getString("indelight_redeemCode", null)
        point = preferences.getInt("indelight_point", 0)
        discount = preferences.getInt("indelight_discount", 0)
        deviceToken = preferences.getString("indelight_device_token", null)
        return this
    }

    /**
     * Stores newAccount's fields, not this instance's, under the same keys loadFromPreferences
     * reads; commit writes before returning.
     */
    fun saveToPreferences(context: Context, newAccount: MyAccount) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("indelight_id", newAccount.id)
        editor.putString("indelight_access_token", newAccount.accessToken)
        editor.putString("indelight_name", newAccount.name)
        editor.putString("indelight_email", newAccount.email)
        editor.putString("indelight_image", newAccount.image)
        editor.putBoolean("indelight_isLogin", newAccount.isLogin)
        editor.putString("indelight_shareCode", newAccount.shareCode)
        editor.putString("indelight_redeemCode", newAccount.redeemCode)
        editor.putInt("indelight_discount", newAccount.discount)
        editor.putInt("indelight_point", newAccount.point)
        editor.putString("indelight_device_token", newAccount.deviceToken)
        editor.commit()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A Parcel is read back by position, so this order must match createFromParcel exactly; the
     * Boolean is written as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(accessToken)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(image)
        parcel.writeInt(if (isLogin) 1 else 0)
        parcel.writeString(socialId)
        parcel.writeString(socialToken)
        parcel.writeString(socialTokenSecret)
        parcel.writeString(googleServerAuthCode)
        parcel.writeString(socialType)
        parcel.writeString(shareCode)
        parcel.writeString(redeemCode)
        parcel.writeInt(point)
        parcel.writeInt(discount)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<MyAccount> = MyAccountCreator()
    }

    class MyAccountCreator : Parcelable.Creator<MyAccount> {
        override fun createFromParcel(parcel: Parcel): MyAccount {
            val id = parcel.readString()
            val accessToken = parcel.readString()
            val name = parcel.readString()
            val email = parcel.readString()
            val image = parcel.readString()
            val isLogin = parcel.readInt() != 0
            val socialId = parcel.readString()
            val socialToken = parcel.readString()
            val socialTokenSecret = parcel.readString()
            val googleServerAuthCode = parcel.readString()
            val socialType = parcel.readString()
            val shareCode = parcel.readString()
            val redeemCode = parcel.readString()
            val point = parcel.readInt()
            val discount = parcel.readInt()

            // Builds a new instance, so deviceToken and fcmToken come back null.
            return MyAccount(
                id, accessToken, name, email, image, isLogin,
                socialId, socialToken, socialTokenSecret, googleServerAuthCode,
                socialType, shareCode, redeemCode, point, discount
            )
        }

        override fun newArray(size: Int): Array<MyAccount?> {
            return arrayOfNulls(size)
        }
    }
}
