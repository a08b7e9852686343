package com.social.login.facebook.permission

/**
 * Names of the Facebook Graph permissions.
 */
object FacebookPermissions {

    fun publicProfile() = "public_profile"

    fun email() = "email"

    fun userFriends() = "user_friends"

    fun userBirthday() = "user_birthday"

    fun userLikes() = "user_likes"

    fun userGender() = "user_gender"

    fun userHometown() = "user_hometown"
}
