/*
 * Keeps a downloadable resource bundle in step with the version the configured site publishes.
 * fetchPwaVersion reads the version text from bundle.txt. downloadPoolFile fetches
 * "<site>/<version>.tar.gz" into the "PJL" app directory, and a background thread unpacks it into
 * a sibling folder named for the version. After unpacking, that thread saves the version in
 * SharedHelper, renames cacheable files in the new folder and deletes the other v-prefixed
 * entries. SharedHelper's stored version is the shared state: it is written only after a
 * successful unzip, and later steps read it back.
 */
package com.torbedex.app.utils

import android.os.Environment
import android.util.Log
import com.jaltavia.library.cache.H5CacheManager
import com.jaltavia.library.common.utils.FileUtil
import com.torbedex.app.common.extension.bytesToGb
import com.torbedex.app.common.extension.containsHttpsUrl
import com.torbedex.app.constants.Config
import com.torbedex.app.helper.SharedHelper
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.FileCallBack
import com.zhy.http.okhttp.callback.StringCallback
import java.io.File
import java.io.IOException
import okhttp3.Call

object DownloadUtils {
    val instance get() = this
    val TAG: String = DownloadUtils::class.java.simpleName

    /**
     * The free space of external storage is converted by bytesToGb and must be greater than 1 to
     * count as enough.
     */
    fun hasEnoughStorage(): Boolean = bytesToGb(Environment.getExternalStorageDirectory().freeSpace) > 1L

    /**
     * The new File has the same path as response, so both arguments refer to one archive.
     * Unpacking runs on a new thread, and this call returns at once.
     */
    fun unzipInBackground(response: File, version: String) {
        val file = File(response.path).apply {
            "file:${name} , ${exists()} ".logd()
        }

        Thread { unzipPoolFile(file, version, response) }.start()
    }

    /**
     * The target is a folder named after the version, beside the archive: an archive in <appDir>
     * with version "v12" unpacks to <appDir>/v12/. Any exception skips every later step, so the
     * version is not saved and the next downloadPoolFile call will try again.
     */
    private fun unzipPoolFile(file: File, version: String, response: File) {
        try {
            val unzipFolder = File(file.parent + File.separator + version + File.separator)
            Log.d(TAG, "unzipFolder - ${unzipFolder.path}")
            CompressUtils.unzip(response, unzipFolder.path)
            file.delete()
            // The version must be saved first, because the rename and the cleanup below read it
            // back from SharedHelper. Skipping it in the cleanup keeps the folder just unpacked.
            SharedHelper.savePwaVersion(version)
            updateImageNamesAsync("PJL", SharedHelper.getPwaVersion())
            deletePoolFolders(SharedHelper.getPwaVersion())
            Log.d(TAG, "Unzip Folder = ${unzipFolder.absolutePath}, ${unzipFolder.exists()}")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            e.printStackTrace()
        }
    }

    /**
     * The list holds the names of entries directly inside the "PJL" directory that start with 'v'
     * followed by a digit, minus skipVersion. With children v10, v11 and other, and skip "v11",
     * only v10 is listed. An empty skipVersion lists every v-prefixed entry. The list is built on
     * the caller's thread; only the deletion is moved to a new thread.
     */
    fun deletePoolFolders(skipVersion: String) {
        val fromPath = FileUtil.getAppDir("PJL")
        val fileNames = File(fromPath, "").walk().maxDepth(1)
            .filter { it.name.contains(Regex("^v[0-9]")) }
            .filter { it.name != skipVersion }
            .map { it.name }.asIterable().toList()

        Thread { deleteFilesNamed(fileNames, fromPath) }.start()
    }

    /**
     * Each name is resolved against path and removed recursively. Errors are caught per entry, so
     * one failure does not stop the rest.
     */
    private fun deleteFilesNamed(fileNames: List<String>, path: String) {
        Log.d(TAG, "deleteFilesNamed start")
        fileNames.forEach { fileName ->
            Log.d(TAG, "fileNames - $fileName")
            try {
                val file  = File(path, fileName)
                if (file.exists()){
                    Log.d(TAG, "del fileNames - $fileName , ${file.path}")
                    file.deleteRecursively()
                }
            } catch (ioException: IOException) {
                Log.e(TAG, "IOException: $ioException")
            } catch (e: Exception) {
                Log.e(TAG, "Exception: $e")
            }
        }
        Log.d(TAG, "deleteFilesNamed end")
    }

    /**
     * The walk covers every depth under path. Each qualifying file is renamed inside its own
     * directory to the name returned by replaceImageExtensionName. A failed rename is only logged,
     * and the file keeps its old name.
     */
    private fun updateImageNames(
        path: String
    ) {
        File(path).walk().forEach {
            if (it.isFile) {
                try {
                    // Names ending in '_' are left alone, even when they contain a cacheable
                    // extension.
                    if (isCacheable(it.name)
                        && it.name.last() != '_'
                    ) {
                        Log.d(TAG, "updateImageName  - ${it.name} , ${it.path} ${it.parent}")
                        val newFile = File(it.parent, with(H5CacheManager) { it.name.replaceImageExtensionName() })
                        val success = it.renameTo(newFile)
                        Log.d(TAG, "updateImageName ✅ success:$success - ${newFile.name} , ${newFile.path}")
                    } else {
                        Log.d(TAG, "updateImageName ❌ - ${it.name} , ${it.path}")
                    }
                } catch (ioException: IOException) {
                    Log.e(TAG, "IOException: $ioException")
                } catch (e: Exception) {
                    Log.e(TAG, "Exception: $e")
                }
            }
        }
        Log.d(TAG, "updateImageNames end")
    }

    fun updateImageNamesAsync(
        site: String,
        version: String
    ) {
        // For site "PJL" and version "v12", the folder is the app directory "PJL/v12". This is the
        // same folder unzipPoolFile fills.
        val path = FileUtil.getAppDir(site + "/" + version)
        Thread { updateImageNames(path) }.start()
    }

    fun downloadPoolFile(version: String?) {
        if (version.isNullOrEmpty()) return
        val zipUrl = Config.getSite() + "/" + version + ".tar.gz"
        if (!zipUrl.containsHttpsUrl()) return

        // 直接用 SP 判斷
        val currentVersion = SharedHelper.getPwaVersion()
        if (currentVersion == version) return

        // When space is low, every v-prefixed entry is deleted, including the one for the current
        // version, and nothing is downloaded.
        if (!hasEnoughStorage()) {
            deletePoolFolders("")
            return
        }

        "下載pwa資源包 - $zipUrl".logd()
        // This catch only covers building and starting the request. Network failures arrive in
        // onError and are only logged.
        try {
            val call = OkHttpUtils
                .get()
                .url(zipUrl)
                .build()
            call.execute(
                object : FileCallBack(
                    FileUtil.getAppDir("PJL"), FileUtil.getFileName(zipUrl)
                ) {
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        Log.e(TAG, e.toString())
                    }

                    override fun onResponse(response: File, id: Int) {
                        unzipInBackground(response, version)
                    }
                }
            )
        } catch (e: Exception) {
            e.toString().loge()
        }
    }

    /**
     * The callback is never called when the context is not ready, the URL check fails, or the
     * request errors.
     */
    fun fetchPwaVersion(callback: (String) -> Unit) {
        if (!AppUtils.isContextReady()) return
        val versionURL = Config.getSite() + "/bundle.txt"
        if (!versionURL.containsHttpsUrl()) return
        try {
            OkHttpUtils
                .get()
                .url(versionURL)
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call?, e: Exception?, id: Int) {
                        Log.e(TAG, e.toString())
                    }

                    override fun onResponse(version: String?, id: Int) {
                        Log.d(TAG, "onResponse bundle.txt")
                        // Text that starts with 'v' is passed on with all '\n' removed, so "v12\n"
                        // becomes "v12". Any other text, or null, becomes "".
                        val ver = if (version?.firstOrNull()?.toString() == "v") {
                            version.replace("\n", "")
                        } else null
                        callback(ver ?: "")
                    }
                })
        } catch (e: Exception) {
            e.toString().loge()
        }
    }

    /**
     * The argument is a whole file name, matched by substring against each entry of
     * H5CacheManager.extensionArray. A name that contains an entry anywhere, not only at its end,
     * counts as cacheable.
     */
    fun isCacheable(extension: String): Boolean {
        H5CacheManager.extensionArray.forEach {
            if (extension.contains(it)) return true
        }
        return false
    }
}
