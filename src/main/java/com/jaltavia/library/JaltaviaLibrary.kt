/*
 * Holds process-wide settings in a singleton: init copies the given URLs, secret, context, site
 * and version into its properties. Reading any lateinit property before init has run throws.
 */
package com.jaltavia.library

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object JaltaviaLibrary {

    var SITE = ""

    var userToken:String = ""
    lateinit var CONTEXT:Context
    lateinit var APPSECRET:String
    lateinit var FrontendApiURL:String
    lateinit var OfficialURL:String
    lateinit var CustomAgent:String
    lateinit var APPVersion:String

    const val DEPOSIT = "DEPOSIT"
    const val WITHDRAW = "WITHDRAW"


    fun init(
        frontendApiURL: String,
        officialUrl:String,
        appSecret: String,
        mContext:Context,
        version: String,
        site: String
        ) {
        FrontendApiURL = frontendApiURL
        OfficialURL = officialUrl
        APPSECRET = appSecret
        CONTEXT = mContext
        // Both values come from the version string: with version 1.2, CustomAgent ends in _v1.2
        // and APPVersion is v1.2.
        CustomAgent = " th1games_v$version"
        APPVersion = "v$version"
        SITE = site
    }

}
