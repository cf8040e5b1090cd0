// Plain stand-in for the Zalo SDK's OAuthCompleteListener (the Zalo service can't be had here): the outcome of a sign-in.
package com.zing.zalo.zalosdk.oauth

import com.zing.zalo.zalosdk.oauth.model.ErrorResponse

abstract class OAuthCompleteListener {
    abstract fun onAuthenError(errorResponse: ErrorResponse?)
    abstract fun onGetOAuthComplete(response: OauthResponse?)
}
