/*
 * Hosts a web app in a PwaFragment and connects it to native sign-in, screen orientation, update
 * checks and error dialogs. At view setup the activity registers as the view model's navigator,
 * requests permissions, adds the fragment and resumes any saved Zalo or Facebook login. A
 * successful sign-in fills one shared AccountBean and passes it to viewModel.login. The observed
 * login response becomes a token URL loaded into the fragment, and only then is that AccountBean
 * saved. Each resume reloads the site config, and each config update runs an update check and
 * reapplies the portrait setting.
 */
package com.torbedex.app.activity.view

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.webkit.WebViewClient
import androidx.lifecycle.Observer
import com.facebook.FacebookSdk
import com.jaltavia.library.cache.CacheHelper
import com.jaltavia.library.model.AccountBean
import com.jaltavia.library.model.ConfigBean
import com.jaltavia.library.model.ErrorBean
import com.jaltavia.library.model.GameOptionData
import com.jaltavia.library.model.LoginResponse
import com.jaltavia.library.model.LoginResultBean
import com.torbedex.app.activity.MessageDialog
import com.torbedex.app.activity.NetErrorDialog
import com.torbedex.app.activity.WebErrorDialog
import com.torbedex.app.activity.viewmodel.IndexViewModel
import com.torbedex.app.base.BaseApplication
import com.torbedex.app.base.BaseLifeCycleActivity
import com.torbedex.app.common.extension.buildTokenUrl
import com.torbedex.app.common.extension.showToast
import com.torbedex.app.common.utils.UpdateApp
import com.torbedex.app.constants.Config
import com.torbedex.app.constants.LoginMode
import com.torbedex.app.databinding.ActivityIndexBinding
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.helper.WebViewEditTextHelper
import com.torbedex.app.signIn.FacebookHelper
import com.torbedex.app.signIn.SignInResponse
import com.torbedex.app.signIn.ZaloHelper
import com.torbedex.app.utils.DownloadUtils
import com.torbedex.app.utils.PermissionUtil
import com.th1games.pjl.R
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import timber.log.Timber

class IndexActivity : BaseLifeCycleActivity<IndexViewModel, ActivityIndexBinding>(), IndexNavigator,
        SignInResponse {
    /**
     * When set from outside, startUrl returns this value unchanged and skips the channel lookup.
     */
    var customUrl: String? = null
    /**
     * Set by lockLandscape and cleared by restorePortrait; other code reads it only through
     * isLandscape.
     */
    private var landscape: Boolean = false

    private val pwaFragmentLazy = lazy { PwaFragment() }
    private val zaloHelperLazy = lazy { ZaloHelper(this, this) }
    private val facebookHelperLazy = lazy { FacebookHelper(this, this) }
    /**
     * A single AccountBean is reused across sign-ins: each success overwrites its fields, and
     * onTokenReceived persists it.
     */
    private val accountDataLazy = lazy { AccountBean() }
    private val facebookHelper: FacebookHelper
        get() = facebookHelperLazy.value

    private val zaloHelper: ZaloHelper
        get() = zaloHelperLazy.value

    private val accountData: AccountBean
        get() = accountDataLazy.value

    val pwaFragment: PwaFragment
        get() = pwaFragmentLazy.value

    val isLandscape: Boolean
        get() = landscape

    // Built once and cached; channel parameters are added only when both are set
    val startUrl: String
        get() {
            customUrl?.let {
                return it
            }

            val channelString = SharedHelper.channel
            val subChannelString = SharedHelper.subchannel
            // For example, channel "a" with an empty subchannel gives just the base URL with a
            // trailing slash.
            customUrl = if (channelString != null && channelString.isNotEmpty()
                    && subChannelString != null && subChannelString.isNotEmpty()) {
                "${Config.baseUrl}/?channel=$channelString&subchannel=$subChannelString"
            } else {
                "${Config.baseUrl}/"
            }
            return customUrl!!
        }

    override fun getLayoutId(): Int {
        return R.layout.activity_index
    }

    override fun initView() {
        super.initView()
        viewModel.setNavigator(this)
        BaseApplication.instance.setCurrentActivity(this)
        PermissionUtil.getInstance(this)?.requestPermission()
        showSuccess()
        showPwaFragment()
        checkLoginState()

        CacheHelper.delCache("PJL", 10, this, SharedHelper.pwaVersion)
    }

    override fun observeViewModel() {
        // The observers hand the activity to companion functions, which reach its members through
        // that argument.
        viewModel.configLiveData.observe(this, Observer { onSiteConfigChanged(this, it) })
        viewModel.getLoginData().observe(this, Observer { onTokenReceived(this, it) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to both the Zalo SDK and the Facebook helper, whatever the request
        // code.
        ZaloSDK.Instance.onActivityResult(this, requestCode, resultCode, data)
        facebookHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRestart() {
        super.onRestart()
        if (PermissionUtil.hasPermission(this)) {
            // Runs only once permission is granted; the fetched token is stored globally in Config
            // before it is used for the pool download.
            DownloadUtils.fetchPwaVersion { accessToken: String? ->
                Config.accessToken = accessToken
                DownloadUtils.downloadPoolFile(accessToken)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes configLiveData emit again, so the update check and
        // orientation run again after each return to the foreground.
        viewModel.loadConfig()
    }

    override fun onStart() {
        super.onStart()
        // Paired with stop() in onStop, so the helper is active only while the activity is
        // visible.
        WebViewEditTextHelper.of(this).start()
    }

    override fun onStop() {
        super.onStop()
        WebViewEditTextHelper.of(this).stop()
    }

    private fun checkLoginState() {
        val account = SharedHelper.account
        if (account != null) {
            val mode = account.loginMode
            if (mode == LoginMode.Facebook.mode) {
                // A saved Facebook login is reused only when the SDK is ready and the helper
                // reports a session; otherwise nothing happens and no prompt appears.
                if (FacebookSdk.isInitialized() && facebookHelper.isLoggedIn) {
                    facebookHelper.checkExistingToken()
                }
            } else if (mode == LoginMode.Zalo.mode) {
                // A saved Zalo login always calls login() again, with no session check first.
                zaloHelper.login()
            }
        }
    }

    fun signInWith(loginMode: LoginMode) {
        when (loginMode) {
            LoginMode.Zalo -> zaloHelper.login()
            LoginMode.Facebook -> {
                if (FacebookSdk.isInitialized()) {
                    if (facebookHelper.isLoggedIn) {
                        facebookHelper.checkExistingToken()
                    } else {
                        facebookHelper.logIn(this)
                    }
                } else {
                    // The user sees this toast instead of a login screen when the SDK is not
                    // initialized.
                    baseContext?.showToast("Facebook Error")
                }
            }
            else -> {}
        }
    }

    override fun lockLandscape(gameData: GameOptionData) {
        landscape = true
        // FULL_SENSOR lets the device sensor pick any of the four orientations, so landscape is
        // allowed but not forced.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }

    override fun restorePortrait() {
        landscape = false
        applyPortraitConfig()
        // The reload reapplies orientation a second time once the fresh config arrives through the
        // observer.
        viewModel.loadConfig()
    }

    fun applyPortraitConfig() {
        // Stays null until the first config load, and in that case the orientation is left as it
        // is.
        val config = viewModel.configLiveData.value
        if (config != null) {
            setScreenOrientation(config.portraitView)
        }
    }

    override fun showPwaFragment(fromError: Boolean) {
        if (fromError) {
            // On the error path the fragment was removed by showErrorDialog, so the start URL is
            // reloaded before the fragment is added back.
            pwaFragment.agentWeb?.urlLoader?.loadUrl(startUrl)
        }
        addFragment(R.id.fragmentContainer, pwaFragment, "PwaFragment")
    }

    fun openInBrowser() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(this.startUrl))
        startActivity(intent)
    }

    override fun showErrorOnUi(code: Int) {
        // Callers may be on a background thread; the dialog and the fragment removal must run on
        // the main thread.
        runOnUiThread {
            showErrorDialog(code, this)
        }
    }

    override fun onSignInSuccess(loginBean: LoginResultBean?) {
        Timber.tag("ZaloHelper").d("onSignInSuccess ${loginBean?.accessToken}")
        if (loginBean != null) {
            accountData.apply {
                accessToken = loginBean.accessToken
                email = loginBean.email
                id = loginBean.id
                name = loginBean.name
                picture = loginBean.picture
                provider = loginBean.provider
            }
            viewModel.login(accountData)
        }
    }

    override fun onSignInFail() {
        Timber.tag("ZaloHelper").d("onSignInFail")
    }

    companion object {
        private fun onSiteConfigChanged(activity: IndexActivity, config: ConfigBean?) {
            Timber.tag("DEBUG").d("mSiteConfig -> $config")
            if (config != null) {
                UpdateApp.tryUpdate(activity, config)
                activity.applyPortraitConfig()
            }
        }

        private fun onTokenReceived(activity: IndexActivity, response: LoginResponse?) {
            // With a null token, or no URL built from it, nothing is loaded and the account is not
            // saved.
            val url = buildTokenUrl(response?.token)
            if (url != null) {
                activity.pwaFragment.loadUrl(url)
                SharedHelper.saveAccount(activity.accountData)
            }
        }

        private fun showErrorDialog(code: Int, activity: IndexActivity) {
            when (code) {
                WebViewClient.ERROR_HOST_LOOKUP -> {
                    NetErrorDialog().showDialog(activity.supportFragmentManager)
                }
                // Code 99 shows a fixed message saying no WebView provider is installed.
                99 -> {
                    val msg = "Failed to load WebView provider: No WebView installed"
                    MessageDialog(ErrorBean("", null, msg, "", "")).showDialog(activity.supportFragmentManager)
                }
                else -> {
                    // Any other code is shown as its number in a generic web error dialog.
                    WebErrorDialog(code.toString()).showDialog(activity.supportFragmentManager)
                }
            }
            // The fragment is removed after every error; showPwaFragment(true) reloads it and adds
            // it again.
            activity.removeFragment(activity.pwaFragment)
        }
    }
}
