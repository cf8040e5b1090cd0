/*
 * Top-level and extension helpers for contexts, views, JSON, byte sizes, URLs and server config.
 * applyServerBaseUrl reduces the config's web address to scheme plus host and stores it in the
 * shared Config.baseUrl. buildTokenUrl later reads that value, so token links follow whatever
 * config was applied last, or Config's default when none was.
 */
package com.torbedex.app.common.extension

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.widget.Toast
import com.jaltavia.library.model.ConfigBean
import com.torbedex.app.constants.Config
import com.torbedex.app.utils.DebouncingOnClickListener
import org.json.JSONObject

/**
 * Below API 23 the application context is returned; on API 23 and later the receiver itself is
 * returned unchanged.
 */
fun Context.toApplicationContextCompat(): Context {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        this.applicationContext
    } else {
        this
    }
}

fun View.setDebouncedClick(
    intervalMillis: Long = 200L,
    doClick: (View) -> Unit
) {
    // Clicks are routed through DebouncingOnClickListener with the given interval, 200 ms by
    // default.
    this.setOnClickListener(DebouncingOnClickListener(intervalMillis, doClick))
}

fun Context.openUrlInBrowser(url: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "No application that can handle this link found", Toast.LENGTH_SHORT).show()
    }
}

fun ConfigBean.applyServerBaseUrl() {
    this.urls?.let { urls ->
        var baseUrl = urls.appWebview?.takeIf { it.isNotEmpty() } ?: urls.pwa ?: "https://play.site.example"

        // Regex to find the domain (https://.../)
        val domainMatchResult = "https://(.*?)/".toRegex().find(baseUrl)

        // If a domain is found, use it. Otherwise, use the baseUrl as is.
        baseUrl = domainMatchResult?.value ?: baseUrl

        // Regex to remove a trailing slash
        val trailingSlashRegex = "/$".toRegex()
        // Only a single trailing slash is removed.
        baseUrl = baseUrl.replaceFirst(trailingSlashRegex, "")

        Config.baseUrl = baseUrl
    }
}

/**
 * Any parse failure, including text that is a JSON array rather than an object, yields null.
 */
fun String.toJsonObjectOrNull(): JSONObject? {
    return try {
        JSONObject(this)
    } catch (e: Exception) {
        null
    }
}

/**
 * Integer division truncates, so 1610612736 bytes (1.5 GiB) gives 1, and null gives 0.
 */
fun bytesToGb(bytes: Long?): Long {
    return if (bytes == null) {
        0
    } else {
        (bytes / (1024 * 1024 * 1024))
    }
}

/**
 * The token is appended unencoded as the x query parameter.
 */
fun buildTokenUrl(token: String?): String? {
    if (token == null) return null
    return "${Config.baseUrl}/?x=$token"
}



fun String.containsHttpsUrl(): Boolean {
    val pattern = "https://(.*?)/"
    val re = pattern.toRegex()
    return re.containsMatchIn(this)
}

fun Context.showToast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Any exception from obtaining the CookieManager is reported as false.
 */
fun isWebViewAvailable(): Boolean {
    return try {
        CookieManager.getInstance()
        true
    } catch (e: Exception) {
        false
    }
}
