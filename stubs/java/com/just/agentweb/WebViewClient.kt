// Stand-in for AgentWeb's WebViewClient (not served by the registry): the platform WebViewClient, every call passed to it.
package com.just.agentweb

open class WebViewClient : android.webkit.WebViewClient()
