package com.jaltavia.library.network

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.jaltavia.library.common.state.State
import com.torbedex.app.startApiServer
import com.torbedex.app.waitFor
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

const val TOKEN = "Bearer t1"

fun json(s: String): JsonElement = JsonParser.parseString(s)

// The library's calls against a server that answers the replies queued for it, in order.
@RunWith(RobolectricTestRunner::class)
abstract class ApiTest {
    lateinit var server: MockWebServer
    val loadState = MutableLiveData<State>()
    val states = mutableListOf<Int>()

    @Before
    fun startServer() {
        server = startApiServer(QueueDispatcher())
        loadState.observeForever { states.add(it.code) }
    }

    @After
    fun stopServer() = server.shutdown()

    fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    fun taken(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    // Serves reply to the call that run starts; gives its recorded request and posted result.
    fun <T> call(reply: String, run: (MutableLiveData<T>) -> Unit): Pair<RecordedRequest, T> {
        val liveData = MutableLiveData<T>()
        reply(reply)
        run(liveData)
        waitFor { liveData.value != null }
        return taken() to liveData.value!!
    }

    // Checks the request line, the token and the body sent (if given), and that the result is the
    // reply, parsed; gives the request.
    fun <T> tokenCall(line: String, reply: String, sent: String? = null, token: String? = TOKEN, run: (MutableLiveData<T>) -> Unit): RecordedRequest {
        val (request, result) = call(reply, run)
        assertEquals(line to token, request.line() to request.getHeader("Authorization"))
        sent?.let { assertEquals(json(it), request.bodyJson()) }
        assertEquals(json(reply), Gson().toJsonTree(result))
        return request
    }
}

fun RecordedRequest.line() = "$method ${requestUrl!!.encodedPath}"

fun RecordedRequest.bodyJson(): JsonElement = json(body.readUtf8())
