/*
 * Tests native Zalo and Facebook sign-in started from IndexActivity. The page navigates to
 * /login?provider=..., and the web-view client takes the navigation over. A successful sign-in
 * posts to /api/account/login, stores the account and loads baseUrl/?x= followed by the returned
 * token. A failed one logs "onSignInFail" under the ZaloHelper tag and changes nothing. Zalo's
 * answers come from ZaloSDK.Instance.setTestAnswer. Facebook's come from results handed back to
 * the activity and from a reflective call into FacebookHelper's profile handling. setUp and
 * tearDown reset the static account, the Zalo answer and the Facebook token around every test.
 */
package com.torbedex.app.signIn

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.GraphResponse
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.jaltavia.library.model.AccountBean
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.configResponse
import com.torbedex.app.constants.Config
import com.torbedex.app.dispatch
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.pageRequest
import com.torbedex.app.startApiServer
import com.torbedex.app.waitFor
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NativeSignInTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: IndexActivity
    /**
     * Read again on each use, because agentWeb exists only after start() has waited for it.
     */
    private val webView get() = activity.pwaFragment.agentWeb!!.webCreator.webView as WebView
    /**
     * The login body must carry the nested picture.data.url as "picture".
     */
    private val zaloProfile = JSONObject("""{"id":"z-77","name":"Lan","picture":{"data":{"url":"https://img/z.png"}}}""")

    @Before
    fun setUp() {
        // Config and login are the only routes. The login route's token "tok-7" is what
        // waitForTokenUrl looks for.
        server = startApiServer(dispatch(
            "/api/site/config" to { configResponse() },
            "/api/account/login" to { MockResponse().setBody("""{"token":"tok-7"}""") }))
        // These channel values must appear in every login body and in the saved account.
        SharedHelper.saveChannel("tiktok", "ads7")
        SharedHelper.saveAccountJson(null)
        // As SplashScreen does with the config's Facebook app id.
        FacebookSdk.setApplicationId("987654321")
        @Suppress("DEPRECATION") FacebookSdk.sdkInitialize(ApplicationProvider.getApplicationContext())
        AccessToken.setCurrentAccessToken(null)
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Static state outlives the test: leave no account, answer or session for the next ones.
        SharedHelper.saveAccountJson(null)
        ZaloSDK.Instance.setTestAnswer(null, null, null, null)
        AccessToken.setCurrentAccessToken(null)
    }

    private fun start() {
        activity = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        waitFor { activity.pwaFragment.agentWeb != null }
    }

    // The page navigates to a URL: the web view asks its client whether to load it.
    private fun openPage(url: String) = assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, pageRequest(url)))

    private fun waitForTokenUrl() = waitFor { shadowOf(webView).lastLoadedUrl == "${Config.baseUrl}/?x=tok-7" }

    /**
     * Skips earlier requests such as the config call until the login call arrives. Each request it
     * reads is consumed. If no request comes within 1 s, the `!!` throws.
     */
    private fun loginBody(): JSONObject {
        while (true) {
            val request = server.takeRequest(1, TimeUnit.SECONDS)!!
            if (request.path == "/api/account/login") return JSONObject(request.body.readUtf8())
        }
    }

    // The Facebook login screen answers IndexActivity with the SDK's result for the request it was started with.
    private fun answerFacebookLogin(resultCode: Int, result: ((LoginClient.Request) -> LoginClient.Result)?) {
        // Consumes the started-for-result intent and reads back the LoginClient.Request it
        // carried. The result is built for that same request. A null builder returns no data
        // intent, as a cancelled login does.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
        val request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!
            .getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        shadowOf(activity).receiveResult(started.intent, resultCode,
            result?.let { Intent().putExtra(LoginFragment.RESULT_KEY, it(request)) })
    }

    // The Graph server can't be reached here: its /me answer is handed to FacebookHelper's own handling.
    private fun answerFacebookProfile(profile: JSONObject?) {
        // Reflection on the private facebookHelperLazy field and on handleProfileResponse ties
        // this helper to those exact names and parameter types.
        val helper = (IndexActivity::class.java.getDeclaredField("facebookHelperLazy").apply { isAccessible = true }
            .get(activity) as Lazy<*>).value as FacebookHelper
        FacebookHelper.Companion::class.java.getDeclaredMethod("handleProfileResponse", FacebookHelper::class.java,
            AccessToken::class.java, JSONObject::class.java, GraphResponse::class.java).apply { isAccessible = true }
            .invoke(FacebookHelper.Companion, helper, AccessToken.getCurrentAccessToken(), profile, null)
    }

    /**
     * Clears the log after each check, so every call sees only failures logged since the previous
     * one.
     */
    private fun failReported() = ShadowLog.getLogsForTag("ZaloHelper").any { it.msg == "onSignInFail" }.also { ShadowLog.reset() }

    @Test
    fun zaloPageLoginSendsChannelAndLoadsTokenUrl() {
        ZaloSDK.Instance.setTestAnswer("code-1", "zalo-at", "zalo-rt", zaloProfile)
        start()
        openPage("${Config.baseUrl}/login?provider=zalo")
        waitForTokenUrl()

        // The code challenge must be the unpadded base64url SHA-256 of the verifier (the S256
        // method), and the canned code must have been exchanged.
        val verifier = ZaloSDK.Instance.codeVerifier!!
        val sha = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(sha), ZaloSDK.Instance.codeChallenge)
        assertEquals("code-1", ZaloSDK.Instance.exchangedCode)
        val body = loginBody()
        assertEquals(listOf("zalo", "zalo-at", "z-77", "Lan", "https://img/z.png", "tiktok", "ads7"),
            listOf("provider", "accessToken", "id", "name", "picture", "channel", "subchannel").map { body.getString(it) })
        val saved = SharedHelper.account!!
        assertEquals(listOf("zalo", "z-77", "zalo-at", "tiktok"), listOf(saved.loginMode, saved.id, saved.accessToken, saved.channel))
    }

    @Test
    fun facebookPageLoginSendsProfileAndLoadsTokenUrl() {
        start()
        openPage("${Config.baseUrl}/login?provider=facebook")
        // The token's app id matches the one set in setUp.
        val token = AccessToken("fb-at", "987654321", "fb-9", listOf("public_profile", "email"), null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        answerFacebookLogin(Activity.RESULT_OK) { LoginClient.Result.createTokenResult(it, token) }
        assertEquals("fb-at", AccessToken.getCurrentAccessToken()!!.token)

        answerFacebookProfile(null) // a profile request that gave nothing fails
        assertTrue(failReported())
        // A Facebook profile also adds its email to the login body, unlike the Zalo one.
        answerFacebookProfile(JSONObject("""{"id":"fb-9","name":"Minh","email":"m@x.vn","picture":{"data":{"url":"https://img/f.png"}}}"""))
        waitForTokenUrl()

        val body = loginBody()
        assertEquals(listOf("facebook", "fb-at", "fb-9", "Minh", "m@x.vn", "https://img/f.png", "tiktok", "ads7"),
            listOf("provider", "accessToken", "id", "name", "email", "picture", "channel", "subchannel").map { body.getString(it) })
        assertEquals("facebook", SharedHelper.account!!.loginMode)
    }

    @Test
    fun savedZaloAccountSignsInAgainAtStart() {
        // With a saved Zalo account, sign-in runs again at start without any page navigation, and
        // the new token replaces the stored one.
        SharedHelper.saveAccount(AccountBean(provider = "zalo", id = "z-77"))
        ZaloSDK.Instance.setTestAnswer("code-2", "zalo-at2", null, zaloProfile)
        start()
        waitForTokenUrl()
        assertEquals("zalo-at2", loginBody().getString("accessToken"))
        assertEquals("zalo-at2", SharedHelper.account!!.accessToken)
    }

    @Test
    fun failedSignInsReportFailureAndChangeNothing() {
        val saved = """{"accessToken":"old","id":"z-1","provider":"zalo"}"""
        SharedHelper.saveAccountJson(saved)
        // With every answer null, the sign-in at start is refused.
        ZaloSDK.Instance.setTestAnswer(null, null, null, null)
        start()
        waitFor { failReported() } // Zalo refuses the sign-in at start

        ZaloSDK.Instance.setTestAnswer("code-3", null, null, null)
        openPage("${Config.baseUrl}/login?provider=zalo")
        waitFor { failReported() } // the code gives no token
        ZaloSDK.Instance.setTestAnswer("code-4", "zalo-at", null, null)
        openPage("${Config.baseUrl}/login?provider=zalo")
        waitFor { failReported() } // the profile call answers an error

        openPage("${Config.baseUrl}/login?provider=facebook")
        answerFacebookLogin(Activity.RESULT_CANCELED, null)
        assertTrue(failReported())
        openPage("${Config.baseUrl}/login?provider=facebook")
        answerFacebookLogin(Activity.RESULT_OK) { LoginClient.Result.createErrorResult(it, "denied", null) }
        assertTrue(failReported())

        // The stored account JSON is compared as raw text, so it must not even be rewritten.
        assertEquals(saved, SharedHelper.getString("PREF_KEY_ACCOUNT", null))
        assertNull(AccessToken.getCurrentAccessToken())
        assertEquals(activity.startUrl, shadowOf(webView).lastLoadedUrl)
        // Drains the remaining requests, stopping when none arrives within 100 ms, and checks that
        // none of them was a login call.
        val paths = generateSequence { server.takeRequest(100, TimeUnit.MILLISECONDS) }.map { it.path }.toList()
        assertFalse(paths.toString(), "/api/account/login" in paths)
    }
}
