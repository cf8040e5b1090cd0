/*
 * Ignores repeat clicks for intervalMillis after each accepted one.
 */
package com.torbedex.app.utils

import android.view.View

class DebouncingOnClickListener(
    private val intervalMillis: Long,
    private val doClick: (View) -> Unit
) : View.OnClickListener {

    private var clickable = true

    override fun onClick(v: View) {
        if (clickable) {
            clickable = false
            // Re-enabling is posted to the view before doClick runs. With a 500 ms interval, a
            // second click 300 ms later is dropped.
            v.postDelayedAction(intervalMillis) { clickable = true }
            doClick(v)
        }
    }

    private fun View.postDelayedAction(delayMillis: Long, action: () -> Unit) =
        postDelayed({ action() }, delayMillis)
}
