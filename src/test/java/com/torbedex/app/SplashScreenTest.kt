package com.torbedex.app

import android.content.pm.ActivityInfo
import android.widget.TextView
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.activity.view.SplashScreen
import com.torbedex.app.constants.Config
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
    private var server: MockWebServer? = null

    @After
    fun tearDown() {
        server?.shutdown()
    }

    @Test
    fun launchShowsVersionAppliesConfigAndOpensIndex() {
        server = startApiServer(dispatch("/api/site/config" to { configResponse() }))
        val activity = Robolectric.buildActivity(SplashScreen::class.java).setup().get()

        assertEquals("V 1.0.0", activity.findViewById<TextView>(R.id.tvVersion).text.toString())
        waitFor { Config.oaId.isNotEmpty() }
        assertEquals("torbedex-app", server!!.takeRequest().getHeader("App-Secret"))
        assertEquals("https://play.torbedex.example", Config.baseUrl)
        assertEquals("https://pool.torbedex.example", Config.pwaUrl)
        assertEquals("@torbedex", Config.oaId)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(IndexActivity::class.java.name, next.component!!.className)
    }
}
