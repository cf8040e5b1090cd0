package com.jaltavia.library.common.utils

import com.jaltavia.library.JaltaviaLibrary
import java.io.File

object FileUtil {

    /**
     * The app's own files folder for site (e.g. ".../files/PJL"), created if missing.
     */
    @JvmStatic
    fun getAppDir(site: String): String {
        val context = JaltaviaLibrary.CONTEXT
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, site)
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    /**
     * The text after the last "/", query included: "https://a.b/x/y.png?v=1" gives "y.png?v=1".
     */
    @JvmStatic
    fun getFileName(url: String): String = url.substringAfterLast('/')
}
