/*
 * Feeds load failures straight into the index page's WebViewClient and checks the dialogs the
 * activity shows. failed and httpError build the error objects the client receives, and
 * shownDialog looks up the current dialog by the activity's fragment tag. A failure on the start
 * URL removes the page fragment and shows a network or web error dialog. checkRetry presses that
 * dialog's confirm button and checks that the page comes back. Failures on other URLs leave the
 * page alone. LoadedWebView reports every page as fully loaded, and NoWebView makes
 * CookieManager.getInstance throw, as on a device with no WebView provider.
 */
package com.torbedex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.AndroidRuntimeException
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import com.torbedex.app.activity.MessageDialog
import com.torbedex.app.activity.NetErrorDialog
import com.torbedex.app.activity.WebErrorDialog
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.base.BasicDialogFragment
import com.torbedex.app.constants.Config
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// Load failures as the WebView reports them to the page client, and the dialogs' retry.
@RunWith(RobolectricTestRunner::class)
@RoboConfig(shadows = [PageErrorTest.LoadedWebView::class])
class PageErrorTest : IndexPageTest() {
    // A web view whose page has finished loading.
    @Implements(WebView::class)
    class LoadedWebView : ShadowWebView() {
        /**
         * Progress is always 100, and the class-level RoboConfig applies this to every test here,
         * so each error arrives after the page has loaded.
         */
        @Implementation
        protected fun getProgress() = 100
    }

    /**
     * The error carries the given code, and its description is that code behind a fixed prefix.
     */
    private fun IndexActivity.failed(url: String, code: Int) = client.onReceivedError(
        pageView, pageRequest(url), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "net error $code"
        })
    private fun IndexActivity.httpError(url: String, status: Int) = client.onReceivedHttpError(
        pageView, pageRequest(url), WebResourceResponse("text/html", "utf-8", status, "Error", emptyMap(), null))

    private fun IndexActivity.shownDialog(): BasicDialogFragment? {
        waitFor { true }
        // Null when nothing is showing under the tag from getFragmentTag.
        return supportFragmentManager.findFragmentByTag(getFragmentTag()) as BasicDialogFragment?
    }
    private fun BasicDialogFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun BasicDialogFragment.websiteButton() = requireView().findViewById<View>(R.id.btnWebsite)

    // The error removed the page; retry dismisses the dialog and adds it back, loading the start URL
    // in a new web view whose page gets the bridge when it finishes.
    private fun IndexActivity.checkRetry(dialog: BasicDialogFragment) {
        assertFalse(pwaFragment.isAdded)
        dialog.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        waitFor { pwaFragment.agentWeb != null }
        assertNull(shownDialog())
        assertTrue(pwaFragment.isAdded)
        assertEquals(startUrl, shadowOf(pageView).lastLoadedUrl)
        // onPageFinished is called by hand, and the bridge script has to be injected into the new
        // page at that point.
        client.onPageFinished(pageView, startUrl)
        assertTrue(shadowOf(pageView).lastEvaluatedJavascript.contains("window.WebViewJavascriptBridge={"))
    }

    @Test
    fun hostLookupFailureOnStartUrlShowsNetworkErrorAndRetryReloads() {
        val a = startIndex()
        a.failed(a.startUrl, -2)
        val dialog = a.shownDialog() as NetErrorDialog
        assertEquals("Network error", dialog.text(R.id.tvTitle))
        // The dialog shows code 999, not the -2 passed to the client.
        assertEquals("Error code: 999", dialog.text(R.id.tvExtend))
        a.checkRetry(dialog)
    }

    @Test
    fun httpErrorOnStartUrlShowsItsCodeAnd403OrCloudflareOfferTheSite() {
        val a = startIndex()
        a.httpError(a.startUrl, 502)
        var dialog = a.shownDialog() as WebErrorDialog
        assertEquals("Error code: 502", dialog.text(R.id.tvExtend))
        // For a 502, the website button stays hidden. The 403 below shows it along with a browser
        // hint.
        assertEquals(View.GONE, dialog.websiteButton().visibility)
        a.checkRetry(dialog)

        a.httpError(a.startUrl, 403)
        dialog = a.shownDialog() as WebErrorDialog
        assertTrue(dialog.text(R.id.tvMessage).contains("visit the website in your browser"))
        // The website button opens the start URL in a browser as ACTION_VIEW.
        dialog.websiteButton().performClick()
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(a.startUrl, browser.dataString)
        a.checkRetry(dialog)

        // Intercepting the Cloudflare error landing URL counts as an error by itself. The dialog
        // shows 1020 with the website button visible, and the page is removed.
        a.intercept("https://www.cloudflare.com/5xx-error-landing/")
        dialog = a.shownDialog() as WebErrorDialog
        assertEquals("Error code: 1020", dialog.text(R.id.tvExtend))
        assertEquals(View.VISIBLE, dialog.websiteButton().visibility)
        // There is no retry here, so the fragment stays removed at the end.
        assertFalse(a.pwaFragment.isAdded)
    }

    @Test
    fun errorsOfOtherRequestsLeaveThePageAndAFailedGameEndsIt() {
        val a = startIndex()
        // Waits for the config before building the URLs below from Config.baseUrl.
        waitFor { a.viewModel.configLiveData.value != null }
        a.failed("${Config.baseUrl}/img/banner.png", -2)
        // A start URL failure with code -6 shows no dialog, unlike the -2 in the first test.
        a.failed(a.startUrl, -6)
        a.httpError("${Config.baseUrl}/api/news", 404)
        assertNull(a.shownDialog())
        assertTrue(a.pwaFragment.isAdded)

        val play = "${Config.baseUrl}/game/play?provider_id=PG&game_id=7"
        // The play URL is intercepted first, so its 500 counts as a failed game. The activity
        // returns to portrait and shows no dialog.
        a.intercept(play)
        a.httpError(play, 500)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertNull(a.shownDialog())
    }

    // The platform without a WebView provider: CookieManager.getInstance throws.
    @Implements(CookieManager::class)
    class NoWebView {
        companion object {
            /**
             * JvmStatic makes this a real static method, matching the static
             * CookieManager.getInstance it shadows.
             */
            @JvmStatic
            @Implementation
            fun getInstance(): CookieManager = throw AndroidRuntimeException("No WebView installed")
        }
    }

    @Test
    @RoboConfig(shadows = [NoWebView::class])
    fun noWebViewShowsMessageDialog() {
        // Built directly rather than through startIndex, since no web view ever appears to wait
        // for.
        val a = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        val dialog = a.shownDialog() as MessageDialog
        assertEquals("Failed to load WebView provider: No WebView installed", dialog.text(R.id.tvMessage))
        // The dialog carries the exception's text, no web view is created, and the fragment is not
        // added.
        assertNull(a.pwaFragment.agentWeb)
        assertFalse(a.pwaFragment.isAdded)
    }
}
