/*
 * Runs DomainSwitchRepo against local mock servers: initial fetches a host file, checks the listed
 * hosts' health endpoint and reports the fastest healthy one, and startUpdate repeats the check on
 * the main looper each minute until stopUpdate. Reports are kept as strings so one list shows
 * host, initial flag and failures in arrival order. The repo is called statically and keeps its
 * host between tests, so initial clears it first and tearDown stops polling and shuts every
 * server.
 */
package com.jaltavia.library.hostswitch

import android.os.Looper
import com.jaltavia.library.model.DomainHost
import com.jaltavia.library.model.ErrorBean
import com.torbedex.app.waitFor
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DomainSwitchRepoTest {
    private val servers = mutableListOf<MockWebServer>()
    private val reports = mutableListOf<String>()
    private val callback = object : DomainSwitchRepo.HostCheckCallBack {
        override fun onHostCheck(host: String, isInitialLize: Boolean) {
            reports.add("$host $isInitialLize")
        }

        override fun onHostCheckFail(errorBean: ErrorBean?, isInitialLize: Boolean) {
            reports.add("fail $isInitialLize")
        }
    }

    // Answers every request alike.
    private fun server(response: () -> MockResponse) = MockWebServer().apply {
        // The path is ignored, so a server used for the host file or a health check gets the same
        // reply for any request.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response()
        }
        start()
        // Kept so tearDown can shut it down.
        servers.add(this)
    }

    private fun health(code: Int = 200, delayMs: Long = 0) = server {
        // The delay holds back the headers, so a host given a larger delay finishes its health
        // check later.
        MockResponse().setResponseCode(code).setBody("{}").setHeadersDelay(delayMs, TimeUnit.MILLISECONDS)
    }

    // Starts the repo with a host file that lists the hosts, and waits until it is read.
    private fun initial(vararg hosts: String) {
        // Clears a host left by an earlier test, so the wait below sees only this file's result.
        DomainSwitchRepo.setDomainHost(null)
        val list = hosts.joinToString(",") { "\"$it\"" }
        val file = server { MockResponse().setBody("""{"host":[$list]}""") }
        DomainSwitchRepo.initial(file.url("/hosts.json").toString(), callback)
        waitFor { DomainSwitchRepo.getDomainHost() != null }
    }

    @After
    fun tearDown() {
        DomainSwitchRepo.stopUpdate()
        servers.forEach { it.shutdown() }
    }

    @Test
    fun pollingReportsTheFastestHealthyHostEveryMinuteUntilStopped() {
        val slow = health(delayMs = 400)
        val fast = health()
        initial("http://127.0.0.1:${slow.port}", "http://localhost:${fast.port}")
        // The host file's hosts are checked at once.
        waitFor { reports.size == 1 }
        // The report names the host alone, without scheme or port; the 400 ms host loses to the
        // undelayed one.
        assertEquals("localhost true", reports[0])
        // The health check carries a ts query parameter.
        assertTrue(fast.takeRequest().path!!.startsWith("/health?ts="))

        // startUpdate checks at once, reporting with the initial flag false.
        DomainSwitchRepo.startUpdate()
        waitFor { reports.size == 2 }
        assertEquals("localhost false", reports[1])

        // A minute of looper time fires the next scheduled check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitFor { reports.size == 3 }
        assertEquals("localhost false", reports[2])

        DomainSwitchRepo.stopUpdate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        // The sleep gives any request still sent after stopUpdate time to arrive before counting.
        Thread.sleep(300)
        // The slow host saw only three checks: the initial one, the one at start and the one a
        // minute later.
        assertEquals(3, slow.requestCount)
        assertEquals(3, reports.size)
    }

    @Test
    fun nonOkHostsAreLeftOutAndNoneOkIsAFailure() {
        val okSlow = health(delayMs = 300)
        val failing = health(code = 500)
        // An empty host file leaves nothing to check; the hosts come from the direct calls below.
        initial()

        DomainSwitchRepo.checkAllHost(DomainHost(listOf("http://127.0.0.1:${okSlow.port}", "http://localhost:${failing.port}")), true)
        waitFor { reports.size == 1 }
        // The 500 host is left out although it answers first, so the slower healthy host wins.
        assertEquals("127.0.0.1 true", reports[0])

        DomainSwitchRepo.checkAllHost(DomainHost(listOf("http://localhost:${failing.port}")), false)
        waitFor { reports.size == 2 }
        // With no host answering OK, the fail callback fires with the flag passed in.
        assertEquals("fail false", reports[1])
    }

    @Test
    fun hostFileFailureIsReportedAndAnEmptyListChecksNothing() {
        val missing = server { MockResponse().setResponseCode(404) }
        // A 404 for the host file is reported as a failure with the initial flag true.
        DomainSwitchRepo.initial(missing.url("/hosts.json").toString(), callback)
        waitFor { reports.isNotEmpty() }
        assertEquals(listOf("fail true"), reports)

        initial()
        DomainSwitchRepo.startUpdate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // A minute of polling an empty list adds no report, neither success nor failure.
        assertEquals(listOf("fail true"), reports)
    }
}
