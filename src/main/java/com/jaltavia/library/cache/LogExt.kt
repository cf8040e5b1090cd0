/*
 * Adds a String extension that logs the text at debug level.
 */
package com.jaltavia.library.cache

import android.util.Log

fun String.log(tag: String = "H5Cache") {
    Log.d(tag, this)
}
