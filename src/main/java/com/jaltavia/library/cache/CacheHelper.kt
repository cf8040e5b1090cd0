/*
 * Deletes cached directories and files for a site under its app directory and keeps the DAO's file
 * records in step. One DAO, fetched by whichever public method runs first, is shared by all later
 * calls. delCache removes records and files older than a cutoff, and calls delAllCache when no
 * record exists. delAllCache deletes every top-level directory except the one named by version,
 * then calls deleteData. The work runs on a plain thread or on GlobalScope, so callers return
 * before it finishes.
 */
package com.jaltavia.library.cache

import android.app.Activity
import android.os.Build
import android.util.Log
import com.jaltavia.library.common.utils.FileUtil
import com.jaltavia.library.data.FileDao
import com.jaltavia.library.data.FileDatabase
import java.io.File
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object CacheHelper {

    val TAG = CacheHelper::class.java.simpleName
    /**
     * Null until the first public call, then reused whatever Activity is passed later.
     */
    private var dbDao : FileDao? = null

    /**
     * Accepts directories unless their last path segment is "um"; plain files are always rejected.
     */
    private val delAllCacheFilter: (File) -> Boolean = filter@ { file ->
        if (file.absolutePath.split("/").last() == "um") {
            return@filter false
        } else if (file.isDirectory) {
            return@filter true
        }
        return@filter false
    }

    fun delAllCache(site: String,context: Activity,version: String?){
        val appDir = FileUtil.getAppDir(site)
        val dirResult: File = File(appDir, "")
        val fileNames = mutableListOf<String>()
        if (dbDao == null) dbDao = FileDatabase.getInstance(context).fileDao
        // At depth one the walk also yields dirResult itself, which passes as a directory, and the
        // names are listed on the calling thread.
        for (file in dirResult.walk().maxDepth(1).filter(delAllCacheFilter)) {
            fileNames.add(file.name)
        }
        Thread {
            Log.d(TAG,"")
            for (fileName in fileNames) {
                Log.d(TAG,"fileNames - $fileName")
                // A null version matches no name, so every collected directory is deleted.
                if (fileName == version) continue

                try {
                    val fileToDelete = File(appDir, fileName)
                    if (fileToDelete.exists()) {
                        Log.d(TAG,"del fileNames - $fileName , ${fileToDelete.path}")
                        fileToDelete.deleteRecursively()
                    }
                } catch (e: IOException) {
                    Log.d(TAG,"IOException: $e" )
                } catch (e: Exception) {
                    Log.d(TAG,"Exception: $e" )
                }
            }
            // Records are cleared after the loop even if deletions failed, since each failure is
            // caught and logged.
            GlobalScope.launch(Dispatchers.IO){
                dbDao?.deleteData()
            }
            Log.d(TAG,"")
        }.start()
    }
    fun delCache(site: String,keepDays: Int,context: Activity,version: String?){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val calendar = Calendar.getInstance()
            // With keepDays 7 the cutoff is this moment seven days ago, passed as epoch
            // milliseconds.
            calendar.add(Calendar.DATE,-keepDays)
            val dateToCompare = calendar.time

            if (dbDao == null) dbDao = FileDatabase.getInstance(context).fileDao
            GlobalScope.launch(Dispatchers.IO){
                try {
                    // An empty database means nothing is tracked: wipe all cached directories except the current version
                    val provider = dbDao?.getAllData()?.let {
                        if (it.isEmpty()) it
                        else null
                    }
                    provider?.let {
                        delAllCache(site,context,version)
                    }
                } catch (e: Exception){}
                dbDao?.getExpiredData(dateToCompare.time)?.let {
                    "remove size = ${it.size}".log()
                    for (data in it){
                        val provider = dbDao?.getDataByUrl(data?.url)?.let {
                            dbDao?.deleteItem(it)
                            it.provider
                        }
                        val file = data?.filePath?.let {File(it).run {
                            if (isFile && exists())  this
                            else null
                        }} ?: continue
                        // Remove the whole parent directory unless it is the provider's own directory
                        file.parentFile?.let {
                            // For a path ending v2/a.js, a provider id "v2" keeps the directory
                            // and deletes only a.js. Any other parent name removes the whole
                            // directory. The file is deleted on its own only when this chain gives
                            // null, not when deleteRecursively returns false.
                            if (it.isDirectory && it.name != (provider?.id ?: "")){
                                it
                            } else null
                        }?.deleteRecursively() ?: file.delete()

                    }
                }
            }
        }
    }

    fun getFileList(context: Activity){
        if (dbDao == null) dbDao = FileDatabase.getInstance(context).fileDao
        GlobalScope.launch (Dispatchers.IO){
            dbDao?.getAllData()?.let {
                "size = ${it.size}".log()
                for (data in it){
                    "max-age = ${data?.maxAgeSeconds}  expires = ${data?.expires}".log()
                }
            } ?: "size = 0❌".log("FileList🗂")
        }
    }
}
