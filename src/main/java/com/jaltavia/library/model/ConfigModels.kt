/*
 * Shapes of parts of the site config read by Gson: login methods with their app ids, site URLs and
 * the Android version. Payment methods and SMS providers stay raw JsonObjects.
 */
package com.jaltavia.library.model

import com.google.gson.JsonObject

data class Cs(val lineat: String?)

data class LoginMethods(val zalo: ZaloLogin?, val facebook: FacebookLogin?, val phone: Any?)

data class ZaloLogin(val appId: String?)

data class FacebookLogin(val clientID: String?)

data class Urls(val appWebview: String?, val pwa: String?, val official: String?)

data class Version(val android: String?)

typealias PaymentMethods = JsonObject
typealias SmsProviders = JsonObject
