/*
 * Decides whether the Android version in remote config is newer than the installed app version.
 * isAppUpdateNeeded reads data.version.android and compares it with AppTool.getVersion() through
 * compareVersion. A missing remote version means no update.
 */
package com.torbedex.app.utils

import com.jaltavia.library.model.ConfigBean
import com.torbedex.app.tool.AppTool
import java.util.regex.Pattern

object UpdateUtils {

    private fun isNewerVersion(newVersion: String, localVersion: String): Boolean {
        val diff = newVersion.compareVersion(localVersion)
        val isNeedUpdateVersion = diff > 0
        System.out.print("\uD83D\uDD3AlocalVersion::$localVersion newVersion:: $newVersion diff: $diff isNeedUpdateVersion: $isNeedUpdateVersion")
        return isNeedUpdateVersion
    }

    /**
     * Splits both strings on every non-digit character and compares by position, driven only by
     * the receiver's parts. Trailing local parts are never compared. Example: "1.2.10" vs "1.2.9"
     * gives 10 vs 9, so the result is positive.
     */
    fun String.compareVersion(version: String): Int {
        val pattern = Pattern.compile("[^0-9]")
        val localVersions = version.split(pattern)
        val newVersions = this.split(pattern)
        // Compare each numeric component
        newVersions.forEachIndexed { i, newPart ->
            val newVer = newPart.toIntOrNull() ?: return@forEachIndexed
            val localVer = localVersions.getOrNull(i)?.toIntOrNull() ?: 0
            if (newVer != localVer) return newVer.compareTo(localVer)
        }
        return 0 // every numeric part matches, so "1.0.0" and "1.0" are the same version
    }

    fun isAppUpdateNeeded(data: ConfigBean): Boolean {
        data.version?.android?.let {
            return isNewerVersion(it, AppTool.getVersion())
        }
        return false
    }


}
