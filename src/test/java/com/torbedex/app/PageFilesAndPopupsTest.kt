/*
 * Runs the app's splash and index screens under Robolectric against mock servers. It checks the
 * page's resource cache, the pool bundle update, the file chooser, and pop-up windows. Each test
 * adds its MockWebServers to servers. tearDown shuts them down, resets OkHttpUtils to a plain
 * client, and clears FileProvider's static root cache so the next test gets fresh folders.
 * startIndexPage replays the app's start order, splash first and then IndexActivity, and returns
 * the page's web view. Cache checks call shouldInterceptRequest directly and read the Room rows on
 * a worker thread through offMain. The pool tests serve a tar.gz bundle over HTTPS, using a key
 * store generated once per run by the JDK's keytool.
 */
package com.torbedex.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.*
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.internal.NativeProtocol
import com.google.firebase.analytics.FirebaseAnalytics
import com.jaltavia.library.common.utils.FileUtil
import com.jaltavia.library.constants.GameProvider
import com.jaltavia.library.data.FileDatabase
import com.jaltavia.library.data.FileModel
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.activity.view.SplashScreen
import com.torbedex.app.constants.Config
import com.torbedex.app.helper.SharedHelper
import com.torbedex.app.utils.AppUtils
import com.zhy.http.okhttp.OkHttpUtils
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.*
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.apache.commons.compress.archivers.tar.*
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

// Resource cache, pool update, file upload, pop-ups and share.
@RunWith(RobolectricTestRunner::class)
class PageFilesAndPopupsTest {
    private val servers = mutableListOf<MockWebServer>()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * File chooser answers in the order they arrive. A null entry means the page was answered with
     * null.
     */
    private val answers = mutableListOf<List<Uri>?>()
    /**
     * The array becomes a list, so answers compare by content.
     */
    private val pageCallback = ValueCallback<Array<Uri>?> { answers += it?.toList() }

    @After
    fun tearDown() {
        servers.forEach { it.shutdown() }
        // startPoolAndSplash installs a client that trusts the generated certificate, and this
        // puts a plain one back for later tests.
        OkHttpUtils.initClient(OkHttpClient())
        // Also called before the chooser test starts its page, after it changes the public
        // folders.
        forgetFileProviderRoots()
    }

    // FileProvider keeps its roots for the process, while each test here gets new folders.
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun api(vararg routes: Pair<String, () -> MockResponse>, config: String = configJson()) {
        // Every API server answers the config route with the given JSON, plus the test's own
        // routes.
        servers += startApiServer(dispatch("/api/site/config" to { configResponse(config) }, *routes))
    }

    // As the app starts: the splash applies the config (Facebook's too), then IndexActivity
    // builds its page.
    private fun startIndexPage(): Pair<IndexActivity, WebView> {
        // Cleared first, so the wait below only passes once the splash has applied its config.
        Config.oaId = ""
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        // The splash sets both of these, and waiting here keeps IndexActivity from starting before
        // they are ready.
        waitFor { Config.oaId.isNotEmpty() && FacebookSdk.isInitialized() }
        val activity = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        waitFor { activity.pwaFragment.agentWeb != null }
        return activity to activity.pwaFragment.agentWeb!!.webCreator.webView
    }

    // A page request as the WebView hands it to its client.
    private fun WebView.request(url: String) = shadowOf(this).webViewClient.shouldInterceptRequest(this, pageRequest(url))

    // Room refuses queries on the main thread, which is the test's.
    private fun <T> offMain(block: () -> T): T {
        var result: T? = null
        // join blocks until the worker finishes, so its result can be handed back to the caller.
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST") return result as T
    }

    @Test
    fun gameResourcesAreDownloadedRecordedServedWithCorsAndExpireAfterTenDays() {
        api("/shared/" to { MockResponse().setBody("sprite") })
        val dao = FileDatabase.getInstance(app).fileDao
        val pg = File(FileUtil.getAppDir("PJL"), "PG")
        // Two cached files under PG, last used 11 and 9 days ago, each with a row whose url and
        // filePath are the file's own path. The start has to drop the first and keep the second.
        val (old, recent) = listOf("old/a.png_" to 11, "recent/b.png_" to 9).map { (name, days) ->
            File(pg, name).apply {
                parentFile!!.mkdirs()
                writeText("x")
                offMain { dao.insert(FileModel().also { it.url = path; it.filePath = path; it.provider = GameProvider.PG
                    // days * 86_400_000L converts days to milliseconds. For 11 days that is
                    // 950,400,000 ms before now.
                    it.lastAccessTime = System.currentTimeMillis() - days * 86_400_000L }) }
            }
        }
        val (_, webView) = startIndexPage()
        // The whole folder of the old file goes, and its row goes with it.
        waitFor { !old.parentFile!!.exists() }
        assertTrue(recent.exists())
        assertNull(offMain { dao.getDataByUrl(old.path) })

        // Opening a PG game makes later requests be cached under the PG folder.
        webView.request("${Config.baseUrl}/game/play?provider_id=PG&game_id=77")
        val url = servers[0].url("/shared/img/c.png").toString()
        // A first request gets null, so the WebView loads the URL itself while the file is fetched
        // and recorded.
        assertNull(webView.request(url))
        // The file keeps the URL's path under the provider folder, with an underscore added:
        // /shared/img/c.png becomes PG/shared/img/c.png_.
        waitFor { offMain { dao.getDataByUrl(url) }?.filePath == File(pg, "shared/img/c.png_").path }
        // Once the file is recorded, the same URL is served from it, with an open CORS header.
        val hit = webView.request(url)!!
        assertEquals("sprite", hit.data.reader().readText())
        assertEquals("*", hit.responseHeaders["access-control-allow-origin"])
        assertTrue(AppUtils.isContextReady())

        // A percent-encoded name is saved decoded, as the cache looks it up.
        val encoded = servers[0].url("/shared/img/%E1%BA%A3nh.png").toString()
        assertNull(webView.request(encoded))
        // The row is inserted once the file is written, under the decoded URL.
        waitFor { offMain { dao.getDataByUrl(URLDecoder.decode(encoded, "UTF-8")) }?.filePath == File(pg, "shared/img/ảnh.png_").path }
        // The second request finds the row under the decoded URL and serves the saved file.
        assertEquals("sprite", webView.request(encoded)!!.data.reader().readText())
    }

    /**
     * Builds a gzip-compressed tar in memory with index.js and img/logo.png, as a pool version's
     * archive.
     */
    private fun poolArchive() = Buffer().also { out ->
        TarArchiveOutputStream(GzipCompressorOutputStream(out.outputStream())).use { tar ->
            mapOf("index.js" to "app()", "img/logo.png" to "logo").forEach { (name, text) ->
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
                // The entry size set above has to equal the bytes written here. text.length
                // matches only because both texts are ASCII.
                tar.write(text.toByteArray())
                tar.closeArchiveEntry()
            }
        }
    }

    // The pool site over HTTPS (the app fetches it only from https URLs), trusted by the
    // downloads' client; the config names it, and the splash starts the update.
    private fun startPoolAndSplash(version: String) = MockWebServer().apply {
        // false: the server does not tunnel through a proxy.
        useHttps(tls.socketFactory, false)
        // bundle.txt gives the version followed by a newline, and the archive is served at
        // /<version>.tar.gz.
        dispatcher = dispatch("/bundle.txt" to { MockResponse().setBody("$version\n") }, "/$version.tar.gz" to { MockResponse().setBody(poolArchive()) })
        start(InetAddress.getByName("127.0.0.1"), 0)
        servers += this
        OkHttpUtils.initClient(OkHttpClient.Builder().sslSocketFactory(tls.socketFactory, trust).build())
        // The config's pool address is replaced with this server's base URL, minus its trailing
        // slash, so the splash fetches from here.
        api(config = configJson { it.replace("https://pool.torbedex.example", url("/").toString().trimEnd('/')) })
        Robolectric.buildActivity(SplashScreen::class.java).setup()
    }

    @Test
    fun newPoolVersionIsUnpackedRenamedForTheCacheAndReplacesOlderOnes() {
        val pjl = FileUtil.getAppDir("PJL")
        File(pjl, "v1/index.js").apply { parentFile!!.mkdirs() }.writeText("old")
        SharedHelper.savePwaVersion("v1")
        startPoolAndSplash("v2")

        // img/logo.png is expected as logo.png_, while index.js keeps its name. v1 has to be gone
        // once v2 is saved.
        waitFor { SharedHelper.pwaVersion == "v2" && File(pjl, "v2/img/logo.png_").exists() && !File(pjl, "v1").exists() }
        assertEquals("app()", File(pjl, "v2/index.js").readText())
        // The downloaded archive is deleted after unpacking.
        assertFalse(File(pjl, "v2.tar.gz").exists())
        // The page, back in the lobby, gets pool files from the new version's folder.
        val (_, webView) = startIndexPage()
        webView.request("${Config.baseUrl}/game/logout?")
        // /pool/img/logo.png is read from the current version's v2/img/logo.png_.
        assertEquals("logo", webView.request("https://pool.torbedex.example/pool/img/logo.png")!!.data.reader().readText())
    }

    @Test
    fun unchangedPoolVersionDownloadsNothing() {
        SharedHelper.savePwaVersion("v2")
        Config.accessToken = ""
        val pool = startPoolAndSplash("v2")

        waitFor { Config.accessToken == "v2" }
        // Only the version file is fetched. No second request comes within 500 ms, so no archive
        // was downloaded.
        assertEquals("/bundle.txt", pool.takeRequest().path)
        assertNull(pool.takeRequest(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun fileChooserOffersGalleryAndCameraAndHandsBackThePickedFileOrThePhoto() {
        api()
        // With the camera permission granted and a capture activity registered, the chooser offers
        // the camera as well.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // On a device the shared folders lie in external storage, Pictures among them.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        // Cleared again after the public folder has moved, so FileProvider reads its roots anew
        // when the page starts.
        forgetFileProviderRoots()
        val (activity, webView) = startIndexPage()

        // Each chooser: the gallery, and the camera writing to a new photo file.
        fun choose(): Pair<Intent, Uri> {
            // Returning true means the app has taken the callback and will answer it.
            assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, pageCallback, null))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            val gallery = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_PICK to "image/*", gallery.action to gallery.type)
            // The single initial intent is the capture intent, and its EXTRA_OUTPUT is the photo
            // URI the camera would write to.
            val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            return chooser to capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        }
        val picked = Uri.parse("content://media/external/images/media/5")
        // First chooser: the gallery result's data URI has to come back to the page unchanged.
        shadowOf(activity).receiveResult(choose().first, Activity.RESULT_OK, Intent().setData(picked))
        val (chooser, photo) = choose()
        // The photo URI comes from the app's FileProvider authority.
        assertEquals("com.th1games.pjl.fileProvider", photo.authority)
        // Second chooser: the camera returns no data, so the page has to get the photo URI that
        // was created for it. Only its last path segment is compared.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)

        assertEquals(picked, answers[0]!!.single())
        assertEquals(photo.lastPathSegment, answers[1]!!.single().lastPathSegment)
    }

    @Test
    fun deniedCameraAnswersTheFileChooserWithNull() {
        api()
        val (activity, webView) = startIndexPage()
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, pageCallback, null)
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        // The permission request is answered by hand with DENIED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { answers.isNotEmpty() }

        // The page gets exactly one answer, and it is null.
        assertEquals(listOf<List<Uri>?>(null), answers)
        // Denied for good: the app's settings page opens, and no chooser.
        val started = generateSequence { shadowOf(activity).nextStartedActivity?.action }.toList()
        assertTrue(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in started)
        assertFalse(Intent.ACTION_CHOOSER in started)
    }

    // The page opens a new window; its first URL goes to the pop-up's client.
    private fun openPopup(webView: WebView, url: String) {
        val transport = webView.WebViewTransport()
        // onCreateWindow gets the transport inside a Message, has to return true, and puts the
        // pop-up web view into it.
        assertTrue(shadowOf(webView).webChromeClient!!.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView
        // Returning true means the pop-up's client handles the URL instead of loading it.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, url))
    }

    @Test
    fun facebookShareLinkOpensShareDialogAndReportsOutcomeOtherLinksOpenBrowser() {
        api()
        // Granted at install on a device; the Facebook app is there.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.facebook.katana"; applicationInfo = ApplicationInfo().apply { packageName = "com.facebook.katana" } })
        val (activity, webView) = startIndexPage()

        // The share URL carries app_id, href and hashtag, and the asserts below check that each
        // one reaches the Facebook SDK.
        openPopup(webView, "https://m.facebook.com/dialog/share?app_id=555&href=https%3A%2F%2Fplay.torbedex.example%2Fr%2F9&hashtag=%23torbedex")
        // The URL's app_id becomes the SDK's application id.
        assertEquals("555", FacebookSdk.getApplicationId())
        // Facebook can't be reached here: what the SDK was handed is read from its dialog's intent.
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(FacebookActivity::class.java.name, dialog.component!!.className)
        val share = dialog.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS)!!.getBundle("params")!!
        assertEquals("https://play.torbedex.example/r/9" to "#torbedex", share.getString("link") to share.getString("hashtag"))
        // Events are cleared, so the single check below sees only the share outcome.
        val events = FirebaseAnalytics.getInstance(activity).events.apply { clear() }
        // A protocol result with an empty bundle and no error stands for a completed share, logged
        // with STATUS SUCCESS.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, Bundle(), null))
        assertEquals("share_dialog" to "SUCCESS", events.single().let { it.first to it.second!!.getString("STATUS") })

        // Any other pop-up URL opens in a browser as ACTION_VIEW.
        openPopup(webView, "https://promo.example/page")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://promo.example/page", browser.action to browser.dataString)
    }

    companion object {
        private val store by lazy {
            // Only a free file name is needed, so the temp file is deleted and keytool creates it.
            val file = File.createTempFile("pool", ".p12").apply { delete() }
            ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-alias", "pool",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor()
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret".toCharArray()) } }
        }
        private val trust by lazy {
            // Trusts the generated certificate. The HTTPS server's context and the downloads'
            // OkHttp client both use it.
            TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers[0] as X509TrustManager
        }
        private val tls by lazy {
            val keys = KeyManagerFactory.getInstance("SunX509").apply { init(store, "secret".toCharArray()) }
            // The server's TLS context, with the generated key pair as its identity and the same
            // trust manager.
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, arrayOf(trust), null) }
        }
    }
}
