/*
 * Shows the launch screen, asks IndexViewModel for the remote config, and applies it once it
 * arrives through configLiveData. Applying the config sets up SDKs and shared Config values, then
 * either hands control to the update flow or moves on to IndexActivity. In onStart a Branch
 * session is opened with the intent's data, and its callback stores a channel/subchannel pair in
 * SharedHelper when the link carries both. Nothing in applyConfig runs until the observer set up
 * in initDataObserver fires, so the loadConfig call in initView is what starts the chain.
 */
package com.torbedex.app.activity.view

import android.content.Intent
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.facebook.FacebookSdk
import com.jaltavia.library.model.ConfigBean
import com.torbedex.app.activity.viewmodel.IndexViewModel
import com.torbedex.app.base.BaseLifeCycleActivity
import com.torbedex.app.common.extension.applyServerBaseUrl
import com.torbedex.app.common.utils.UpdateApp
import com.torbedex.app.constants.Config
import com.torbedex.app.databinding.ActivityIndexBinding
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.tool.AppTool
import com.torbedex.app.utils.DataReportUtils
import com.torbedex.app.utils.DownloadUtils
import com.torbedex.app.utils.PerformanceType
import com.torbedex.app.utils.PermissionUtil
import com.th1games.pjl.R
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONObject
import timber.log.Timber

/**
 * 启动页
 */
class SplashScreen : BaseLifeCycleActivity<IndexViewModel,ActivityIndexBinding>() {

    /**
     * Kept as a field so the same listener instance is passed each time onStart rebuilds the
     * Branch session.
     */
    private val branchInitListener = Branch.BranchReferralInitListener { linkProperties, error ->
        handleBranchLink(linkProperties, error)
    }

    override fun getLayoutId(): Int = R.layout.activity_splash_screen
    // 跳原页面
    private fun openIndexActivity() {
        startActivity(Intent(this, IndexActivity::class.java))
        // Finishing removes the splash from the back stack, so Back from IndexActivity does not
        // return here.
        finish()
    }
    // 处理 Branch 分享链接
    private fun handleBranchLink(linkProperties: JSONObject?, error: BranchError?) {
        Timber.tag("BranchSDK").d("\uD83E\uDDE1 linkProperties -> $linkProperties")
        Timber.tag("BranchSDK").d("\uD83E\uDDE1 error -> $error")
        if (linkProperties != null) {
            // The "~channel" key wins when present. The plain "channel" key is read with
            // optString, which yields an empty string instead of throwing when the key is missing.
            // For example, {"channel":"a","subchannel":"b"} gives channel a and subchannel b.
            val channel = if (linkProperties.has("~channel")) {
                linkProperties.getString("~channel")
            } else {
                linkProperties.optString("channel")
            }
            val subchannel = linkProperties.optString("subchannel")
            Timber.tag("BranchSDK").d("\uD83E\uDDE1channel -> $channel subchannel -> $subchannel")
            // Only a complete pair is stored. A link with either value empty leaves any previously
            // saved channel untouched.
            if (channel.isNotEmpty() && subchannel.isNotEmpty()) {
                // 保存分享链接
                SharedHelper.instance.saveChannel(channel, subchannel)
            }
        }
    }

    private fun applyConfig(config: ConfigBean?) {
        // A null config stops here, so no navigation is scheduled and the splash stays open.
        if (config == null) return

        setScreenOrientation(config.portraitView)
        config.applyServerBaseUrl()

        // toLong throws NumberFormatException if the app ID string is not numeric.
        config.getZaloAppId()?.let { appId ->
            ZaloSDK.Instance.setApplicationID(appId.toLong())
        }
        config.getFacebookAppId()?.let {
            FacebookSdk.setApplicationId(it)
            FacebookSdk.sdkInitialize(this)
        }
        // Missing URL or contact values fall back to empty strings rather than null.
        Config.instance.pwaUrl = config.urls?.official ?: ""
        Config.instance.oaId = config.cs?.lineat ?: ""

        // When tryUpdate returns true, IndexActivity is not opened from here. Otherwise navigation
        // happens after a 1000 ms delay.
        if (!UpdateApp.instance.tryUpdate(this, config))
            Handler().postDelayed({ openIndexActivity() }, 1000)
        // This check is independent of the update result, and the fetch and download run only when
        // permission is already held.
        if (PermissionUtil.hasPermission(this)){
            DownloadUtils.instance.fetchPwaVersion {
                // The same fetched value is stored as accessToken and passed to downloadPoolFile.
                Config.instance.accessToken = it
                DownloadUtils.instance.downloadPoolFile(it)
            }
        }
    }
    override fun initView() {
        super.initView()
        DataReportUtils.instance.traceStart(PerformanceType.open_app)

        // The result reaches applyConfig through configLiveData and the observer registered in
        // initDataObserver.
        viewModel.loadConfig()

        showSuccess()
        findViewById<TextView>(R.id.tvVersion).text = "V ${AppTool.getVersion()}"
        "null".takeIf { it != "null" }?.let {
            resources.getIdentifier(it, "drawable", packageName).takeIf { it != 0 }
        }?.let { drawable ->
            findViewById<ImageView>(R.id.ivLogo)?.setImageResource(drawable)
        }

    }

    override fun onStart() {
        super.onStart()
        // 使用分享链接初始化 Branch 会话
        Branch.sessionBuilder(this).withCallback(branchInitListener).withData(this.intent?.data).init()
    }

    override fun initDataObserver() {
        viewModel.configLiveData.observe(this, Observer {
            applyConfig(it)
        })
    }
}
