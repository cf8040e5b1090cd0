/*
 * Checks that IndexActivity, started with a saved channel and subchannel against a mock config
 * server, builds a start URL carrying both as query parameters. It also checks that the page
 * fragment's web view loads exactly that URL.
 */
package com.torbedex.app

import android.webkit.WebView
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.helper.SharedHelper
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndexStartTest {
    private var server: MockWebServer? = null

    @After
    fun tearDown() {
        server?.shutdown()
    }

    @Test
    fun indexAddsPageFragmentThatLoadsStartUrlWithChannel() {
        server = startApiServer(dispatch("/api/site/config" to { configResponse() }))
        // The saved pair has to appear in the start URL as the channel and subchannel parameters.
        SharedHelper.saveChannel("tiktok", "ads7")
        val activity = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        waitFor { activity.pwaFragment.agentWeb != null }

        val webView = activity.pwaFragment.agentWeb!!.webCreator.webView as WebView
        assertEquals("https://play.site.example/?channel=tiktok&subchannel=ads7", activity.startUrl)
        // The shadow's lastLoadedUrl shows what the fragment actually asked the web view to load.
        assertEquals(activity.startUrl, shadowOf(webView).lastLoadedUrl)
    }
}
