/*
 * Robolectric tests of the index screen that IndexPageTest's startIndex() opens. Each test drives
 * the screen through its lifecycle, its web-view client callbacks or intercept() of page URLs,
 * then asserts what can be seen afterwards: orientation, analytics events, performance traces,
 * cookies, saved preferences or the URL last loaded. The tests read static singletons such as
 * PwaFragment.currentGameOption, ZaloSDK.Instance, SharedHelper and the FirebaseAnalytics event
 * list, so the order of steps within a test matters. DebuggingSwitchShadow keeps the debugging
 * flag in a static field so that one test can read back what the page set.
 */
package com.torbedex.app

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.FirebasePerformance
import com.torbedex.app.activity.view.PwaFragment
import com.torbedex.app.constants.Config
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.utils.DataReportUtils
import com.torbedex.app.utils.PerformanceType
import com.torbedex.app.utils.PermissionUtil
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// Keeps what the page sets on the web-contents debugging switch, which Robolectric drops.
@Implements(WebView::class)
class DebuggingSwitchShadow : ShadowWebView() {
    companion object {
        /**
         * Null means no call was seen, which the test can tell apart from a call that passed
         * false.
         */
        var enabled: Boolean? = null

        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun keepWebContentsDebugging(enabled: Boolean) {
            // The parameter hides the property, so `this` is needed to write to the companion's
            // field.
            this.enabled = enabled
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PageTest : IndexPageTest() {
    @Test
    fun configIsFetchedAgainOnResume() {
        // configCalls counts config requests. Reading it after start gives the baseline that the
        // pause-resume cycle must raise by exactly one.
        startIndex()
        val before = configCalls.get()
        controller.pause().resume()
        // The fetch is answered on a background thread, so the main looper is idled until the
        // count moves.
        waitFor { configCalls.get() == before + 1 }
    }

    @Test
    fun gamePlayLocksSensorAndLobbyOrGameLogoutRestoreOrientation() {
        val a = startIndex()
        // URLs are intercepted only after the view model holds a config.
        waitFor { a.viewModel.configLiveData.value != null }
        val play = "${Config.baseUrl}/game/play?provider_id=PG&game_id=7"
        a.intercept(play)
        // A game-play URL turns the screen to follow the sensor and keeps game_id "7" from the
        // query as the current game.
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, a.requestedOrientation)
        assertEquals("7", PwaFragment.currentGameOption?.gameId)
        // Loading the lobby logo image is enough to bring portrait back.
        a.intercept("${Config.baseUrl}/img/login_img_logo_normal.png")
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)

        // This is the second path: reopen the game, then leave through the game logout URL. That
        // URL also clears the current game option.
        a.intercept(play)
        a.intercept("${Config.baseUrl}/game/logout?game_id=7")
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertNull(PwaFragment.currentGameOption)
    }

    @Test
    @RoboConfig(shadows = [DebuggingSwitchShadow::class])
    fun pageIsClosedToDebuggingAndItsAlertsLetTheScriptGoOn() {
        val a = startIndex()
        // The expected value is false, not null, so the page must have switched debugging off
        // explicitly.
        assertEquals(false, DebuggingSwitchShadow.enabled)
        var confirmed: Boolean? = null
        // The receiver records whether the alert was confirmed (true) or cancelled (false).
        val alert = JsResult(JsResult.ResultReceiver { confirmed = it.result })
        // True from onJsAlert means the client handled the alert itself. The later check shows it
        // confirmed the result, which lets the page script continue.
        assertTrue(shadowOf(a.pageView).webChromeClient!!.onJsAlert(a.pageView, a.startUrl, "hi", alert))
        assertEquals(true, confirmed)
    }

    @Test
    fun errorImageLoadsTheStartUrlAgain() {
        val a = startIndex()
        // A different page is loaded first, so the check proves the error image goes back to the
        // start URL, not to the last URL.
        a.pwaFragment.loadUrl("${Config.baseUrl}/promotions")
        a.pwaFragment.getBinding().errorImage.performClick()
        assertEquals(a.startUrl, shadowOf(a.pageView).lastLoadedUrl)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val a = startIndex()
        // Real sleeps are used, so this test takes about 3.6 s. The first press is 2100 ms old at
        // the second press, so the second press only starts a new window. The third press comes
        // 1500 ms after the second and closes the screen.
        a.onBackPressed()
        Thread.sleep(2100)
        a.onBackPressed()
        assertFalse(a.isFinishing)
        Thread.sleep(1500)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun logoutClearsSessionZaloAndAccountAndAuthorizationIsSaved() {
        val a = startIndex()
        // A session cookie, a Zalo token obtained through the test answer and a saved account are
        // all set up, so that one logout URL can be seen clearing all three.
        CookieManager.getInstance().setCookie(Config.baseUrl, "cuora_PJL=s3ss")
        ZaloSDK.Instance.setTestAnswer("c1", "zalo-token", null, null)
        ZaloSDK.Instance.getAccessTokenByOAuthCode(a, "c1", "v1") {}
        SharedHelper.saveAccountJson("""{"accessToken":"t1","provider":"phone"}""")

        a.intercept("${Config.baseUrl}/PJL/logout")
        assertFalse(CookieManager.getInstance().getCookie(Config.baseUrl).orEmpty().contains("s3ss"))
        assertNull(ZaloSDK.Instance.accessToken)
        assertNull(SharedHelper.account)

        // Any intercepted request that carries an Authorization header has that value saved under
        // "userToken".
        a.intercept("${Config.baseUrl}/member/profile", mapOf("Authorization" to "Bearer u7"))
        assertEquals("Bearer u7", SharedHelper.getString("userToken", null))
        // ZaloSDK.Instance outlives the test, so its canned answer is cleared for later tests.
        ZaloSDK.Instance.setTestAnswer(null, null, null, null)
    }

    @Test
    fun sslErrorIsReportedAndFinishedPageStopsOpenAppTrace() {
        val a = startIndex()
        // The client must report the SSL error as "ssl_certificate_error" with the failing URL and
        // cancel the handler.
        val handler = SslErrorHandler()
        val cert = SslCertificate("play.site.example", "Bad CA", "20240101", "20990101")
        a.client.onReceivedSslError(a.pageView, handler, SslError(SslError.SSL_UNTRUSTED, cert, "https://x.example/"))
        val (name, params) = FirebaseAnalytics.getInstance(a).events.last()
        assertEquals("ssl_certificate_error", name)
        assertEquals("https://x.example/", params!!.getString("URL"))
        assertTrue(shadowOf(handler).wasCancelCalled())

        // The open_app trace is started by hand, so that the test can watch onPageFinished stop
        // it.
        DataReportUtils.traceStart(PerformanceType.open_app)
        val trace = FirebasePerformance.getInstance().traces.last()
        a.client.onPageFinished(a.pageView, a.startUrl) // progress below 100: still loading
        assertFalse(trace.stopped)
        // This anonymous WebView reports progress 100, which counts as a finished load: the trace
        // is stopped with STATUS "NORMAL".
        a.client.onPageFinished(object : WebView(a) { override fun getProgress() = 100 }, a.startUrl)
        assertEquals("NORMAL", trace.attributes["STATUS"])
        assertTrue(trace.stopped)
    }

    @Test
    fun failedApiStateReportsLoadError() {
        // The config endpoint answers 500 with an error body. Its code and message must reach a
        // "load_error" event.
        configAnswer = { MockResponse().setResponseCode(500).setBody("""{"error":{"code":"E1","message":"down"}}""") }
        val events = FirebaseAnalytics.getInstance(startIndex()).events
        // The error arrives on a background thread, so the test waits for the event. `last` picks
        // the newest load_error if several were logged.
        waitFor { events.any { it.first == "load_error" && it.second?.getString("code") == "E1" } }
        assertEquals("down", events.last { it.first == "load_error" }.second!!.getString("message"))
    }

    // Under sdk 35 scoped storage applies: the index screen asks for no storage permission.
    @Test
    fun storageIsNotAskedForWhereScopedStorageApplies() {
        val a = startIndex()
        // No permission request was made, and hasPermission still reports true.
        assertNull(shadowOf(a).lastRequestedPermission)
        assertTrue(PermissionUtil.hasPermission(a))
    }
}
