// Stand-in for AgentWeb's WebChromeClient (not served by the registry): the platform WebChromeClient, every call passed to it.
package com.just.agentweb

open class WebChromeClient : android.webkit.WebChromeClient()
