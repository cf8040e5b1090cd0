package com.torbedex.app.utils

import android.content.Context
import android.os.Environment
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import org.json.JSONObject
import timber.log.Timber
import java.io.File

/**
 * Added to the page as "Android".
 */
class JavaScriptInterface(private val context: Context) {

    /**
     * Saves a "data:<mime>;base64,<data>" URL into the app's download folder.
     */
    @JavascriptInterface
    fun saveBase64File(dataUrl: String) {
        try {
            val mimeType = dataUrl.substringAfter("data:").substringBefore(";")
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
            val file = File(dir, "download_${System.currentTimeMillis()}.$extension")
            file.writeBytes(Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT))
            Timber.tag("JS").d("saved ${file.path}")
        } catch (e: Exception) {
            Timber.tag("JS").e(e, "saveBase64File")
        }
    }

    companion object {
        /**
         * JavaScript that fetches url (blob:, data: or http) in the page and hands it to
         * saveBase64File as a data URL.
         */
        fun buildDownloadScript(url: String?): String =
            "javascript:fetch(${JSONObject.quote(url ?: "")}).then(function(r){return r.blob();})" +
                ".then(function(b){var f=new FileReader();" +
                "f.onloadend=function(){Android.saveBase64File(f.result);};f.readAsDataURL(b);});"
    }
}
