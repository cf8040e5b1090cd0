/*
 * Reads this app's version string from the package manager through the application-wide context,
 * and returns an empty string when the lookup fails.
 */
package com.torbedex.app.utils

import android.content.pm.PackageManager
import com.torbedex.app.base.BaseApplication

object AppUtils {
    fun getVersionCode(): String {
        try {
            // Keeps the part before the first hyphen, so "1.4.2-beta" becomes "1.4.2"; a name
            // without a hyphen comes back whole.
            return getVersionName().split("-")[0]
        } catch (e: Exception) {
        }
        return ""
    }

    fun getVersionName(): String {
        try {
            val context = BaseApplication.context
            return context.packageManager.getPackageInfo(
                context.packageName,
                0
            ).versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return ""
    }

    fun isContextReady():Boolean{
        return null != BaseApplication.context
    }

}
