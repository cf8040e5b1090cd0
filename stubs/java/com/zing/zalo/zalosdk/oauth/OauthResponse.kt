// Plain stand-in for the Zalo SDK's OauthResponse (the Zalo service can't be had here): the OAuth code of a sign-in.
package com.zing.zalo.zalosdk.oauth

class OauthResponse(val oauthCode: String?)
