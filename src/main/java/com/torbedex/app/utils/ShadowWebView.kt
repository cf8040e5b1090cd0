/*
 * Starts the WebView's Chromium engine ahead of use, once the main thread first goes idle.
 * scheduleEngineStart registers an idle handler on the main looper's queue, and that handler calls
 * startChromiumEngine. The start is done by reflection: it gets the WebView provider and calls
 * startYourEngines(true) on it. Any error on this path is caught and ignored.
 */
package com.torbedex.app.utils

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock

object ShadowWebView {

    @SuppressLint("PrivateApi")
    private fun startChromiumEngine() {
        try {
            val startMs = SystemClock.uptimeMillis()
            val factory = Class.forName("android.webkit.WebViewFactory")
            // getProvider is a static method with no arguments; if it returns null, no engine
            // start is attempted.
            val provider = ReflectHelper.invokeStaticNoArgs<Any>(factory, "getProvider")
            if (provider != null) {
                ReflectHelper.invokeMethod<Any>(
                    provider,
                    "startYourEngines",
                    arrayOf(java.lang.Boolean.TYPE),
                    arrayOf(true)
                )
            }
            val cost = SystemClock.uptimeMillis() - startMs
            "Start chromium engine complete: $cost ms"
        } catch (t: Throwable) {
        }
    }

    fun scheduleEngineStart(application: Application) {
        try {
            // Looper.getQueue exists only from API 23, which is why older devices skip the
            // preload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val looper = application.mainLooper ?: return
                looper.queue?.addIdleHandler {
                    preloadEngineOnIdle()
                }
            }
        } catch (t: Throwable) {
        }
    }

    private fun preloadEngineOnIdle(): Boolean {
        startChromiumEngine()
        // Returning false removes the idle handler after its first run, so each scheduling starts
        // the engine only once.
        return false
    }
}
