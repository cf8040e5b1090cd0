// Stand-in for AgentWeb (not served by the registry): over the platform WebView.
package com.just.agentweb

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.Fragment

class AgentWeb private constructor(webView: WebView) {
    val webCreator = WebCreator(webView)
    val urlLoader = UrlLoader(webView)
    val webLifeCycle = WebLifeCycle(webView)
    val agentWebSettings = AgentWebSettings(webView)

    /** Goes one page back; false when there is no page to go back to. */
    fun back(): Boolean = webCreator.webView.canGoBack().also { if (it) webCreator.webView.goBack() }

    class WebCreator(val webView: WebView)

    class AgentWebSettings(private val webView: WebView) {
        val webSettings: WebSettings get() = webView.settings
    }

    class UrlLoader(private val webView: WebView) {
        fun loadUrl(url: String?) {
            url?.let { webView.loadUrl(it) }
        }
        fun reload() = webView.reload()
        fun stopLoading() = webView.stopLoading()
        fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) =
            webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    class WebLifeCycle(private val webView: WebView) {
        fun onPause() = webView.onPause()
        fun onResume() = webView.onResume()
        fun onDestroy() {
            webView.stopLoading()
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
    }

    /** Only the check of interfaces added through AgentWeb exists upstream; this stand-in adds none. */
    enum class SecurityType { STRICT_CHECK }

    class Builder internal constructor(private val fragment: Fragment) {
        private var parent: ViewGroup? = null
        private var layoutParams: ViewGroup.LayoutParams? = null
        private var webView: WebView? = null
        private var webViewClient: android.webkit.WebViewClient? = null
        private var webChromeClient: android.webkit.WebChromeClient? = null

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        /** The stand-in draws no progress indicator, so there is none to close. */
        fun closeIndicator() = this
        fun setWebChromeClient(client: android.webkit.WebChromeClient?) = apply { webChromeClient = client }
        fun setWebViewClient(client: android.webkit.WebViewClient?) = apply { webViewClient = client }
        fun setSecurityType(type: SecurityType) = this

        /** DISALLOW: links are never handed to other apps, which is what the plain WebView does. */
        fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this
        fun setWebView(webView: WebView?) = apply { this.webView = webView }

        fun createAgentWeb(): PreAgentWeb {
            val view = webView ?: WebView(fragment.requireContext())
            webViewClient?.let { view.webViewClient = it }
            webChromeClient?.let { view.webChromeClient = it }
            return PreAgentWeb(AgentWeb(view), parent, layoutParams)
        }
    }

    class PreAgentWeb internal constructor(
        private val agentWeb: AgentWeb,
        private val parent: ViewGroup?,
        private val layoutParams: ViewGroup.LayoutParams?
    ) {
        /** Puts the web view into its parent. */
        fun ready() = apply {
            val view = agentWeb.webCreator.webView
            (view.parent as? ViewGroup)?.removeView(view)
            parent?.addView(view, layoutParams ?: ViewGroup.LayoutParams(-1, -1))
        }

        fun go(url: String?): AgentWeb = agentWeb.also { it.urlLoader.loadUrl(url) }
    }

    companion object {
        @JvmStatic
        fun with(fragment: Fragment) = Builder(fragment)
    }
}
