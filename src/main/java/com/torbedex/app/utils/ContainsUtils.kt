/*
 * Maps WebView request URLs to integer codes by checking them for the substrings in
 * ContainsContent. There is one method for each WebView callback: intercepted requests, popup
 * windows, overridden navigations and HTTP errors. Each method logs the URL, returns the code of
 * the first matching check, and returns 0 when nothing matches or the URL is null.
 */
package com.torbedex.app.utils

import android.webkit.WebResourceRequest
import timber.log.Timber

object ContainsUtils {

    val content = ContainsContent()

    fun classifyRequest(request: WebResourceRequest): Int {
        Timber.tag("DEBUG").d("⭕shouldInterceptRequest: url = ${request.url} " +
                "header = ${request.requestHeaders}")
        // Branch order matters because matching stops at the first hit. A URL containing both
        // "/game/play?" and "/images/default/games/" yields 2, not 9.
        request.url?.let { uri ->
            when {
                uri.toString().contains(content.GAME_PLAY) -> {
                    return 2
                }
                uri.toString().contains(content.GAME_LOGOUT) -> {
                    return 3
                }
                uri.toString().contains(content.IN_LOBBY) -> {
                    return 7
                }
                uri.toString().contains(content.CLOUDFLARE_1020) -> {
                    return 1020
                }
                uri.toString().contains(content.USER_LOGOUT) -> {
                    return 8
                }
                uri.toString().contains(content.GAME_ICON) -> {
                    return 9
                }
            }
        }
        return 0
    }

    fun classifyPopupUrl(url: String): Int {
        Timber.tag("DEBUG").d("⭕onCreateWindow: url = $url")
        return when {
            // Only a mobile Facebook URL that also contains "share" somewhere gets 6; any other
            // popup URL gets 0.
            url.contains(content.M_FACEBOOK) && url.contains("share") -> {
                6
            }
            else -> 0
        }
    }

    fun classifyOverrideUrl(request: WebResourceRequest): Int {
        Timber.tag("DEBUG").d("⭕️shouldOverrideUrlLoading: url = ${request.url} " +
                "header = ${request.requestHeaders}")
        return when (val url = request.url) {
            null -> {
                0
            }
            else -> {
                when {
                    // Callback is tested before login, so a callback URL that also contains
                    // "/login?provider=facebook" still maps to 4.
                    url.toString().contains(content.FACEBOOK_CALLBACK) -> {
                        4
                    }
                    url.toString().contains(content.FACEBOOK_LOGIN) -> {
                        5
                    }
                    url.toString().contains(content.ZALO_LOGIN) -> {
                        1
                    }
                    else -> {
                        0
                    }
                }
            }
        }
    }

    fun classifyHttpError(request: WebResourceRequest): Int {
        Timber.tag("DEBUG").d("⭕onReceivedHttpError: url = ${request.url} " +
                "header = ${request.requestHeaders}")
        return when (val url = request.url) {
            null -> {
                0
            }
            else -> {
                when {
                    // The codes match classifyRequest and classifyOverrideUrl, so 2 and 4 mean the
                    // same fragments in every method.
                    url.toString().contains(content.GAME_PLAY) -> {
                        2
                    }
                    url.toString().contains(content.FACEBOOK_CALLBACK) -> {
                        4
                    }
                    else -> {
                        0
                    }
                }
            }
        }
    }

}
