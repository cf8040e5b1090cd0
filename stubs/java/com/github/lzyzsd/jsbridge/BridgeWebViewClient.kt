// Stand-in for JsBridge's BridgeWebViewClient (not served by the registry): a WebViewClient that puts the bridge into each finished page.
package com.github.lzyzsd.jsbridge

import android.webkit.WebView
import android.webkit.WebViewClient

open class BridgeWebViewClient(private val webView: BridgeWebView?) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        (view as? BridgeWebView ?: webView)?.injectBridge()
    }
}
