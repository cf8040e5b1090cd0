/*
 * Base class for index screen tests. Before each test, it starts a mock API server for the site
 * config route that counts every call and replies through configAnswer, which a subclass can
 * replace. After each test, it shuts that server down. startIndex builds IndexActivity and waits
 * until the page fragment has a web view and the config has been requested at least once. The
 * extensions reach that web view and its client, and feed page requests to shouldInterceptRequest.
 */
package com.torbedex.app

import android.webkit.WebView
import com.torbedex.app.activity.view.IndexActivity
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Starts the index screen against the config backend; the page's web view, and its requests as
// the WebView hands them to the page client.
abstract class IndexPageTest {
    private var server: MockWebServer? = null
    protected val configCalls = AtomicInteger()
    /**
     * A var holding a lambda, so a test can change the reply after the server has started; the
     * route calls it afresh on each request.
     */
    protected var configAnswer = { configResponse() }
    protected lateinit var controller: ActivityController<IndexActivity>

    @Before
    fun startServer() {
        server = startApiServer(dispatch("/api/site/config" to { configCalls.incrementAndGet(); configAnswer() }))
    }

    @After
    fun stopServer() {
        // Nullable, so shutdown is skipped if startServer never assigned a server.
        server?.shutdown()
    }

    fun startIndex(): IndexActivity {
        controller = Robolectric.buildActivity(IndexActivity::class.java).setup()
        return controller.get().also { a -> waitFor { a.pwaFragment.agentWeb != null && configCalls.get() > 0 } }
    }

    val IndexActivity.pageView: WebView get() = pwaFragment.agentWeb!!.webCreator.webView
    val IndexActivity.client get() = shadowOf(pageView).webViewClient


    fun IndexActivity.intercept(url: String, headers: Map<String, String> = emptyMap()) =
        client.shouldInterceptRequest(pageView, pageRequest(url, headers))
}
