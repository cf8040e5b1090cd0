/*
 * Serves game web resources to a WebView from files cached in app storage, and fills that cache in
 * the background. getCacheResource turns a request URL into a relative path with the provider's
 * pattern paths and looks for it under the site's app directory plus the provider id. On a hit it
 * returns a WebResourceResponse and records the access time. On a miss it returns null and starts
 * downloadSourceFormUrl, which builds the save directory with getSaveToPath and stores a FileModel
 * row keyed by the decoded URL. Both paths apply replaceImageExtensionName and isInsideDir, and
 * they share db, which is only set when getCacheResource first runs with a non-null context.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.jaltavia.library.cache

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import androidx.annotation.RequiresApi
import com.jaltavia.library.common.utils.FileUtil
import com.jaltavia.library.constants.GameProvider
import com.jaltavia.library.data.FileDatabase
import com.jaltavia.library.data.FileModel
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.FileCallBack
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Response

/**
 * 資源快取邏輯
 */
object H5CacheManager {
    private val TAG = H5CacheManager::class.java.simpleName

    /**
     * 存檔時需在後面加上 _ 的副檔名
     */
    val extensionArray = arrayOf(".png", ".gif", ".jpg", ".webp", ".svg")

    /**
     * Set lazily in getCacheResource. While it is null, updateAccessTime and insertDb silently
     * skip their database work.
     */
    internal var db: FileDatabase? = null
    /**
     * Applied only to non-PWA providers. ".js" also matches any URL containing ".json", so either
     * entry alone would catch JSON files.
     */
    private val skipArray = arrayOf(".json", ".js")

    /**
     * Returns the cache-relative path for a URL, or null when the URL is skipped or no pattern
     * matches. With a non-null skipUrlList every pattern is tried, so the last match that survives
     * the skip list wins. With a null list the first match is kept.
     */
    private fun filterUrlByPattern(url: String, patternArray: Array<String>, skipUrlList: Array<String>?, gameProvider: GameProvider): String? {
        var url = url
        Log.d(TAG, "filterUrlByPattern - $url")
        // The check runs on the raw URL, before decoding, and by substring, so a query such as
        // "?f=x.js" also skips the request.
        if (gameProvider !== GameProvider.PWA) {
            for (skipStr in skipArray) {
                if (url.contains(skipStr)) {
                    Log.d(TAG, "skipStr $skipStr （skipArray - $url）")
                    return null
                }
            }
        }
        try {
            // 解析 encode url , 中文編碼可能會在裡面
            url = URLDecoder.decode(url, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var filterUrl: String? = null
        for (pattern in patternArray) {
            val dirSplitPrefixIndex: Int
            val filterIndex: Int
            if (pattern == "/\${KA_PREFIX}/res/" && "/res/".let { url.indexOf(it) } != -1) {
                dirSplitPrefixIndex = url.indexOf("/", 8)
                Log.e(TAG, "KA URL=$url, startIndex = $dirSplitPrefixIndex")
                filterIndex = dirSplitPrefixIndex
            } else if (pattern.startsWith("/\${JILI_PREFIX}/") && url.indexOf(pattern.replace("/\${JILI_PREFIX}/", "/")) != -1) {
                dirSplitPrefixIndex = url.indexOf("/", 8)
                filterIndex = dirSplitPrefixIndex
            } else if (pattern.startsWith("/\${JDB_GTF_PREFIX}/") && url.indexOf(pattern.replace("/\${JDB_GTF_PREFIX}/", "/")) != -1) {
                dirSplitPrefixIndex = url.indexOf("/", 8)
                filterIndex = dirSplitPrefixIndex
            } else if (pattern.startsWith("/\${I8_PREFIX}/") && url.indexOf(pattern.replace("/\${I8_PREFIX}/", "/")) != -1) {
                dirSplitPrefixIndex = url.indexOf("/", 8)
                filterIndex = dirSplitPrefixIndex
            } else if (pattern.startsWith("/\${SKYWIND_PREFIX}/") && url.indexOf(pattern.replace("/\${SKYWIND_PREFIX}/", "/")) != -1) {
                dirSplitPrefixIndex = url.indexOf("/", 8)
                filterIndex = dirSplitPrefixIndex
            } else if (pattern.startsWith("/\${AMBGAMING_PREFIX}/") && url.indexOf(pattern.replace("/\${AMBGAMING_PREFIX}/", "/")) != -1) {
                dirSplitPrefixIndex = url.indexOf("/", 8)
                filterIndex = dirSplitPrefixIndex
            } else {
                filterIndex = url.indexOf(pattern)
                if (filterIndex == -1) continue
            }
            filterUrl = url.substring(filterIndex)
            // 正則取代 // -> /
            filterUrl = filterUrl.replace("\\/\\/".toRegex(), "\\/")
            if (pattern == "/pool/") {
                // Drops the "/pool/" segment itself, so "/pool/img/a.png" becomes "/img/a.png".
                filterUrl = filterUrl.replace("/pool/".toRegex(), "/")
            }
            if (skipUrlList == null) {
                break
            }
            for (skipUrl in skipUrlList) {
                // A skip entry anywhere in the kept path nulls the result for this pattern, though
                // a later pattern may still set it again.
                if (filterUrl!!.indexOf(skipUrl) != -1) {
                    filterUrl = null
                    break
                }
            }
        }
        return filterUrl
    }


    /**
     * 取得 MIME 類型
     *
     * 預防 NPE，MimeTypeMap.getFileExtensionFromUrl(xxx)有機會解析不到副檔名
     */
    private fun getMimeType(url: String): String? {
        // Returns null when neither the platform table nor the substring fallbacks recognise the
        // URL.
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            type = mime.getMimeTypeFromExtension(extension)
            if (type == null) {
                // The order matters: ".json" must be tested before ".js", and ".woff2" before
                // ".woff", because the shorter suffix is a substring of the longer one.
                type = if (url.contains(".json")) {
                    "application/json"
                } else if (url.contains(".fnt")) {
                    "font/opentype"
                } else if (url.contains(".js")) {
                    "text/javascript"
                } else if (url.contains(".ttf")) {
                    "font/ttf"
                } else if (url.contains(".woff2")) {
                    "font-woff2"
                } else if (url.contains(".woff")) {
                    "font-woff"
                } else {
                    null
                }
            }
        }
        return type
    }

    private fun getSaveToPath(patternArray: Array<String>, url: String): String? {
        var saveToPath: String? = null
        for (pattern in patternArray) {
            val discardBeforePath: Int
            if (pattern == "/\${KA_PREFIX}/res/" && url.indexOf("/res/") != -1) {
                discardBeforePath = url.indexOf("/", 8)
            } else if (pattern.startsWith("/\${JILI_PREFIX}/") && url.indexOf(pattern.replace("/\${JILI_PREFIX}/", "/")) != -1) {
                discardBeforePath = url.indexOf("/", 8)
            } else if (pattern.startsWith("/\${JDB_GTF_PREFIX}/") && url.indexOf(pattern.replace("/\${JDB_GTF_PREFIX}/", "/")) != -1) {
                discardBeforePath = url.indexOf("/", 8)
            } else if (pattern.startsWith("/\${I8_PREFIX}/") && url.indexOf(pattern.replace("/\${I8_PREFIX}/", "/")) != -1) {
                discardBeforePath = url.indexOf("/", 8)
            } else if (pattern.startsWith("/\${SKYWIND_PREFIX}/") && url.indexOf(pattern.replace("/\${SKYWIND_PREFIX}/", "/")) != -1) {
                discardBeforePath = url.indexOf("/", 8)
            } else if (pattern.startsWith("/\${AMBGAMING_PREFIX}/") && url.indexOf(pattern.replace("/\${AMBGAMING_PREFIX}/", "/")) != -1) {
                discardBeforePath = url.indexOf("/", 8)
            } else {
                discardBeforePath = url.indexOf(pattern)
            }

            if (discardBeforePath != -1) {
                val end = if (url.lastIndexOf('/') == -1) url.length else url.lastIndexOf('/')
                saveToPath = url.substring(discardBeforePath, end)
                if (pattern == "/pool/") {
                    saveToPath = saveToPath.replace("/pool/".toRegex(), "/")
                }
            }
        }
        return saveToPath
    }

    @JvmStatic
    fun getCacheResource(context: Context?, url: String, site: String, providerId: String, gameId: String): WebResourceResponse? {
        // Resolves the provider from its id string and delegates to the GameProvider overload.
        return getCacheResource(context, url, site, GameProvider.fromId(providerId), gameId)
    }

    @JvmStatic
    fun getCacheResource(context: Context?, url: String, site: String, gameProvider: GameProvider, gameId: String): WebResourceResponse? {
        var response: WebResourceResponse? = null
        val uri = filterUrlByPattern(url, gameProvider.getPatternPaths(gameId), gameProvider.skipPaths, gameProvider)
        if (uri == null) {
            Log.d(TAG, "SKIP URL - $url")
            return null
        }
        var filePath: String? = ""
        if (db == null && context != null) {
            db = FileDatabase.getInstance(context)
        }
        try {
            // Cache root for this site and provider. Every lookup and download must resolve inside
            // it.
            filePath = FileUtil.getAppDir(site) + File.separator + gameProvider.id
            val cacheFile = File(filePath + uri.replaceImageExtensionName())
            // Canonical-path check: a decoded path containing ".." that resolves outside the
            // provider directory is treated like a skipped URL.
            if (!isInsideDir(filePath, cacheFile)) {
                Log.d(TAG, "SKIP URL - $url")
                return null
            }
            Log.d(TAG, String.format("load cache file from - %s, is exists : %s", cacheFile.absolutePath, cacheFile.exists()))
            if (cacheFile.exists()) {
                val stream: InputStream =
                    BufferedInputStream(FileInputStream(cacheFile))
                // The MIME type comes from the unrewritten path, so "a.png" still maps to an image
                // type even though the file on disk is "a.png_".
                val type = getMimeType(uri)
                Log.d(TAG, "✅⭕️資源命中 - $url, replace with - $filePath$uri, TYPE=$type")
                // The row was saved under the decoded URL, so the lookup decodes it too.
                updateAccessTime(runCatching { URLDecoder.decode(url, "UTF-8") }.getOrDefault(url), cacheFile)
                response = WebResourceResponse(type, "UTF-8", stream)
            } else {
                // A miss is routed through the same catch as a failed open, so both cases trigger
                // a download.
                throw IOException()
            }
        } catch (e: IOException) {
            Log.e(TAG, String.format("❎load - %s fail , url = %s", filePath + uri, url))

            // Runs for every miss, including a request for a file whose download has not finished
            // yet.
            downloadSourceFormUrl(url, site, gameProvider, gameId)
        }
        return response
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun updateAccessTime(url: String, cacheFile: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (cacheFile.isFile) {
                GlobalScope.launch(Dispatchers.IO) {
                    val file = db?.fileDao?.getDataByUrl(url)
                    if (file != null) {
                        Log.d(TAG, "update \uD83D\uDD04 $url")
                        file.lastAccessTime = FileTime.fromMillis(System.currentTimeMillis()).toMillis()
                        db?.fileDao?.update(file)
                    }
                }
            }
        }
    }

    /**
     * Downloads one resource into the cache and records it. It returns early when the raw URL has
     * no file name, no pattern matches, or the target would fall outside the provider directory.
     */
    fun downloadSourceFormUrl(url: String, site: String, gameProvider: GameProvider, gameId: String) {
        var urlString = url
        // The name is checked before decoding; the file is saved under the decoded name, which is
        // the one the cache looks up.
        var fileName = FileUtil.getFileName(urlString)
        if (fileName!!.isEmpty()) return
        try {
            // 解析 encode url , 中文編碼可能會在裡面
            urlString = URLDecoder.decode(urlString, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var discardBeforePath = getSaveToPath(gameProvider.getPatternPaths(gameId), urlString) ?: return
        // getSaveToPath may return a path without a leading slash; one is added so it joins the
        // root cleanly.
        discardBeforePath = if (discardBeforePath.startsWith("/")) discardBeforePath else File.separator + discardBeforePath
        val filePath = FileUtil.getAppDir(site) + File.separator + gameProvider.id + discardBeforePath

        // Same rewrite as the lookup: "a.png?v=2" is saved as "a.png_%3Fv=2".
        fileName = FileUtil.getFileName(urlString).replaceImageExtensionName()!!
        if (!isInsideDir(FileUtil.getAppDir(site) + File.separator + gameProvider.id, File(filePath, fileName))) return

        Log.d(TAG, String.format("Download game resource - %s , path = %s , file = [%s]", urlString, filePath, fileName))
        val tempUrlString = urlString
        // The callbacks for progress, error and response are empty, so a failed download leaves no
        // file and no row, and the next request tries again.
        OkHttpUtils.get().url(urlString).addHeader("Referer", "referer").build().execute(object : FileCallBack(filePath, fileName) {
            override fun inProgress(progress: Float, total: Long, id: Int) {}
            override fun onError(call: Call, e: Exception, id: Int) {}

            override fun onResponse(response: File?, id: Int) {}

            @RequiresApi(Build.VERSION_CODES.O)
            override fun saveFile(response: Response?, id: Int): File {
                val file = super.saveFile(response, id)
                val url = tempUrlString
                // The stored URL is the decoded one, matching the key updateAccessTime looks up.
                if (url.isNullOrEmpty().not()) {
                    val fileModel = FileModel()
                    fileModel.url = url
                    fileModel.filePath = "$filePath/$fileName"
                    fileModel.provider = gameProvider
                    fileModel.gameId = gameId
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && file.isFile) {
                        // On API 26+ the times come from the file system's attributes of the new
                        // file; otherwise both are the current time.
                        val attrs = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
                        fileModel.createTime = attrs.creationTime().toMillis()
                        fileModel.lastAccessTime = attrs.lastAccessTime().toMillis()
                    } else {
                        fileModel.createTime = System.currentTimeMillis()
                        fileModel.lastAccessTime = System.currentTimeMillis()
                    }
                    // Both fields stay null when the response is null or lacks Cache-Control
                    // max-age or an Expires header.
                    fileModel.maxAgeSeconds = response?.cacheControl()?.maxAgeSeconds()
                    fileModel.expires = response?.header("expires")
                    insertDb(fileModel)
                }


                return file
            }
        })
    }


    private fun isInsideDir(baseDir: String, target: File): Boolean {
        return try {
            val base = File(baseDir).canonicalFile.path
            val path = target.canonicalFile.path
            // The separator suffix stops a sibling such as "/app/ka2" from passing for base
            // "/app/ka". Any canonicalisation error counts as outside.
            path == base || path.startsWith(base + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
     fun insertDb(fileModel: FileModel) {
        Log.d(TAG, "insert \uD83D\uDCCC ${fileModel.url}")
        GlobalScope.launch(Dispatchers.IO) {
            db?.fileDao?.insert(fileModel)
        }

    }

    /**
     * 有些資源路徑在副檔名後面還帶有 ? 參數
     * 這樣存檔時會出錯，要取代成普通副檔名
     */
    fun String?.replaceImageExtensionName():String?{
        // A null receiver yields "", so callers get an empty name rather than null.
        if (this == null) return ""
        var replaceName: String = this
        for (imageExtension in extensionArray) {
            replaceName = replaceName.replace(imageExtension, "$imageExtension${'_'}")
        }
        // Every '?' becomes "%3F" so query text stays part of a valid file name, and "%20" turns
        // back into a space.
        return replaceName.replace("?","%3F").replace("%20"," ")
    }
}
