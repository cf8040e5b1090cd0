package com.jaltavia.library.model

import com.google.gson.JsonObject

/**
 * The signed-in account, saved as JSON; provider is the login mode ("zalo", "facebook").
 */
class AccountBean(
    var accessToken: String? = null,
    var email: String? = null,
    var id: String? = null,
    var name: String? = null,
    var picture: String? = null,
    var provider: String? = null,
    var channel: String? = null,
    var subchannel: String? = null,
)

// What a sign-in SDK hands back for the given provider.
class LoginResultBean(var provider: String?) {
    var accessToken: String? = null
    var id: String? = null
    var name: String? = null
    var picture: String? = null
    var email: String? = null
}

data class LoginBean(
    val provider: String? = null,
    val account: String? = null,
    val password: String? = null,
    val countryCode: String? = null,
    val phone: String? = null,
)

data class LoginResponse(val token: String?)

// Facebook Graph "/me" profile.
data class UserInfoData(val name: String?, val email: String?, val picture: Picture?) {
    data class Picture(val data: Data?)
    data class Data(val url: String?)
}

data class RewardData(val activityNo: String?, val receiveNo: String?)

typealias FeedData = JsonObject
typealias ActivityData = JsonObject
typealias RewardResultBean = JsonObject
typealias DeviceTokenResult = JsonObject
