/*
 * Logs a string to Logcat; the tag defaults to DownloadUtils.
 */
package com.torbedex.app.utils

import android.util.Log

fun String.logd(tag: String = "DownloadUtils") {
    Log.d(tag, this)
}

fun String.loge(tag: String = "DownloadUtils") {
    Log.e(tag, this)
}
