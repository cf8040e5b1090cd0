/*
 * Hosts a web app in a bridge-enabled WebView wrapped by AgentWeb and answers the page's bridge
 * calls for stored auth, cache clearing, link opening, event reporting and launcher badge counts.
 * initView sets this fragment as the view model's navigator and passes the hosting activity's
 * start URL to loadSiteUrl. loadSiteUrl either reuses the current AgentWeb or builds a new one
 * from createWebView, and on each call it reapplies the web settings, the "Android" script
 * interface and the download listener. Lifecycle callbacks are forwarded to AgentWeb, and
 * onActivityResult sends results to the Facebook callback manager and the pending file chooser
 * callback. startGame and endGame keep the companion's currentGameOption in step with the
 * activity's landscape and portrait locking.
 */
package com.torbedex.app.activity.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.share.widget.ShareDialog
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.gson.Gson
import com.jaltavia.library.cache.CacheHelper
import com.jaltavia.library.model.GameOptionData
import com.torbedex.app.activity.viewmodel.PwaViewModel
import com.torbedex.app.base.BaseApplication
import com.torbedex.app.base.BaseViewBindingFragment
import com.torbedex.app.common.BridgeName
import com.torbedex.app.common.extension.isWebViewAvailable
import com.torbedex.app.common.extension.openUrlInBrowser
import com.torbedex.app.common.extension.showToast
import com.torbedex.app.common.extension.toApplicationContextCompat
import com.torbedex.app.common.extension.toJsonObjectOrNull
import com.torbedex.app.constants.Config
import com.torbedex.app.constants.LoginMode
import com.torbedex.app.databinding.FragmentPwaBinding
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.helper.WebViewHelper
import com.torbedex.app.utils.CheckAppExist
import com.torbedex.app.utils.DataReportUtils
import com.torbedex.app.utils.JavaScriptInterface
import com.torbedex.app.utils.ShareUtils
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.onesignal.shortcutbadger.ShortcutBadger
import com.th1games.pjl.R
import org.json.JSONObject
import timber.log.Timber

class PwaFragment : BaseViewBindingFragment<PwaViewModel, FragmentPwaBinding>(), PwaNavigator {
    /**
     * Holds the view most recently built by createWebView. It is destroyed and replaced each time
     * createWebView runs.
     */
    private var bridgeWebView: BridgeWebView? = null
    /**
     * Set by shareToFacebook so that onActivityResult can pass the share dialog's result back to
     * the SDK.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Within this class it is only ever set to true, by handleGetAuth.
     */
    var loading: Boolean = false
    /**
     * Used by onActivityResult as the file URI when a successful chooser result carries no data
     * string.
     */
    var cameraPhotoPath: String? = null
    var agentWeb: AgentWeb? = null

    /**
     * Lazy, so the helper is built with this fragment only on first use. It supplies the chrome
     * client, page client and user agent used in loadSiteUrl.
     */
    private val webViewHelper by lazy { WebViewHelper(this) }

    override fun getVariableId(): Int = 1
    override fun getLayoutId(): Int = R.layout.fragment_pwa
    override fun initDataObserver() {}

    /**
     * Pending chooser callback. It is answered once and then cleared in onActivityResult.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    val fileChooserRequestCode = 1000
    /**
     * Evaluated once, when the fragment object is constructed. Every call through indexActivity
     * becomes a no-op if it was null at that time.
     */
    val indexActivity: IndexActivity? = BaseApplication.instance.getCurrentActivity()

    override fun initView() {
        super.initView()

        // Set before any loading starts, so the navigator callbacks (loadGameUrl, reload,
        // startGame, endGame) reach this fragment.
        mViewModel.setNavigator(this)

        showSuccess()

        mViewModel.showProgress.value = true

        getBinding().errorImage.setOnClickListener { loadGameUrl() }
        val url = indexActivity?.startUrl

        // If the activity has no start URL, nothing is loaded and no web view is created.
        url?.let { loadSiteUrl(it) }
    }

    /**
     * Destroys any earlier view before building a new one on the application context, and
     * registers bridge handlers only when a view was built. Returns null when WebView is
     * unavailable or its creation throws. In both cases the activity is asked to show error code
     * 99.
     */
    fun createWebView(): BridgeWebView? {
        if (bridgeWebView != null) {
            bridgeWebView?.destroy()
            bridgeWebView = null
        }

        try {
            if (isWebViewAvailable()) {
                bridgeWebView = context?.toApplicationContextCompat()?.let { BridgeWebView(it) }
                // The helper must reference the same view whose handlers are registered below.
                webViewHelper.bridgeWebView = bridgeWebView

                registerJsHandlers()
            }
        } catch (e: Exception) {
            Timber.tag("DEBUG").d("Failed to load WebView provider: No WebView installed")
        }

        if (bridgeWebView == null) {
            indexActivity?.showErrorOnUi(99)
        }

        return bridgeWebView
    }

    @SuppressLint("JavascriptInterface")
    fun loadSiteUrl(gameUrl: String) {
        Timber.tag("DEBUG").d("PWA SITE URL\uD83D\uDCDD : $gameUrl ")

        // Reuse the existing web view when possible, otherwise build a new one
        agentWeb?.urlLoader?.loadUrl(gameUrl) ?: createWebView()?.let {
            // If agentWeb and its URL loader both exist, loadUrl returns Unit and this branch is
            // skipped. Otherwise every AgentWeb kept in BaseApplication is paused and destroyed
            // before the new one is built.
            for (web in BaseApplication.agentWebs) {
                web.webLifeCycle?.onPause()
                web.webLifeCycle?.onDestroy()
            }

            // Fills contentBox and refuses to hand navigation to other apps (DISALLOW), then go()
            // starts loading gameUrl.
            agentWeb = AgentWeb.with(this)
                .setAgentWebParent(
                    getBinding().contentBox,
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                )
                .closeIndicator()
                .setWebChromeClient(webViewHelper.mainWebChromeClient)
                .setWebViewClient(webViewHelper.pageClient)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .setWebView(it)
                .createAgentWeb()
                .ready()
                .go(gameUrl)

            // Afterwards the shared list holds exactly the one AgentWeb created here.
            agentWeb?.let { web ->
                BaseApplication.agentWebs.clear()
                BaseApplication.agentWebs.add(web)
            }
        }

        // These settings run on every call, including the reuse path, after the load has already
        // been requested.
        agentWeb?.let { agent ->
            agent.agentWebSettings.webSettings.apply {
                useWideViewPort = true

                loadWithOverviewMode = false

                // ยกเลิก App Cache
                @Suppress("DEPRECATION")
                setAppCacheEnabled(false)

                javaScriptEnabled = true
                domStorageEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(true)
                // Together with app cache off, each page load goes to the network rather than the
                // cache.
                cacheMode = WebSettings.LOAD_NO_CACHE

                // The helper receives the current string. On a reused view, that is the string
                // built on an earlier call.
                userAgentString =
                    webViewHelper.buildUserAgent(userAgentString)

                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Only a debuggable build opens the page to a web-contents debugger.
                WebView.setWebContentsDebuggingEnabled((requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            }
        }

        agentWeb?.webCreator?.webView?.let {
            // Page script reaches this object as window.Android. It is added again on every
            // loadSiteUrl call.
            it.addJavascriptInterface(
                JavaScriptInterface(it.context),
                "Android"
            )

            it.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                handleDownload(
                    url,
                    userAgent,
                    contentDisposition,
                    mimetype,
                    contentLength
                )
            }
        }
    }

    /**
     * Registers one handler per BridgeName entry, keyed by the entry's name. It runs only from
     * createWebView, so only views built there answer bridge calls.
     */
    fun registerJsHandlers() {
        bridgeWebView?.registerHandler(BridgeName.getAuth.name) { s, function ->
            handleGetAuth(s, function)
        }

        bridgeWebView?.registerHandler(BridgeName.saveAuth.name) { s, function ->
            handleSaveAuth(s, function)
        }

        bridgeWebView?.registerHandler(BridgeName.resetAuth.name) { s, function ->
            handleResetAuth(s, function)
        }

        bridgeWebView?.registerHandler(BridgeName.lockPortrait.name) { s, function ->
            handleLockPortrait(s, function)
        }

        bridgeWebView?.registerHandler(BridgeName.clearCache.name) { s, function ->
            handleClearCache(s, function)
        }

        bridgeWebView?.registerHandler(BridgeName.openUrl.name) { s, function ->
            handleOpenUrl(s, function)
        }

        bridgeWebView?.registerHandler(BridgeName.pushEvents.name) { s, function ->
            handlePushEvents(s, function)
        }

        bridgeWebView?.registerHandler(BridgeName.badgeNumber.name) { s, function ->
            handleBadgeNumber(s, function)
        }
    }

    /**
     * Needs both an initialised SDK and an installed Facebook app. Otherwise it shows a toast and
     * leaves callbackManager unchanged.
     */
    fun shareToFacebook(url: String) {
        if (!FacebookSdk.isInitialized() || !CheckAppExist.instance.isFacebookInstalled(
                indexActivity?.baseContext
            )
        ) {
            indexActivity?.baseContext?.let {
                it.showToast("Facebook Error")
            }
        } else {
            val shareDialog = ShareDialog(this)
            callbackManager = ShareUtils().shareLink(shareDialog, url, null)
        }
    }

    // region - JS Methods

    private fun handleDownload(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // Only the URL is used. The script built from it is loaded into the current page through
        // the URL loader.
        agentWeb?.urlLoader?.loadUrl(JavaScriptInterface.buildDownloadScript(url))
    }

    private fun handleGetAuth(s: String?, function: CallBackFunction) {
        loading = true
        // Replies with the stored account as Gson JSON, or an empty string when no account is
        // stored.
        val auth = SharedHelper.instance.account?.let { Gson().toJson(it).toString() } ?: ""

        Timber.tag("JS").d("getAuth")

        function.onCallBack(auth)
    }

    private fun handleSaveAuth(s: String, function: CallBackFunction) {
        Timber.tag("JS").d("saveAuth")
        // Stores the page's raw string as given and sends no reply.
        SharedHelper.instance.saveAccountJson(s)
    }

    private fun handleResetAuth(s: String, function: CallBackFunction) {
        SharedHelper.instance.saveAccountJson("")
        Timber.tag("JS").d("resetAuth $s")
    }

    private fun handleLockPortrait(s: String, function: CallBackFunction) {
    }

    private fun handleClearCache(s: String?, function: CallBackFunction) {
        // Deletes the cache under the "PJL" key with the stored pwaVersion. Nothing happens
        // without an activity.
        indexActivity?.let { CacheHelper.delAllCache("PJL", it, SharedHelper.instance.pwaVersion) }
    }

    private fun handleOpenUrl(s: String?, function: CallBackFunction) {
        s?.openUrlFromJson()
    }

    private fun handlePushEvents(s: String?, function: CallBackFunction) {
        // Only valid JSON objects with an "event" key are reported. Anything else is silently
        // dropped.
        s?.toJsonObjectOrNull()?.takeIf { it.has("event") }?.let { DataReportUtils.instance.reportJsonEvent(it) }
    }

    private fun handleBadgeNumber(s: String?, function: CallBackFunction) {
        s?.applyBadgeNumber()
    }

    // endregion

    // region - Fragment Events

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Receives every result, but stays null unless a Facebook share has been started.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        // A successful result prefers the intent's data string and falls back to cameraPhotoPath.
        // For example, a camera capture with no data string yields the photo path. A cancel, or an
        // OK with neither value, sends null to the page.
        if (requestCode == fileChooserRequestCode) {
            var uri: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                val dataString: String? = data?.dataString
                if (dataString != null) uri = arrayOf(Uri.parse(dataString))
                if (dataString == null && cameraPhotoPath != null) {
                    uri = arrayOf(Uri.parse(cameraPhotoPath))
                }
            }

            filePathCallback?.onReceiveValue(uri)
            // Cleared so a later result cannot answer an already finished chooser.
            filePathCallback = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // clearWeb's return value replaces the field, so what happens to agentWeb is decided by
        // the view model.
        agentWeb = mViewModel.clearWeb(agentWeb)
    }

    override fun onPause() {
        super.onPause()
        agentWeb?.webLifeCycle?.onPause()
    }

    override fun onResume() {
        super.onResume()
        agentWeb?.webLifeCycle?.onResume()
    }

    // endregion

    // region -helpers
    override fun loadGameUrl() {
        // Reloads the activity's start URL, not the URL last passed to loadSiteUrl.
        mViewModel.showProgress.value = true
        agentWeb?.urlLoader?.loadUrl(indexActivity?.startUrl)
    }

    override fun reload() {
        mViewModel.showProgress.value = true
        agentWeb?.urlLoader?.reload()
    }

    override fun endGame() {
        Timber.tag("DEBUG").d("\uD83C\uDFB2GAME ENDED\uD83C\uDFB2")

        // Cleared before the activity returns to portrait, so readers of the shared option stop
        // seeing the finished game.
        currentGameOption = null

        indexActivity?.restorePortrait()
    }

    override fun startGame(url: Uri) {
        Timber.tag("DEBUG").d("\uD83C\uDFC6GAME START\uD83C\uDFC6")

        // Only the six query values come from the URL, and any parameter that is absent becomes
        // null. For example, "?game_id=12&lang=en" fills the game id "12" and lang "en", leaving
        // provider_id, gametype_id, mapping_id and return_url null.
        val option = GameOptionData(
            0,
            "",
            0,
            null,
            0,
            url.getQueryParameter("provider_id"),
            url.getQueryParameter("game_id"),
            url.getQueryParameter("gametype_id"),
            url.getQueryParameter("mapping_id"),
            url.getQueryParameter("lang"),
            url.getQueryParameter("return_url"),
            0L,
            ""
        )

        currentGameOption = option
        indexActivity?.lockLandscape(option)
    }

    fun loadUrl(url: String) {
        // Goes straight to the WebView, bypassing AgentWeb's URL loader.
        agentWeb?.webCreator?.webView?.loadUrl(url)
    }

    fun openLogin(loginMode: LoginMode) {
        indexActivity?.signInWith(loginMode)
    }

    // endregion

    private fun String.openUrlFromJson() {
        toJsonObjectOrNull()?.let { json ->
            json.url()?.let {
                // For "line", uidSite is appended to Config's oaMessageLink, and a missing uidSite
                // adds an empty string. Any other url value opens shareLink only when that link is
                // non-empty. JSON without "url" opens nothing.
                when (it) {
                    "line" -> {
                        indexActivity?.openUrlInBrowser(Config.instance.oaMessageLink + json.optString("uidSite"))
                    }

                    else -> {
                        json.optString("shareLink").takeIf { link -> link.isNotEmpty() }?.let { link ->
                            indexActivity?.openUrlInBrowser(link)
                        }
                    }
                }
            }
        }
    }

    private fun String.applyBadgeNumber() {
        toJsonObjectOrNull()?.run {
            if (has("badgeNumber")) {
                // optInt gives 0 for a value that isn't numeric, which sets the badge to 0. For
                // example, {"badgeNumber":5} sets the badge to 5.
                val count = optInt("badgeNumber")
                indexActivity?.applicationContext?.let { ShortcutBadger.applyCount(it, count) }
            }
        }
    }

    private fun JSONObject.url() = if (has("url")) optString("url") else null

    companion object {
        /**
         * Shared by all instances and readable from anywhere, but only this class can assign it,
         * through startGame and endGame.
         */
        var currentGameOption: GameOptionData? = null
            private set
    }
}
