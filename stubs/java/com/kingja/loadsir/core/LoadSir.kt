// Stand-in for LoadSir (not served by the registry): wraps an Activity's content or a View in a FrameLayout whose
// state pages (loading, empty...) are the registered callbacks.
package com.kingja.loadsir.core

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.kingja.loadsir.callback.Callback

class LoadSir private constructor(callbacks: List<Callback>, private val defaultCallback: Class<out Callback>?) {
    private val callbacks = callbacks.associateBy<Callback, Class<out Callback>> { it.javaClass }

    /** target is an Activity (its content view is wrapped) or a View (wrapped in place, if it has a parent). */
    fun register(target: Any, onReload: Callback.OnReloadListener?): LoadService {
        val content: View = when (target) {
            is Activity -> target.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            is View -> target
            else -> throw IllegalArgumentException("LoadSir cannot register ${target.javaClass.name}")
        }
        val parent = content.parent as ViewGroup?
        val params = content.layoutParams
        val index = parent?.indexOfChild(content) ?: 0
        parent?.removeView(content)
        val layout = FrameLayout(content.context)
        layout.addView(content, MATCH_PARENT, MATCH_PARENT)
        if (params != null) layout.layoutParams = params
        parent?.addView(layout, index)
        return LoadService(layout, callbacks, onReload).apply { defaultCallback?.let { showCallback(it) } }
    }

    class Builder internal constructor() {
        private val callbacks = ArrayList<Callback>()
        private var defaultCallback: Class<out Callback>? = null

        fun addCallback(callback: Callback) = apply { callbacks += callback }

        fun setDefaultCallback(callback: Class<out Callback>) = apply { defaultCallback = callback }

        /** Makes this setup the one getDefault() returns. */
        fun commit() {
            default = LoadSir(callbacks.toList(), defaultCallback)
        }
    }

    companion object {
        private var default = LoadSir(emptyList(), null)

        @JvmStatic
        fun getDefault() = default

        @JvmStatic
        fun beginBuilder() = Builder()
    }
}
