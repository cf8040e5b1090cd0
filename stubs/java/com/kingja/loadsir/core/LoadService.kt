// Stand-in for LoadSir's LoadService (not served by the registry): switches the page laid over the wrapped content.
package com.kingja.loadsir.core

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.kingja.loadsir.callback.Callback
import com.kingja.loadsir.callback.SuccessCallback

class LoadService internal constructor(
    /** Holds the original content at index 0 and the current state page above it. */
    val loadLayout: FrameLayout,
    private val callbacks: Map<Class<out Callback>, Callback>,
    private val onReload: Callback.OnReloadListener?
) {
    private val pages = HashMap<Class<out Callback>, View>()

    /** Safe from any thread: the change is made on the main thread. */
    fun showCallback(callback: Class<out Callback>) {
        if (Looper.myLooper() == Looper.getMainLooper()) show(callback)
        else Handler(Looper.getMainLooper()).post { show(callback) }
    }

    private fun show(type: Class<out Callback>) {
        while (loadLayout.childCount > 1) loadLayout.removeViewAt(1)
        if (type == SuccessCallback::class.java) return
        val callback = callbacks[type] ?: throw IllegalArgumentException("${type.simpleName} was not added to LoadSir")
        loadLayout.addView(pages.getOrPut(type) { callback.createView(loadLayout.context, onReload) }, MATCH_PARENT, MATCH_PARENT)
    }
}
