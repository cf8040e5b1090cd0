/*
 * Drives Facebook sign-in for a SignInResponse listener. logIn opens the login screen, and the
 * host activity must pass its results to onActivityResult so the registered callback fires. A
 * successful login, or a token the SDK already holds, leads to a Graph "me" request. Its JSON is
 * mapped into a LoginResultBean and handed to onSignInSuccess. Cancel, error, a missing token or a
 * failed mapping all end in onSignInFailed.
 */
package com.torbedex.app.signIn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.jaltavia.library.model.LoginResultBean
import com.jaltavia.library.model.UserInfoData
import com.torbedex.app.constants.LoginMode
import org.json.JSONObject
import timber.log.Timber

/**
 * Both arguments are optional; with a null listener every success or failure is silently dropped.
 */
class FacebookHelper(val listener: SignInResponse? = null, private val context: Activity? = null) {

    val tag = FacebookHelper::class.java.simpleName

    private var callbackManager: CallbackManager? = null
    private var loginManager: LoginManager? = null

    /**
     * Comma-separated Graph fields sent as the "fields" parameter; only name, email and picture
     * are read back, and the id comes from the token instead.
     */
    private val requestedFields = "id,name,email,gender,birthday,picture,cover"

    private val callback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(data: LoginResult) {
            Timber.tag(tag).d("Facebook Login Success ！！ accessToken -> ${data.accessToken}")
            fetchUserProfile(data.accessToken)
        }

        override fun onCancel() {
            listener?.onSignInFailed()
        }

        override fun onError(error: FacebookException) {
            listener?.onSignInFailed()
        }
    }

    /**
     * Registration must happen before any login, because the LoginManager singleton delivers
     * results only through a callback registered on the CallbackManager that receives
     * onActivityResult.
     */
    init {
        loginManager = LoginManager.getInstance()
        callbackManager = CallbackManager.Factory.create()
        loginManager?.registerCallback(callbackManager, callback)
    }

    // -------------------------
    // Fetch User Profile
    // -------------------------
    private fun fetchUserProfile(newAccessToken: AccessToken) {
        // The response is handled by a static companion function, so the helper is captured here
        // and passed in explicitly.
        val helper = this

        val request: GraphRequest =
            GraphRequest.newMeRequest(newAccessToken) { obj, response ->
                handleProfileResponse(helper, newAccessToken, obj, response)
            }

        val parameters = Bundle().apply {
            putString("fields", requestedFields)
        }
        request.parameters = parameters
        // Returns at once; handleProfileResponse runs later, when the Graph response arrives.
        request.executeAsync()
    }

    // -------------------------
    // Auto-login check
    // -------------------------
    fun checkExistingToken() {
        // A token cached by the SDK from an earlier login lets sign-in skip the login screen
        // entirely.
        val existingToken: AccessToken? = AccessToken.getCurrentAccessToken()
        if (existingToken != null) {
            Timber.tag(tag).d("getCurrentAccessToken:true")
            fetchUserProfile(existingToken)
        } else {
            listener?.onSignInFailed()
        }
    }

    // -------------------------
    // Login
    // -------------------------
    fun logIn(activity: Activity?) {
        // A null activity returns before anything starts, and the listener is not called.
        loginManager?.logInWithReadPermissions(
            activity ?: return,
            listOf("public_profile", "email")
        )
    }

    val isLoggedIn: Boolean get() {
        return AccessToken.getCurrentAccessToken() != null
    }

    // -------------------------
    // Activity result
    // -------------------------
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forwarding from the host activity, the login callback above never runs.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    // -------------------------
    // Handle Profile Response
    // -------------------------
    companion object {
        private fun handleProfileResponse(
            helper: FacebookHelper,
            newAccessToken: AccessToken,
            profile: JSONObject?,
            response: GraphResponse?
        ) {
            Timber.tag(helper.tag).d("getUserProfile：${response}")

            try {
                // A null profile becomes the string "null", Gson returns null for it, and reading
                // name then throws, so the catch below reports failure.
                val userInfoData = Gson().fromJson(profile.toString(), UserInfoData::class.java)

                val resultBean = LoginResultBean(LoginMode.Facebook.mode)
                resultBean.accessToken = newAccessToken.token
                // The id is taken from the access token, not from the profile JSON.
                resultBean.id = newAccessToken.userId
                resultBean.name = userInfoData.name
                // The picture is nested as picture.data.url; a missing level gives null instead of
                // failing.
                resultBean.picture = userInfoData.picture?.data?.url
                resultBean.email = userInfoData.email

                helper.listener?.onSignInSuccess(resultBean)

            } catch (e: Exception) {
                // Any parsing or mapping exception reaches the listener as a failure rather than
                // escaping the SDK callback.
                e.printStackTrace()
                helper.listener?.onSignInFailed()
            }
        }
    }
}
