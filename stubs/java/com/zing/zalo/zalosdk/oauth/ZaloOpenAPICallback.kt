// Plain stand-in for the Zalo SDK's ZaloOpenAPICallback (the Zalo service can't be had here): a Zalo API answer.
package com.zing.zalo.zalosdk.oauth

import org.json.JSONObject

fun interface ZaloOpenAPICallback {
    fun onResult(data: JSONObject)
}
