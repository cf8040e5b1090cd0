/*
 * Serves H5 game resources from H5CacheManager's local cache and adds permissive CORS headers to
 * each hit. getCachedResource returns null when the context is missing or not ready, when the
 * provider is NONE, or when the cache has no entry.
 */
package com.torbedex.app.utils

import android.content.Context
import android.webkit.WebResourceResponse
import com.jaltavia.library.cache.H5CacheManager
import com.jaltavia.library.constants.GameProvider
import java.util.Hashtable

object WebViewUtil {

    fun getCachedResource(
        context: Context?,
        url: String,
        gameProvider : GameProvider,
        gameId: String? = ""
    ): WebResourceResponse? {
        if(context == null) return null
        if (!AppUtils.isContextReady()) return null
        if (gameProvider == GameProvider.NONE) return null
        val resource =
            H5CacheManager.getCacheResource(context, url, "PJL", gameProvider, gameId ?:"") ?: return null
        // Replaces any existing response headers and allows any origin to read the cached
        // response.
        resource.responseHeaders = Hashtable<String, String>().apply {
            put("access-control-allow-methods", "GET, POST, OPTIONS")
            put("access-control-allow-origin", "*")
        }
        return resource
    }
}
