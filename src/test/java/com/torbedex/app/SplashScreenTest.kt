/*
 * Robolectric tests of the launcher screen against a MockWebServer that answers only the config
 * path. In the normal case the splash shows its version, fetches the config, fills Config from it
 * and, after about a second of looper time, starts IndexActivity. When the config names a newer
 * Android version, the splash shows an update dialog and starts nothing. A third test calls the
 * Branch init listener directly and follows the channel into IndexActivity's start URL. The server
 * is kept in a field so that tearDown shuts down whichever server a test started.
 */
package com.torbedex.app

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.branch.referral.Branch
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowAlertDialog
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.activity.view.SplashScreen
import com.torbedex.app.constants.Config
import com.torbedex.app.utils.UpdateUtils
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    /**
     * Nullable, so tearDown does nothing if no server was started.
     */
    private var server: MockWebServer? = null

    @After
    fun tearDown() {
        server?.shutdown()
    }

    @Test
    fun launchShowsVersionAppliesConfigAndOpensIndex() {
        // configResponse wraps stubs/config.json, Base64-encoded, in a resultValue field.
        server = startApiServer(dispatch("/api/site/config" to { configResponse() }))
        val activity = Robolectric.buildActivity(SplashScreen::class.java).setup().get()

        assertEquals("V 1.0.0", activity.findViewById<TextView>(R.id.tvVersion).text.toString())
        // A non-empty oaId is taken as the sign that the config has been applied. The header and
        // the Config URLs are checked only after that.
        waitFor { Config.oaId.isNotEmpty() }
        // takeRequest returns the first recorded request, which here is the config call.
        assertEquals("torbedex-app", server!!.takeRequest().getHeader("App-Secret"))
        assertEquals("https://play.torbedex.example", Config.baseUrl)
        assertEquals("https://pool.torbedex.example", Config.pwaUrl)
        assertEquals("@torbedex", Config.oaId)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // IndexActivity is expected only after 1000 ms of looper time have passed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(IndexActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun newerVersionShowsUpdateDialogInsteadOfIndex() {
        // A trailing zero part is the same version, not a newer one.
        assertEquals(0, with(UpdateUtils) { "1.0.0.0".compareVersion("1.0.0") })
        server = startApiServer(dispatch("/api/site/config" to {
            // The replace needs the exact text `"android": "1.0.0"` in stubs/config.json. With
            // other spacing nothing changes, and the wait for the dialog times out.
            configResponse(configJson { it.replace("\"android\": \"1.0.0\"", "\"android\": \"9.9.9\"") })
        }))
        val activity = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }

        val texts = mutableListOf<String>()
        // Walks the dialog's view tree depth first and gathers the text of every TextView, because
        // the version can sit in any of them.
        fun collect(view: View) {
            if (view is TextView) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        assertTrue(texts.toString(), texts.any { it.contains("9.9.9") })
        // The test idles longer than the 1000 ms the normal launch needs, and still no screen is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun branchLinkChannelIsSavedAndCarriedByStartUrl() {
        server = startApiServer(dispatch("/api/site/config" to { configResponse() }))
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // The private field is read by name, so renaming branchInitListener breaks this test.
        val field = SplashScreen::class.java.getDeclaredField("branchInitListener").apply { isAccessible = true }
        val listener = field.get(splash) as Branch.BranchReferralInitListener
        // Both "~channel" and "channel" are present. The expected channel=line shows that
        // "~channel" wins, and subchannel is taken as given.
        listener.onInitFinished(JSONObject("""{"~channel":"line","channel":"other","subchannel":"promo"}"""), null)

        // The activity is only constructed, not created, yet startUrl already carries the saved
        // channel.
        val index = Robolectric.buildActivity(IndexActivity::class.java).get()
        assertTrue(index.startUrl, index.startUrl.endsWith("/?channel=line&subchannel=promo"))
    }
}
