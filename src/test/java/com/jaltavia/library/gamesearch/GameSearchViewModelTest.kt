/*
 * Drives GameSearchViewModel against a mock server keyed by request path: on start it loads the
 * default tags and the home result, typed text waits 500 ms before a tag search, and Enter or a
 * click fetches the game list and posts a trace. The main looper is advanced by hand for that
 * wait, while waitFor polls for network results, and recorded requests are read back to check
 * their queries and trace bodies.
 */
package com.jaltavia.library.gamesearch

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import com.google.gson.JsonParser
import com.jaltavia.library.model.GameTagSearchItem
import com.torbedex.app.dispatch
import com.torbedex.app.startApiServer
import com.torbedex.app.waitFor
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val S = "/api/game/search/"

@RunWith(RobolectricTestRunner::class)
class GameSearchViewModelTest {
    private lateinit var server: MockWebServer
    private lateinit var vm: GameSearchViewModel
    private val opened = mutableListOf<String>()

    /**
     * Builds a tag search reply with one item per id, each with null i18n.
     */
    private fun tags(vararg ids: String) =
        MockResponse().setBody("""{"result":[${ids.joinToString(",") { """{"id":"$it","i18n":null}""" }}]}""")

    @Before
    fun setUp() {
        // The wait query holds its body back three seconds, so a tag search can still be loading
        // when the input changes.
        server = startApiServer(dispatch(
            "${S}tags?q=slot" to { tags("t9") },
            "${S}tags?q=wait" to { tags("w1").setBodyDelay(3, TimeUnit.SECONDS) },
            "${S}tags?q=" to { tags() },
            "${S}tags" to { tags("d1", "d2", "d3", "d4") },
            "${S}home" to { MockResponse().setBody("""{"hot":["g0"]}""") },
            "${S}list" to { MockResponse().setBody("""{"result":["g1","g2"],"traceId":"tr1"}""") },
            "${S}trace" to { MockResponse().setBody("{}") },
        ))
        vm = GameSearchViewModel(RuntimeEnvironment.getApplication())
        vm.viewControllerInterface = object : GameSearchViewModel.ViewControllerInterface {
            override fun getToken() = "tok"
            override fun openGame(code: String) { opened.add(code) }
            override fun optionClick(view: View?) {}
            override fun closeKeyboard() {}
            override fun showKeyboard() {}
        }
        // initialTab sends the default tag and home requests; waiting for the home result starts
        // each test after both loads.
        vm.initialTab()
        waitFor { vm.gameHomeResult.value != null }
    }

    @After
    fun tearDown() = server.shutdown()

    // The next request to the path, skipping others.
    private fun take(path: String): RecordedRequest =
        generateSequence { server.takeRequest(5, TimeUnit.SECONDS)!! }.first { it.path!!.startsWith("$S$path") }

    private fun type(text: String) {
        vm.searchQueryText.value = text
        // Sets the bound text first, then fires the text watcher the way the input field would.
        vm.onTextChanged.onTextChanged(text, 0, 0, text.length)
    }

    /**
     * Advances the paused main looper, running any delayed search that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The action listener must report IME_ACTION_SEARCH as handled.
     */
    private fun enter() = assertTrue(vm.onImeAction.onEditorAction(null, EditorInfo.IME_ACTION_SEARCH, null))

    @Test
    fun focusTypeEnterAndPickAGameSendTheTrace() {
        // The first tags request is the default load, carrying the token the view controller
        // gives.
        assertEquals("tok", take("tags").getHeader("Authorization"))
        assertEquals(listOf("d1", "d2", "d3", "d4"), vm.defaultTabTagList.value!!.map { it.id })

        // Focusing the empty input shows the default tags as suggestions.
        vm.onFocusChangeListener.onFocusChange(null, true)
        assertEquals(listOf("d1", "d2", "d3", "d4"), vm.tagList.value!!.map { it.id })

        // Each keystroke restarts the 500 ms wait.
        type("sl")
        idle(300)
        type("slot")
        idle(300)
        // 600 ms after the first key but only 300 after the last, nothing has been searched yet.
        assertEquals("", vm.currentSearchText.value)
        idle(200)
        // Another 200 ms makes 500 since the last key, so the text is committed.
        assertEquals("slot", vm.currentSearchText.value)
        // The committed text sends tags?q=slot, answered with the single tag t9.
        waitFor { vm.tagList.value!!.map { it.id } == listOf("t9") && vm.tagsLoading.value == false }

        enter()
        val list = take("list").requestUrl!!
        // Enter lists games for the first suggested tag: its id, index 0 and the query, with
        // neither click flag.
        assertEquals(listOf("t9", "0", "slot", null, null), listOf("id", "index", "q", "click", "clickDefault").map { list.queryParameter(it) })
        waitFor { vm.gameCodeList.value == listOf("g1", "g2") }

        // Picking g2 at position 1 opens it and posts a trace joining the list's traceId, the
        // query, the tag with its index and the game with its index.
        vm.onGameItemClick.onItemClick("g2", 1)
        assertEquals(listOf("g2"), opened)
        val trace = JsonParser.parseString(take("trace").body.readUtf8()).asJsonObject
        assertEquals("tr1 slot t9 0 g2 1 NONE", listOf("traceId", "query", "tagId", "tagIndex", "gameCode", "gameCodeIndex", "traceType")
            .joinToString(" ") { trace[it].asString })

        // Enter before the wait is over acts on the new text, not on the last search's tag.
        type("zzz")
        enter()
        assertEquals("zzz", JsonParser.parseString(take("trace").body.readUtf8()).asJsonObject["query"].asString)
    }

    @Test
    fun clearingTheInputWhileATagSearchWaitsEndsItsLoading() {
        waitFor { vm.defaultTabTagList.value != null }
        type("wait")
        // After the 500 ms wait the slow search is sent, and its three-second reply keeps loading
        // on.
        idle(500)
        assertEquals(true, vm.tagsLoading.value)
        // Clearing the input must end loading without waiting for that reply.
        type("")
        idle(500)
        assertEquals(false, vm.tagsLoading.value)
    }

    @Test
    fun noMatchFallsBackToThreeDefaultsAndClicksMarkHowTheTagWasChosen() {
        vm.onFocusChangeListener.onFocusChange(null, true)
        type("zzz")
        idle(500)
        // zzz matches no tag, so the no-result flag is set and the first three of the four
        // defaults are offered.
        waitFor { vm.isNoResult.value == true && vm.tagsLoading.value == false }
        assertEquals(listOf("d1", "d2", "d3"), vm.tagList.value!!.map { it.id })

        // Enter with no match: no result list, only the query is traced.
        enter()
        val bare = JsonParser.parseString(take("trace").body.readUtf8()).asJsonObject
        // No tag, game or index keys are sent, only these two.
        assertEquals(setOf("traceId", "query"), bare.keySet())
        assertEquals("zzz", bare["query"].asString)

        // A tag picked from the fallback list sends clickDefault=1 with the query, not click.
        vm.onSearchTagItemClick.onItemClick(GameTagSearchItem("d2", null), 1)
        val fallback = take("list").requestUrl!!
        assertEquals(listOf("d2", "1", "zzz", "1", null), listOf("id", "index", "q", "clickDefault", "click").map { fallback.queryParameter(it) })
        // The picked tag is marked selected in the default tab too, second of four.
        waitFor { vm.defaultTabTagList.value!!.map { it.isSelect() } == listOf(false, true, false, false) }

        // A click in the default tab sends only id and index; the replace makes the check ignore
        // the order of the two parameters.
        vm.onDefaultTagItemClick.onItemClick(vm.defaultTabTagList.value!![2], 2)
        assertEquals("${S}list?id=d3&index=2", take("list").path!!.replace("index=2&id=d3", "id=d3&index=2"))
    }
}
