/*
 * Decides from a ConfigBean whether the installed app is outdated and, if so, builds an APK
 * download address from the config's Android version and starts a forced update through
 * UpdateAppUtils. initUpdateSdk hands a context to UpdateAppUtils.init, and startUpdate then uses
 * UpdateAppUtils.getInstance(). Every request shares the same uiConfig and updateConfig. Both are
 * built once, when the object is first used.
 */
package com.torbedex.app.common.utils

import android.content.Context
import android.graphics.Color
import com.jaltavia.library.model.ConfigBean
import com.torbedex.app.base.BaseApplication
import com.torbedex.app.utils.UpdateUtils
import com.th1games.pjl.R
import model.UiConfig
import model.UpdateConfig
import update.UpdateAppUtils

object UpdateApp {
    val instance get() = this

    /**
     * Returns true whenever UpdateUtils reports an update is needed, even if the version is
     * missing and startUpdate then does nothing. Returns false for null data.
     */
    fun tryUpdate(context: Context, data: ConfigBean?): Boolean {
        val needUpdate = data != null && UpdateUtils.isAppUpdateNeeded(data)
        if (!needUpdate) {
            return false
        }
        // data is non-null here because needUpdate checked it.
        startUpdate(data?.version?.android, context)
        return true
    }

    fun initUpdateSdk(context: Context) {
        println("UpdateApp, Run as UpdateAppUtils 版本")
        UpdateAppUtils
            .init(context)
    }

    /**
     * Silently does nothing when the version is null or empty or the context is null. For version
     * 1.2.3 the file name ends in _v1.2.3_release.apk. The same version also fills the
     * placeholders in the title and content strings.
     */
    fun startUpdate(version: String?, context: Context?) {
        if (!version.isNullOrEmpty() && context != null) {
            val apkUrl = "https://storage.games.example/site_resources/PJL/apk/PJL_v${version}_release.apk"
            println("apkUrl::$apkUrl")
            UpdateAppUtils.getInstance()
                .apkUrl(apkUrl)
                .updateTitle(
                    String.format(
                        context.getString(R.string.xupdate_lab_update_title),
                        version
                    )
                )
                .updateContent(
                    String.format(
                        context.getString(R.string.xupdate_lab_ready_update),
                        version
                    )
                )
                .updateConfig(updateConfig)
                .uiConfig(uiConfig)
                .update()
        }
    }

    /**
     * Its strings are read from BaseApplication.instance when the object initialises, so the
     * application must exist before UpdateApp is first touched. Later locale changes are not
     * picked up.
     */
    private val uiConfig = UiConfig().apply {
        uiType = "PLENTIFUL"
        updateLogoImgRes = R.drawable.login_img_logo_normal // 更新弹窗顶部logo的背景
        updateBtnBgRes = R.drawable.btn_img_confirm_normal // 更新弹窗确定按钮的背景
        updateBtnText = BaseApplication.instance.getString(R.string.xupdate_lab_update)
        titleTextColor = Color.BLACK
        titleTextSize = 18f
        contentTextColor = Color.parseColor("#FF505050")
        downloadingToastText = BaseApplication.instance.getString(R.string.download)
        downloadingBtnText = BaseApplication.instance.getString(R.string.download)  // 更新按钮正在更新时显示的文字
        downloadFailText = BaseApplication.instance.getString(R.string.download_faild) // 下载失败时提示的文字
    }

    private val updateConfig = UpdateConfig().apply {
        isForce = true // 强制更新
        isShowNotification = true
    }
}
