// Plain stand-in for the Zalo SDK's ErrorResponse (the Zalo service can't be had here): why a sign-in failed.
package com.zing.zalo.zalosdk.oauth.model

class ErrorResponse(val errorCode: Int, val errorMsg: String, val errorReason: String, val errorDescription: String)
