package com.torbedex.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.jaltavia.library.JaltaviaApp
import com.jaltavia.library.JaltaviaLibrary
import java.io.File
import java.net.InetAddress
import java.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

// The port of the API URL in res/values/settings.xml (another with -DapiPort=N): the tests'
// server stands there. The library builds its API client once per test JVM, from the URL set
// before its first call.
val API_PORT = System.getProperty("apiPort")?.toInt() ?: 8089

fun startApiServer(dispatcher: Dispatcher): MockWebServer =
    MockWebServer().apply {
        this.dispatcher = dispatcher
        start(InetAddress.getByName("127.0.0.1"), API_PORT)
        JaltaviaLibrary.FrontendApiURL = url("/").toString()
        JaltaviaApp.FrontendApiURL = url("/").toString()
    }

fun configJson(edit: (String) -> String = { it }): String = edit(File("stubs/config.json").readText())

fun configResponse(json: String = configJson()): MockResponse =
    MockResponse().setBody("{\"resultValue\":\"${Base64.getEncoder().encodeToString(json.toByteArray())}\"}")

// Answers each request by its path; anything else is a 404.
fun dispatch(vararg routes: Pair<String, () -> MockResponse>) = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse =
        routes.firstOrNull { request.path!!.startsWith(it.first) }?.second?.invoke() ?: MockResponse().setResponseCode(404)
}

// Runs the main looper until the condition holds (background threads answer meanwhile).
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

// A page request as the WebView hands it to its client.
fun pageRequest(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = HashMap(headers)
}
