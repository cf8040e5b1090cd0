package com.torbedex.app.helper

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * In full screen the window does not resize for the soft keyboard; this shrinks the content to the
 * visible frame while the keyboard is up, so a focused web input stays in view.
 */
class WebViewEditTextHelper private constructor(activity: Activity) {
    private val activityRef = WeakReference(activity)
    private val frame = Rect()
    private val listener = ViewTreeObserver.OnGlobalLayoutListener { fitContent() }

    private val content: ViewGroup?
        get() = activityRef.get()?.findViewById(android.R.id.content)

    fun start() {
        content?.viewTreeObserver?.run {
            removeOnGlobalLayoutListener(listener)
            addOnGlobalLayoutListener(listener)
        }
    }

    fun stop() {
        content?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
    }

    private fun fitContent() {
        val content = content ?: return
        val child = content.getChildAt(0) ?: return
        content.getWindowVisibleDisplayFrame(frame)
        val top = IntArray(2).also { content.getLocationOnScreen(it) }[1]
        val full = content.rootView.height
        // More than a quarter of the screen hidden means the keyboard is up.
        val height = if (full - frame.bottom > full / 4) frame.bottom - top else ViewGroup.LayoutParams.MATCH_PARENT
        if (child.layoutParams.height != height) {
            child.layoutParams.height = height
            child.requestLayout()
        }
    }

    companion object {
        private val helpers = WeakHashMap<Activity, WebViewEditTextHelper>()

        fun of(activity: Activity): WebViewEditTextHelper =
            helpers.getOrPut(activity) { WebViewEditTextHelper(activity) }
    }
}
