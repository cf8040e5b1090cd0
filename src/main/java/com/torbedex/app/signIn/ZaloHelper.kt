/*
 * Runs Zalo OAuth sign-in with PKCE. Construction makes a random code verifier and its SHA-256
 * challenge, and login sends the challenge to the SDK. The returned authorization code is
 * exchanged, together with the stored verifier, for an access token after two 1000 ms timer
 * delays. The refresh token is saved, the profile is fetched, and id, name and picture are packed
 * into a LoginResultBean for onSignInSuccess. An auth error, a missing or empty code, a missing
 * access token or a profile without an id ends in onSignInFailed.
 */
package com.torbedex.app.signIn

import android.app.Activity
import android.util.Base64
import com.jaltavia.library.model.LoginResultBean
import com.torbedex.app.constants.LoginMode
import com.torbedex.app.helper.SharedHelper
import com.zing.zalo.zalosdk.oauth.LoginVia
import com.zing.zalo.zalosdk.oauth.OAuthCompleteListener
import com.zing.zalo.zalosdk.oauth.OauthResponse
import com.zing.zalo.zalosdk.oauth.ZaloOpenAPICallback
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import com.zing.zalo.zalosdk.oauth.model.ErrorResponse
import org.json.JSONObject
import timber.log.Timber
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Timer
import java.util.TimerTask

class ZaloHelper(val listener: SignInResponse? = null, private val context: Activity? = null) {

    val tag = ZaloHelper::class.java.simpleName

    /**
     * The verifier must stay unchanged between login and the code exchange. Calling
     * generatePkceCodes again in between sends a verifier that no longer matches the challenge
     * already given to the SDK.
     */
    private var codeVerifier: String = ""
    private var codeChallenge: String = ""

    /**
     * Login and the token exchange read the activity through this getter, while the profile call
     * passes context directly; both refer to the same object.
     */
    val activity: Activity?
        get() = context

    init {
        // The init block runs before oauthListener is initialized, since that property is declared
        // later; generatePkceCodes touches only the two code fields, so this order is harmless.
        generatePkceCodes()
    }

    // -------------------------
    // Listener khi lấy OAuth Code
    // -------------------------
    private val oauthListener = object : OAuthCompleteListener() {
        override fun onAuthenError(errorResponse: ErrorResponse?) {
            Timber.tag(tag).d(
                "ZaloSDK , errorResponse = ${errorResponse?.errorCode}  ${errorResponse?.errorMsg} ${errorResponse?.errorReason} ${errorResponse?.errorDescription}"
            )
            listener?.onSignInFailed()
        }

        override fun onGetOAuthComplete(response: OauthResponse?) {
            Timber.tag(tag).d("ZaloSDK , onGetOAuthComplete AUTH CODE = ${response?.oauthCode}")
            // Tracing the cases: a null response skips the let and reaches the elvis. For a code
            // "", takeIf gives null, so the inner let yields null, the outer let yields null and
            // the elvis also calls onSignInFailed. A non-empty code yields Unit and skips it.
            response?.let {
                val authCode = it.oauthCode?.takeIf { code -> code.isNotEmpty() }
                authCode?.let { code ->
                    val helper = this@ZaloHelper
                    // Each Timer starts its own thread, ended once its task runs. With the second
                    // 1000 ms wait in requestAccessToken, the exchange starts about 2 s after the
                    // code arrives.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // Cancelling inside the task ends the timer's thread after this single
                            // run.
                            timer.cancel()
                            helper.requestAccessToken(code)
                        }
                    }, 1000)
                }
            } ?: listener?.onSignInFailed()
        }
    }

    /**
     * The code is passed on unchecked, and the SDK receives it with the verifier made at
     * construction.
     */
    fun requestAccessToken(code: String?) {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                ZaloSDK.Instance.getAccessTokenByOAuthCode(
                    activity,
                    code,
                    codeVerifier,
                    object : ZaloOpenAPICallback {
                        override fun onResult(data: JSONObject) {
                            // Called whatever the outcome; an error reply is recognized downstream
                            // only by its missing access token.
                            handleAccessTokenResponse(data)
                        }
                    }
                )
            }
        }, 1000)
    }

    fun handleAccessTokenResponse(data: JSONObject) {
        // optString returns "" for an absent key, so a missing token falls into the empty check
        // below.
        val accessToken = data.optString("access_token")
        val refreshToken = data.optString("refresh_token")

        if (accessToken.isNullOrEmpty()) {
            Timber.tag(tag).d("getAccessTokenByOAuthCode accessToken Error")
            listener?.onSignInFailed()
            return
        }

        Timber.tag(tag).d("getAccessTokenByOAuthCode OK")
        // The refresh token is stored before the profile call, so it stays saved even if the
        // profile step then fails.
        SharedHelper.instance.saveRefreshToken(refreshToken)

        val helper = this
        // Only these three fields are requested, and the companion handler reads exactly these
        // back.
        ZaloSDK.Instance.getProfile(
            context,
            accessToken,
            { profile -> handleProfileResponse(helper, accessToken, profile) },
            arrayOf("id", "name", "picture")
        )
    }

    // -------------------------
    // Generate PKCE
    // -------------------------
    fun generatePkceCodes() {
        val random = SecureRandom()
        // 64 random bytes encode to 86 characters: 21 three-byte groups give 84, the last byte
        // adds 2, and no padding is appended.
        val bytes = ByteArray(64)
        random.nextBytes(bytes)
        codeVerifier = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        val digest = MessageDigest.getInstance("SHA-256").apply {
            // The hash covers the verifier's encoded characters, not the raw random bytes.
            update(codeVerifier.toByteArray())
        }
        // The 32-byte digest encodes to 43 characters: 10 groups give 40, and the remaining 2
        // bytes add 3.
        codeChallenge = Base64.encodeToString(digest.digest(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun login() {
        // With no activity, login does nothing and the listener is never told.
        val activity = activity ?: return
        ZaloSDK.Instance.authenticateZaloWithAuthenType(
            activity,
            LoginVia.APP_OR_WEB,
            codeChallenge,
            oauthListener
        )
    }

    // -------------------------
    // Helper get codeVerifier (nếu cần)
    // -------------------------
    fun getCodeVerifier(): String = codeVerifier
    fun getCodeChallenge(): String = codeChallenge

    /**
     * The handler is static, so it receives the helper explicitly to reach its listener.
     */
    companion object {
        // -------------------------
        // Handle Profile Response
        // -------------------------
        private fun handleProfileResponse(
            helper: ZaloHelper,
            accessToken : String?,
            profileData: JSONObject
        ) {
            // A failed profile call answers an error object with no id: the sign-in fails.
            if (profileData.optString("id").isEmpty()) {
                helper.listener?.onSignInFailed()
                return
            }

            val resultBean = LoginResultBean(LoginMode.Zalo.mode)
            resultBean.accessToken = accessToken
            resultBean.id = profileData.optString("id")
            resultBean.name = profileData.optString("name")
            // The picture URL is nested as picture.data.url; any missing level yields null rather
            // than an exception.
            resultBean.picture = profileData.optJSONObject("picture")?.optJSONObject("data")?.optString("url")
            resultBean.provider = LoginMode.Zalo.mode

            helper.listener?.onSignInSuccess(resultBean)
        }
    }
}
