/*
 * Checks the cache's path and cleanup rules against real folders under the app directory for PJL.
 * The first test uses a mock server to show that refused URLs are neither answered from the cache
 * nor fetched. The second clears the file records and runs delCache.
 */
package com.jaltavia.library.cache

import android.app.Activity
import com.jaltavia.library.common.utils.FileUtil
import com.jaltavia.library.constants.GameProvider
import com.jaltavia.library.data.FileDatabase
import com.torbedex.app.waitFor
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheRulesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private val dir = FileUtil.getAppDir("PJL")

    @Test
    fun pathsLeavingTheProviderFolderAndGameScriptsAreNeitherServedNorDownloaded() {
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("net")); start() }
        // The game's cached folder, and a file beside the provider's folder that "../" would reach.
        File(dir, "PG/shared").mkdirs()
        File(dir, "secret.png_").writeText("secret")
        // %2F is an encoded slash, so the decoded path climbs two folders out of shared.
        val escape = server.url("/shared/").toString() + "..%2F..%2Fsecret.png"
        assertNull(H5CacheManager.getCacheResource(activity, escape, "PJL", GameProvider.PG, "77"))
        // Only the PWA keeps scripts; a game's .js always comes from the network.
        assertNull(H5CacheManager.getCacheResource(activity, server.url("/shared/main.js").toString(), "PJL", GameProvider.PG, "77"))
        // No request arriving within 500 ms shows that neither URL was fetched in the background.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
        server.shutdown()
    }

    @Test
    fun withNoRecordedEntriesEveryFolderButTheCurrentVersionAndUmIsRemoved() {
        // Cleared on a worker thread and joined, so delCache starts with no recorded entries.
        thread { FileDatabase.getInstance(activity).fileDao.deleteData() }.join()
        val (version, um) = listOf("v3", "um", "PG/shared").map { File(dir, it).apply { mkdirs() } }
        File(dir, "note.txt").writeText("kept")

        CacheHelper.delCache("PJL", 10, activity, "v3")

        // Deletion finishes later, so the test waits until PG is gone; plain files in the folder
        // are kept.
        waitFor { !File(dir, "PG").exists() }
        assertTrue(version.exists() && um.exists() && File(dir, "note.txt").exists())
    }
}
