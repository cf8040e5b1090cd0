/*
 * Screen helpers that convert dp to pixels, switch an activity's window in and out of full screen,
 * and animate a counter in a TextView.
 */
package com.jaltavia.library.ext

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

object DisplayUtil {
    /**
     * Multiplies by the display density and rounds to the nearest integer, e.g. 10 dp at density
     * 2.75 is 27.5 and returns 28.
     */
    fun dp2Px(context: Context, dp: Int): Int {
        return Math.round(
            dp * context.resources.displayMetrics.density
        )
    }

    fun setFullScreen(activity: Activity, isFull: Boolean) {
        val attrs = activity.window.attributes
        if (isFull) {
            attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            // Assigning attrs back to window.attributes is what makes the window apply the changed
            // fullscreen flag.
            activity.window.attributes = attrs
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        } else {
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            activity.window.attributes = attrs
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }

    fun startIntegralTextAnim(textView: TextView, value: Int, textType: String) {
        // Counts from 0 to value over 1.5 s, slowing near the end; each frame writes textType, a
        // space and the current count.
        val animator = ValueAnimator.ofInt(0, value)
        animator.duration = 1500L
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { animation ->
            val animatedValue = animation.animatedValue as Int
            textView.text = "$textType $animatedValue"
        }
        animator.start()
    }
}
