/*
 * Tests the competition repository's polling against one MockWebServer shared by the whole class.
 * The dispatcher records every path and answers with the first reply whose key prefixes it, or
 * 404, so a test swaps replies to change what the next poll sees. setUp clears the repository's
 * static maps and calls initial; tearDown stops polling so no poll runs into the next test.
 */
package com.jaltavia.library.competitionlabs

import android.os.Looper
import com.torbedex.app.waitFor
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClApiRepositoryTest {
    companion object {
        // ClRetrofitFactory keeps the first workspace URL, so one server serves the whole class.
        var replies: Map<String, String> = emptyMap()
        /**
         * A concurrent queue, because dispatcher threads add paths while the test thread counts
         * them.
         */
        val paths = ConcurrentLinkedQueue<String>()
        val server: MockWebServer by lazy {
            MockWebServer().apply {
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse {
                        paths.add(request.path!!)
                        // Keys are tried in map order. mapOf keeps insertion order, and adding an
                        // existing key with + replaces its value in the same position.
                        return replies.entries.firstOrNull { request.path!!.startsWith(it.key) }
                            ?.let { MockResponse().setBody(it.value) } ?: MockResponse().setResponseCode(404)
                    }
                }
                start()
            }
        }

        @JvmStatic
        @AfterClass
        fun shutdown() = server.shutdown()

        /**
         * Competition JSON with an ad URL in its metadata and one product, the game id.
         */
        fun competition(id: String, game: String) =
            """{"id":"$id","label":"L","scheduledStart":"2024-01-01T00:00:00.000+0000","scheduledEnd":"",
               "metadata":{"adURL":"https://ad/$id"},"products":[{"productRefID":"$game"}]}"""

        /**
         * Contest JSON. The tests treat status 2 as running and 3 as not running, and the rewards
         * give 12.34 to ranks 1 and 2 and 10.0 to rank 3.
         */
        fun contest(id: String, comp: String, status: Int) =
            """{"data":[{"id":"$id","competitionID":"$comp","statusCode":$status,"rewards":[
               {"rewardRank":[1,2],"value":12.34,"unitOfMeasure":{"symbol":"$"}},
               {"rewardRank":[3],"value":10.0,"unitOfMeasure":{"symbol":"$"}}]}]}"""
    }

    @Before
    fun setUp() {
        paths.clear()
        ClApiRepository.competitions.clear()
        ClApiRepository.contestsMap.clear()
        ClApiRepository.leaderBoardsMap.clear()
        ClApiRepository.messageMap.clear()
        ClApiRepository.initial(server.url("/").toString(), "key")
    }

    @After
    fun tearDown() = ClApiRepository.stopUpdate()

    @Test
    fun pollingFillsCompetitionStateAndStops() {
        replies = mapOf(
            "/competitions" to """{"data":[${competition("c1", "g1")}]}""",
            "/contests?competitionId=c1" to contest("k1", "c1", 2),
            "/contests/k1/leaderboard" to """{"data":[{"memberRefID":"u1"},{"memberRefID":"me"}]}""",
            "/members/reference/me/messages" to """{"data":[{"id":"m1"}]}""",
        )
        ClApiRepository.startUpdate("me")
        waitFor { ClApiRepository.leaderBoardsMap["c1"] != null && ClApiRepository.messageMap.containsKey("m1") }
        // The first recorded request carries the key given to initial as X-API-KEY.
        assertEquals("key", server.takeRequest().getHeader("X-API-KEY"))

        // 12.34 is shown with one decimal as 12.3 and 10.0 as 10, each followed by the symbol;
        // rank 4 has no reward, so the result is empty.
        assertEquals("12.3$", ClApiRepository.getPrize("c1", 2))
        assertEquals("10$", ClApiRepository.getPrize("c1", 3))
        assertEquals("", ClApiRepository.getPrize("c1", 4))
        assertEquals(2, ClApiRepository.getLeaderBoardForGame("g1").size)
        assertEquals("me", ClApiRepository.getMyLeaderBoardForGame("g1")!!.memberRefID)
        val detail = ClApiRepository.getClDetailData("c1")!!
        // displayStartDate and start both hold the value converted from scheduledStart.
        assertEquals("1704067200", detail.displayStartDate)
        assertEquals("1704067200", detail.start)
        assertEquals("https://ad/c1", detail.externalUrl.single().url)
        assertEquals(listOf("g1"), ClApiRepository.getClDetailGameData("c1").map { it.productRefID })

        // The next poll comes after 5 s; messages accumulate.
        replies = replies + ("/members/reference/me/messages" to """{"data":[{"id":"m2"}]}""")
        // Advancing the main looper's clock fires the queued poll; its network work finishes
        // later, hence waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { ClApiRepository.messageMap.keys == setOf("m1", "m2") }
        // Two competition fetches: the first poll and the one just triggered.
        assertEquals(2, paths.count { it.startsWith("/competitions") })

        ClApiRepository.stopUpdate()
        // Fifteen more seconds spans three periods, so a count still at 2 shows that stopUpdate
        // removed the pending poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // Gives any stray background request time to land before counting.
        Thread.sleep(200)
        assertEquals(2, paths.count { it.startsWith("/competitions") })
    }

    @Test
    fun competitionThatDisappearsDropsItsContestAndLeaderboard() {
        replies = mapOf(
            "/competitions" to """{"data":[${competition("c1", "g1")},${competition("c2", "g2")}]}""",
            "/contests?competitionId=c1" to contest("k1", "c1", 2),
            // Not running: kept out of the contests, so no leaderboard is fetched for it.
            "/contests?competitionId=c2" to contest("k2", "c2", 3),
            "/contests/k1/leaderboard" to """{"data":[{"memberRefID":"me"}]}""",
            "/members/" to """{"data":[]}""",
        )
        ClApiRepository.startUpdate("me")
        waitFor { ClApiRepository.leaderBoardsMap["c1"] != null }

        replies = replies + ("/competitions" to """{"data":[${competition("c2", "g2")}]}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The second fetch of c2's contests marks the second poll; the sleep and idle let its
        // results reach the maps.
        waitFor { paths.count { it.startsWith("/contests?competitionId=c2") } == 2 }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("c2"), ClApiRepository.competitions.map { it.id })
        // c2's contest has status 3, so once c1 is dropped no contest or leaderboard remains.
        assertEquals(emptySet<String>(), ClApiRepository.contestsMap.keys + ClApiRepository.leaderBoardsMap.keys)
        assertNull(ClApiRepository.getClDetailData("c1"))
        // No leaderboard request is ever made for the non-running contest k2.
        assertFalse(paths.any { it.startsWith("/contests/k2") })
    }
}
