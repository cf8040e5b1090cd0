// Plain stand-in for the Zalo SDK (the Zalo service can't be had here): no network; it answers a failed sign-in unless a test has set the answer with setTestAnswer.
package com.zing.zalo.zalosdk.oauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.zing.zalo.zalosdk.oauth.model.ErrorResponse
import org.json.JSONObject

enum class ZaloSDK {
    Instance;

    private var oauthCode: String? = null
    private var answerToken: String? = null
    private var answerRefreshToken: String? = null
    private var profile: JSONObject? = null

    var applicationId = 0L
        private set

    /** What the app sent: the PKCE challenge at sign-in, the verifier and code at the token exchange. */
    var codeChallenge: String? = null
        private set
    var codeVerifier: String? = null
        private set
    var exchangedCode: String? = null
        private set

    /** The token handed out, until unauthenticate. */
    var accessToken: String? = null
        private set

    /** For tests: what the next sign-in, token exchange and profile fetch hand back. */
    fun setTestAnswer(oauthCode: String?, accessToken: String?, refreshToken: String?, profile: JSONObject?) {
        this.oauthCode = oauthCode
        answerToken = accessToken
        answerRefreshToken = refreshToken
        this.profile = profile
    }

    fun setApplicationID(appId: Long) {
        applicationId = appId
    }

    fun authenticateZaloWithAuthenType(activity: Activity, loginVia: LoginVia, codeChallenge: String, listener: OAuthCompleteListener) {
        this.codeChallenge = codeChallenge
        val code = oauthCode
        post {
            if (code.isNullOrEmpty()) listener.onAuthenError(ErrorResponse(-1111, "Zalo unavailable", "no sign-in", "The Zalo service can't be reached"))
            else listener.onGetOAuthComplete(OauthResponse(code))
        }
    }

    fun getAccessTokenByOAuthCode(context: Context?, code: String?, codeVerifier: String, callback: ZaloOpenAPICallback) {
        exchangedCode = code
        this.codeVerifier = codeVerifier
        val token = answerToken
        val data = if (token.isNullOrEmpty() || code != oauthCode) error("invalid_grant")
        else JSONObject().put("access_token", token).put("refresh_token", answerRefreshToken ?: "").put("expires_in", "3600")
        if (data.has("access_token")) accessToken = token
        post { callback.onResult(data) }
    }

    fun getProfile(context: Context?, accessToken: String, callback: ZaloOpenAPICallback, fields: Array<String>) {
        val known = profile
        val data = if (known == null || accessToken != this.accessToken) error("invalid_token")
        else JSONObject().also { out -> fields.forEach { if (known.has(it)) out.put(it, known.get(it)) } }
        post { callback.onResult(data) }
    }

    /** Sign-in answers at once here, so no activity result is ever waited for. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun unauthenticate() {
        accessToken = null
    }

    private fun post(answer: () -> Unit) = Handler(Looper.getMainLooper()).post(answer)

    private fun error(name: String) = JSONObject().put("error", -1).put("error_name", name)
}
