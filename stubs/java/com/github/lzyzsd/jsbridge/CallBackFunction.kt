// Stand-in for JsBridge's CallBackFunction (not served by the registry): the answer to the page.
package com.github.lzyzsd.jsbridge

fun interface CallBackFunction {
    fun onCallBack(data: String?)
}
