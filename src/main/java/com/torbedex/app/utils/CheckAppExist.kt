/*
 * Checks whether an app package is on the device by asking the package manager for its application
 * info. An empty name or a failed lookup counts as not installed.
 */
package com.torbedex.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import timber.log.Timber

object CheckAppExist {
    val instance get() = this

    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        // by default , isAppInstalled is false
        var isAppInstalled = false
        // a packageName is invalid if empty
        if (!TextUtils.isEmpty(packageName)) {
            try {
                // GET_UNINSTALLED_PACKAGES also lets the lookup match packages that were
                // uninstalled but kept their data.
                context.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES
                ).also {
                    Timber.d("$it")
                }
                isAppInstalled = true
            } catch (e: PackageManager.NameNotFoundException) {
                // exception means it isn't installed
                Timber.d(e.toString())
            }
        }

        return isAppInstalled
    }

    fun isFacebookInstalled(context: Context?): Boolean {
        // A null context returns true without any lookup.
        return context?.let { isPackageInstalled(it, "com.facebook.katana") } ?: true
    }

}
