package com.jaltavia.library.utils

import android.view.View
import android.view.Window

object NavigationBarUtil {

    /**
     * Hides the navigation bar; a swipe from the edge shows it for a moment.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun hideNavigationBar(window: Window) {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
