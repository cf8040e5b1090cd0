// Stand-in for JsBridge's BridgeWebView (not served by the registry): a WebView whose page calls registered handlers through a @JavascriptInterface.
package com.github.lzyzsd.jsbridge

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class BridgeWebView(context: Context) : WebView(context) {
    private val handlers = HashMap<String, BridgeHandler>()

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(JsEntry(), INTERFACE)
    }

    fun registerHandler(handlerName: String, handler: BridgeHandler) {
        handlers[handlerName] = handler
    }

    /** Runs the handler registered under [handlerName]; the page's calls come through here too. */
    fun dispatch(handlerName: String, data: String?, callback: CallBackFunction) {
        handlers[handlerName]?.handler(data ?: "", callback)
    }

    /** Defines `window.WebViewJavascriptBridge.callHandler(name, data, callback)` in the page. */
    fun injectBridge() = evaluateJavascript(BRIDGE_JS, null)

    /** What the page reaches as `window.__bridge`: runs the handler on the main thread. */
    inner class JsEntry {
        @JavascriptInterface
        fun call(handlerName: String, data: String?, callbackId: String?) {
            post {
                dispatch(handlerName, data) { answer ->
                    if (!callbackId.isNullOrEmpty()) post {
                        val value = answer?.let { JSONObject.quote(it) } ?: "null"
                        evaluateJavascript("window.WebViewJavascriptBridge._answer(${JSONObject.quote(callbackId)}, $value)", null)
                    }
                }
            }
        }
    }

    companion object {
        const val INTERFACE = "__bridge"
        private const val BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;var cbs={},n=0;" +
            "window.WebViewJavascriptBridge={callHandler:function(name,data,cb){var id='';" +
            "if(cb){id='cb_'+(++n);cbs[id]=cb;}" +
            "$INTERFACE.call(name,data==null?null:(typeof data==='string'?data:JSON.stringify(data)),id);}," +
            "_answer:function(id,data){var cb=cbs[id];if(cb){delete cbs[id];cb(data);}}};" +
            "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();"
    }
}
