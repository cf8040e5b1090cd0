// Stand-in for JsBridge's BridgeHandler (not served by the registry): a handler the page calls by name.
package com.github.lzyzsd.jsbridge

fun interface BridgeHandler {
    /** [data] is the page's data string, "" when the page sent none. */
    fun handler(data: String, function: CallBackFunction)
}
