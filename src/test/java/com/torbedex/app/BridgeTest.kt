/*
 * Drives the JavaScript bridge of the index page's BridgeWebView in both directions. Most tests
 * dispatch a handler name with a JSON payload, as the page would, and then check the effect:
 * stored auth, deleted cache folders, started activities, logged analytics events or a sent
 * broadcast. pageCalls goes the other way. It enters through the JsEntry registered as the web
 * view's JavaScript interface and returns the last evaluated script, which is the one that answers
 * the page. The activity comes from IndexPageTest's startIndex and is started on first use.
 */
package com.torbedex.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.google.firebase.analytics.FirebaseAnalytics
import com.jaltavia.library.common.utils.FileUtil
import com.torbedex.app.constants.Config
import com.torbedex.app.helper.SharedHelper
import com.jaltavia.library.data.FileDatabase
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The page's bridge calls reach the handlers that PwaFragment registers on its BridgeWebView.
@RunWith(RobolectricTestRunner::class)
class BridgeTest : IndexPageTest() {
    /**
     * Lazy, so the clearCache test can empty the file table before the activity starts.
     */
    private val activity by lazy { startIndex() }
    private val bridge get() = activity.pageView as BridgeWebView

    // The page's callHandler through the JavaScript interface; gives the script that answers it.
    private fun pageCalls(name: String, data: String?): String {
        val entry = shadowOf(bridge).getJavascriptInterface(BridgeWebView.INTERFACE) as BridgeWebView.JsEntry
        // cb_1 is the callback id that the answering script has to echo back, as the asserted
        // strings show.
        entry.call(name, data, "cb_1")
        waitFor { true }
        return shadowOf(bridge).lastEvaluatedJavascript
    }

    @Test
    fun authIsSavedAnsweredAndReset() {
        val account = """{"accessToken":"t1","name":"Ann","provider":"phone"}"""
        bridge.dispatch("saveAuth", account) {}
        // getAuth answers with the saved account JSON, quoted as a JavaScript string literal.
        // After resetAuth, the answer is an empty string.
        assertEquals("window.WebViewJavascriptBridge._answer(\"cb_1\", ${JSONObject.quote(account)})", pageCalls("getAuth", null))

        bridge.dispatch("resetAuth", null) {}
        assertEquals("window.WebViewJavascriptBridge._answer(\"cb_1\", \"\")", pageCalls("getAuth", null))
    }

    @Test
    fun clearCacheDeletesResourceFoldersButTheCurrentVersion() {
        // With no cache entry recorded, the start removes the folders itself: let it finish first.
        thread { FileDatabase.getInstance(RuntimeEnvironment.getApplication()).fileDao.deleteData() }.join()
        val root = File(FileUtil.getAppDir("PJL"))
        val startLeftover = File(root, "0.9").apply { mkdirs() }
        // Waiting until the start's own cleanup has removed 0.9 keeps that cleanup from racing
        // with the clearCache check that follows.
        waitFor { activity.pwaFragment.isAdded && !startLeftover.exists() }
        // With 2.0 saved as the current version, clearCache has to delete 1.0 and keep 2.0.
        SharedHelper.savePwaVersion("2.0")
        // old is the 1.0 folder itself, made through its img child so that the folder being
        // deleted is not empty.
        val old = File(root, "1.0/img").apply { mkdirs() }.parentFile!!
        val current = File(root, "2.0").apply { mkdirs() }

        bridge.dispatch("clearCache", "") {}
        waitFor { !old.exists() }
        assertTrue(current.exists())
    }

    @Test
    fun openUrlOpensLineOfficialAccountOrShareLinkInBrowser() {
        Config.oaId = "@torbedex"
        bridge.dispatch("openUrl", """{"url":"line","uidSite":"u42"}""") {}
        // Config.oaId and the payload's uidSite are joined into one line scheme URI:
        // oaMessage/<oaId>/?<uidSite>.
        assertEquals("line://oaMessage/@torbedex/?u42", shadowOf(activity).nextStartedActivity.dataString)

        // A share payload opens its shareLink in an ACTION_VIEW intent.
        bridge.dispatch("openUrl", """{"url":"share","shareLink":"https://play.site.example/r/u42"}""") {}
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://play.site.example/r/u42", browser.dataString)
    }

    @Test
    fun pushEventsReportsAnalyticsEvent() {
        val events = FirebaseAnalytics.getInstance(activity).events
        bridge.dispatch("pushEvents", """{"event":"deposit_click","amount":"100"}""") {}
        val (name, params) = events.last()
        assertEquals("deposit_click", name)
        assertEquals("100", params!!.getString("amount"))

        // A payload without an event name must log nothing, so the event count stays the same.
        val count = events.size
        bridge.dispatch("pushEvents", """{"amount":"100"}""") {}
        assertEquals(count, events.size)
    }

    @Test
    fun badgeNumberSetsLauncherBadge() {
        // A launcher that takes the common badge broadcast.
        val launcher = ComponentName(activity.packageName, "BadgeReceiver")
        shadowOf(activity.packageManager).apply {
            addReceiverIfNotPresent(launcher)
            addIntentFilterForReceiver(launcher, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))
        }
        // The dispatched badgeNumber of 5 has to arrive as the badge_count extra of the last
        // broadcast sent.
        bridge.dispatch("badgeNumber", """{"badgeNumber":5}""") {}
        val badge = shadowOf(activity.application).broadcastIntents.last()
        assertEquals(5, badge.getIntExtra("badge_count", -1))
    }
}
