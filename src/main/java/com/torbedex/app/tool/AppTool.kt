package com.torbedex.app.tool

import android.os.Build
import com.torbedex.app.base.BaseApplication

object AppTool {
    // The app's version name, e.g. "1.0.0"
    fun getVersion(): String {
        val context = BaseApplication.context
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    // From Android 10 on, the app's own folders need no storage permission.
    fun isUseScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
