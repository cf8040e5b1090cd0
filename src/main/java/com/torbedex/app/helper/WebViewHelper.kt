/*
 * Holds the WebView clients and helpers used by a PwaFragment's WebView. pageClient classifies
 * each request with ContainsUtils and, by the code returned, serves cached resources through
 * WebViewUtil, starts or ends a game, shows error screens, applies a portrait config or clears
 * login state. Navigations it does not claim go to a lazily built BridgeWebViewClient, which
 * captures bridgeWebView on first use, so bridgeWebView must be set before then. urlClient serves
 * the windows MainWebChromeClient opens, sending each URL to a share method on the fragment or to
 * an external browser. buildUserAgent shapes the user agent string and tags it with cacheVersion.
 */
package com.torbedex.app.helper

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.annotation.RequiresApi
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.jaltavia.library.constants.GameProvider
import com.torbedex.app.activity.view.PwaFragment
import com.torbedex.app.common.extension.openUrlInBrowser
import com.torbedex.app.constants.Config
import com.torbedex.app.constants.LoginMode
import com.torbedex.app.utils.AppUtils
import com.torbedex.app.utils.ContainsUtils
import com.torbedex.app.utils.DataReportUtils
import com.torbedex.app.utils.LogEventData
import com.torbedex.app.utils.LogEventType
import com.torbedex.app.utils.PerformanceType
import com.torbedex.app.utils.WebViewUtil
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WebViewHelper(parent: PwaFragment) {

    /**
     * Nullable in type, though always set from the non-null parent; callers still use safe calls.
     */
    val pwaFragment: PwaFragment? = parent
    var bridgeWebView: BridgeWebView?= null
    /**
     * Requests whose URL contains this path skip the resource cache in shouldInterceptRequest.
     */
    val basePath = "/v1/PJL/"
    /**
     * Built from the app's version code and appended by buildUserAgent, so the user agent changes
     * with each version code.
     */
    private val cacheVersion: String = "th1games_v${AppUtils.getVersionCode()}"

//    FileCallBack
    @Throws(IOException::class)
    internal fun createImageFile(): File? {
        // create an image file name
        val timeStamp =
            SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // The prefix is JPEG_ plus a seconds-resolution timestamp and an underscore;
        // createTempFile adds a unique number and .jpg, so two calls in the same second still give
        // distinct files in the public Pictures directory. A failure surfaces as IOException to
        // the caller.
        val imageFileName =
            "JPEG_" + timeStamp + "_"
        val storageDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val imageFile: File = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
        return imageFile
    }



    //    ClientCallBack
    private val mBridgeWebViewClient by lazy { BridgeWebViewClient(bridgeWebView) }

    /**
     * Claims every navigation by returning true, so nothing loads in the WebView it serves. A URL
     * classified as 6 goes to the fragment's shareToFacebook, and any other opens in an external
     * browser.
     */
    val urlClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            when (ContainsUtils.classifyPopupUrl(url)) {
                6 -> pwaFragment?.shareToFacebook(url)
                else -> pwaFragment?.requireActivity()?.let { activity ->
                    activity.openUrlInBrowser(url)
                }
            }
            return true
        }

    }

    val pageClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // Page-finished can fire before the load completes, so only progress 100 stops the
            // open_app trace and forwards to the bridge client. Bridge exceptions are caught and
            // logged so they do not escape the callback.
            if (view.progress == 100) {
                Timber.tag("DEBUG").d("⭕onPageFinished")
                DataReportUtils.traceStop(PerformanceType.open_app)
                try {
                    mBridgeWebViewClient.onPageFinished(view, url)
                } catch (e: Exception) {
                    Timber.tag("DEBUG").d("❎mBridgeWebViewClient onPageFinish Fail")
                }

            } else {
                Timber.tag("DEBUG").d("❎onPageFinished")
            }
        }

        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError
        ) {
            Timber.tag("DEBUG").d("onReceivedError ❎${error.errorCode} ${request?.url}")
            request?.url?.let {
                // The error screen appears only when the failing URL is exactly the start URL, so
                // failed subresources leave the page in place.
                if (error.errorCode == ERROR_HOST_LOOKUP) {
                    if (it.toString() == pwaFragment?.indexActivity?.startUrl) {
                        pwaFragment?.indexActivity?.showErrorOnUi(ERROR_HOST_LOOKUP)
                    }
                }
            }
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            Timber.tag("DEBUG").d("onReceivedHttpError ❎${errorResponse?.statusCode} ${request?.url}")
            request?.url?.let {
                when (it.toString()) {
                    // An HTTP error on the start URL shows the error screen with its status code,
                    // or 0 when there is no response, and returns before classification. For other
                    // URLs, code 4 goes back in agentWeb, code 2 ends the game, and any other code
                    // is ignored.
                    pwaFragment?.indexActivity?.startUrl -> {
                        pwaFragment?.indexActivity?.showErrorOnUi(errorResponse?.statusCode ?: 0)
                        return
                    }
                }
                when (ContainsUtils.classifyHttpError(request)) {
                    4 -> pwaFragment?.agentWeb?.back()
                    2 -> pwaFragment?.endGame()
                }
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Timber.tag("onReceivedSslError").d("${error.url} ${error.certificate}")
            // The URL and certificate are reported and the load is cancelled, so a page with a
            // certificate error does not load.
            DataReportUtils.logEvent2(
                LogEventType.ssl_certificate_error.name,
                LogEventData("URL", error.url.toString()),
                LogEventData("CERTIFICATE", error.certificate.toString())
            )
            handler.cancel()
            super.onReceivedSslError(view, handler, error)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            var response: WebResourceResponse? = null

            // For code 0, POSTs, URLs containing basePath and /health?ts requests go straight to
            // the network. Other requests are looked up in WebViewUtil's cache under the current
            // game's provider and game id, or under GameProvider.PWA when no game option is set.
            when (ContainsUtils.classifyRequest(request)) {
                0 -> {
                    if (request.method == "POST" || request.url.toString().contains(basePath)
                        || request.url.toString().contains("/health?ts")) {
                        return super.shouldInterceptRequest(view, request)
                    }
                    Timber.tag("H5Cache").d("⭕shouldInterceptRequest: url = ${request.url}")
                    PwaFragment.currentGameOption?.let { gameOption ->
                        response = WebViewUtil.getCachedResource(pwaFragment?.indexActivity, request.url.toString(),
                            GameProvider.fromId(gameOption.providerId), gameOption.gameId)

                    } ?: run {
                        // apply sets the id on the shared GameProvider.PWA whenever an access
                        // token exists, so the value stays on that object for later calls.
                        response = WebViewUtil.getCachedResource(pwaFragment?.indexActivity, request.url.toString(), GameProvider.PWA.apply {
                            if(!Config.accessToken.isNullOrEmpty()){
                                this.id = Config.accessToken?:""
                            }
                        })
                    }
                }
                // Codes 1020, 2, 3, 7 and 8 only trigger side effects and leave response null, so
                // those requests still load through the default path.
                1020
                ->{pwaFragment?.indexActivity?.showErrorOnUi(1020)}
                2
                -> {
                    pwaFragment?.startGame(request.url)
                }
                3
                -> {
                    pwaFragment?.endGame()

                }
                7
                -> {
                    pwaFragment?.indexActivity?.applyPortraitConfig()
                }
                8
                -> {//clear data to logout user
                    // Logout blanks the login cookie for baseUrl, flushes it to storage, signs out
                    // of the Zalo SDK and clears the saved account JSON.
                    CookieManager.getInstance().setCookie(
                        Config.baseUrl,
                        "cuora_PJL=;"
                    )
                    CookieManager.getInstance().flush()
                    ZaloSDK.Instance.unauthenticate()
                    SharedHelper.saveAccountJson("")
                }
                // Code 9 serves images from the IMAGES cache.
                9
                -> response = WebViewUtil.getCachedResource(pwaFragment?.indexActivity, request.url.toString(), GameProvider.IMAGES)
            }

            // Every request passes through here whatever its code, so the latest Authorization
            // header the page sends is saved as the user token.
            if (request.requestHeaders != null) {
                if (request.requestHeaders.containsKey("Authorization")) {
                    request.requestHeaders["Authorization"]?.let {
                        SharedHelper.saveUserToken(it)
                    }
                }
                if (request.requestHeaders.containsKey("X-TH1GAMES-PLATFORM")) {
                    request.requestHeaders["X-TH1GAMES-PLATFORM"] = "app"
                }
            }

            // A null from a cache lookup or a side-effect branch falls back to default loading.
            return response ?: super.shouldInterceptRequest(view, request)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // Codes 1 and 5 are claimed to open native login, Zalo or Facebook. Every other URL
            // goes to the bridge client, through the request overload on N and above and the
            // string overload below N.
            when(ContainsUtils.classifyOverrideUrl(request)) {
                1 -> {
                    pwaFragment?.openLogin(LoginMode.Zalo)
                    return true
                }
                5 -> {
                    pwaFragment?.openLogin(LoginMode.Facebook)
                    return true
                }
                else ->
                    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mBridgeWebViewClient.shouldOverrideUrlLoading(
                            view,
                            request
                        )
                    } else {
                        mBridgeWebViewClient.shouldOverrideUrlLoading(view, request.url.toString())
                    }
            }

        }

        // Page starts are forwarded only to the bridge client; nothing else here reacts to them.
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            mBridgeWebViewClient.onPageStarted(view, url, favicon)
        }
    }

    //    ChromeCallBack
    val mainWebChromeClient: WebChromeClient = MainWebChromeClient(this)

    /**
     * For example, "Mozilla/5.0 (Linux; Android 13; Build/ABC; wv)" with isRemoveAndroid true
     * becomes "(Linux; App 13; Build/ABC; wv)". The first lazy "Build…;" match is then removed as
     * literal text, leaving "(Linux; App 13;  wv)". Any "UCBrowser" is stripped, and a space and
     * cacheVersion are appended. With isRemoveAndroid false or null, "Android" stays.
     */
    fun buildUserAgent(userAgent: String, isRemoveAndroid: Boolean? = false): String =
        userAgent.let {
            //replace android
            if (it.contains("Android") && isRemoveAndroid == true) it.replace(
                "Android",
                "App"
            ) else it
        }.let {
            //remove build version
            if (it.contains("Build")) it.replace(
                "${"Build(.*?);".toRegex().find(it)?.value}",
                ""
            ) else it
        }.replace(
            "UCBrowser", ""
        ) + " " + cacheVersion

}
