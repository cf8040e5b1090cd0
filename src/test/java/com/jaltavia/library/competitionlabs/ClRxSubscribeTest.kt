/*
 * Checks how ClRxSubscribe routes a game option request's result: a parsed body goes to onSuccess,
 * while an error status or an unreachable server goes to onFailed with an ErrorBean. The helper
 * subscribes, polls until either callback has set the result, and returns it, so each reply must
 * be queued before outcome runs.
 */
package com.jaltavia.library.competitionlabs

import com.jaltavia.library.model.ErrorBean
import com.jaltavia.library.model.GameOptionData
import com.jaltavia.library.network.ApiTest
import com.jaltavia.library.network.TOKEN
import com.jaltavia.library.network.repository.GameRepository
import com.torbedex.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test

class ClRxSubscribeTest : ApiTest() {

    // Subscribes to a game option request; gives what reached onSuccess or onFailed.
    private fun outcome(): Any {
        var result: Any? = null
        GameRepository(loadState).GetGameOption(TOKEN, "g1").subscribe(object : ClRxSubscribe<GameOptionData>() {
            override fun onSuccess(t: GameOptionData) { result = t }
            override fun onFailed(errorBean: ErrorBean) { result = errorBean }
        })
        // The callbacks can arrive after subscribe returns, so the result is polled rather than
        // read at once.
        waitFor { result != null }
        return result!!
    }

    @Test
    fun failuresGiveTheBodysErrorOrAnEmptyOne() {
        reply("""{"id":"g1"}""")
        assertEquals("g1", (outcome() as GameOptionData).id)
        reply("""{"error":{"code":"LIMIT","message":"Too many"}}""", 429)
        assertEquals(ErrorBean("LIMIT", message = "Too many"), outcome())
        // An empty 500 body has no error object to read, so onFailed gets a default ErrorBean.
        reply("", 500)
        assertEquals(ErrorBean(), outcome())
        // With the server gone the request itself fails, and that also reaches onFailed as an
        // empty ErrorBean.
        server.shutdown()
        assertEquals(ErrorBean(), outcome())
    }
}
