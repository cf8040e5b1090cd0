/*
 * Checks GameRepository's search and game calls against queued replies: tokenCall verifies each
 * request line and token and that the posted result equals the reply, parsed. The Rx variants are
 * read through streamed, which subscribes and waits for an item before reading the request.
 */
package com.jaltavia.library.network

import com.jaltavia.library.common.state.StateType.SUCCESS
import com.jaltavia.library.network.repository.GameRepository
import com.torbedex.app.waitFor
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GameApiTest : ApiTest() {
    /**
     * One option reply reused as the single option and as a value in the all-options map.
     */
    private val option = """{"demo":1,"id":"g1","limited_bonus":0,"portrait":1,"timestamp":0,"url":"u"}"""

    @Test
    fun searchCallsSendTheirQueriesAndPostTheReplies() {
        val repo = GameRepository(loadState)
        tokenCall("GET /api/game/search/home", """{"tags":[]}""") { repo.SearchGameHome(TOKEN, it) }
        val tags = """{"result":[{"id":"7"}]}"""
        // A text search sends q; the default tag search sends no query at all.
        assertEquals("q=slot", tokenCall("GET /api/game/search/tags", tags) { repo.SearchGameTag(TOKEN, "slot", it) }.requestUrl!!.query)
        assertNull(tokenCall("GET /api/game/search/tags", tags) { repo.SearchDefaultGameTag(TOKEN, it) }.requestUrl!!.query)

        // A null query is left out and each true flag becomes 1 under clickDefault or click, while
        // false flags are omitted.
        val params = repo.getListPram("7", "2", null, true, false)
        assertEquals(mapOf("id" to "7", "index" to "2", "clickDefault" to "1"), params)
        assertEquals(mapOf("id" to "7", "index" to "2", "q" to "slot", "click" to "1"), repo.getListPram("7", "2", "slot", false, true))
        val list = tokenCall("GET /api/game/search/list", """{"result":["g1"],"traceId":"tr"}""") { repo.SearchGameList(TOKEN, params, it) }
        // Rebuilds the sent query as a map to show the URL carries exactly these params.
        assertEquals(params, list.requestUrl!!.let { url -> url.queryParameterNames.associateWith { url.queryParameter(it) } })

        val trace = json("""{"traceId":"tr","click":1}""").asJsonObject
        tokenCall("POST /api/game/search/trace", "{}", trace.toString()) { repo.SearchGameTrace(TOKEN, trace, it) }
        // Five search calls were made, each posting SUCCESS once.
        assertEquals(List(5) { SUCCESS }, states) // no LOADING
    }

    // Serves reply to the stream; gives the request line and the streamed item.
    private fun <T : Any> streamed(reply: String, stream: Observable<T>): Pair<String, T> {
        var item: T? = null
        reply(reply)
        stream.subscribe { item = it }
        // The wait ends at the first item the stream gives.
        waitFor { item != null }
        return taken().line() to item!!
    }

    @Test
    fun gameCallsSendTheirRequestsAndPostTheReplies() {
        val repo = GameRepository(loadState)
        tokenCall("GET /api/v2/game/options", """{"g1":$option}""") { repo.getALLGameOption(TOKEN, it) }
        tokenCall("GET /api/v2/game/options/g1", option) { repo.GetGameOptionV2(TOKEN, "g1", it) }
        tokenCall("GET /api/v2/game/sha", """{"sha":"abc"}""") { repo.getShaData(TOKEN, it) }
        tokenCall("GET /api/v2/game/categories/c3", """{"games":["g1"]}""") { repo.getGameCategory(TOKEN, "c3", it) }
        tokenCall("GET /api/v2/game/status", """{"maintain":["p1"]}""") { repo.GetGameStatusV2(TOKEN, it) }
        tokenCall("POST /api/game/p1/logout", "{}") { repo.GameLogout(TOKEN, "p1", it) }

        val (all, options) = streamed("""{"g1":$option}""", repo.GetALLGameOption(TOKEN))
        // The all-options stream yields a map keyed by game id.
        assertEquals("GET /api/v2/game/options" to "u", all to options["g1"]!!.url)
        val (one, game) = streamed(option, repo.GetGameOption(TOKEN, "g1"))
        assertEquals("GET /api/v2/game/options/g1" to 1, one to game.portrait)
    }
}
