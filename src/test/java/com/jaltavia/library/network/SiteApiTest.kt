/*
 * Checks IndexRepository and AccountRepository against queued replies: the two logins go out
 * without a token, the other index calls with one, and getFreeBonus chains a fetch of the activity
 * into a claim built from its reply.
 */
package com.jaltavia.library.network

import com.jaltavia.library.common.state.StateType.SUCCESS
import com.jaltavia.library.model.AccountBean
import com.jaltavia.library.model.ConfigBean
import com.jaltavia.library.model.LoginBean
import com.jaltavia.library.model.LoginResponse
import com.jaltavia.library.model.RewardData
import com.jaltavia.library.network.repository.AccountRepository
import com.jaltavia.library.network.repository.IndexRepository
import com.torbedex.app.configResponse
import com.torbedex.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test

class SiteApiTest : ApiTest() {

    @Test
    fun indexCallsSendTheirRequestsAndPostTheReplies() {
        val repo = IndexRepository(loadState)
        val sent = """{"provider":"phone","username":"u1","password":"p1","countryCode":"66","phone":"08"}"""
        // Passing null as the token asserts that login sends no Authorization header.
        tokenCall<LoginResponse>("POST /api/account/login", """{"token":"t9"}""", sent, null) { repo.login(LoginBean("phone", "u1", "p1", "66", "08"), it) }

        // Token calls also carry an App-Secret header.
        assertEquals("torbedex-app", tokenCall("GET /api/self/feeds", """{"feeds":[1]}""") { repo.getFeeds(TOKEN, it) }.getHeader("App-Secret"))
        tokenCall("GET /api/self/rewards", """{"data":[{"activityNo":"A1","receiveNo":"R1"}]}""") { repo.getRewards(TOKEN, it) }
        tokenCall("GET /api/activities", """{"data":[{"activityNo":"A1"}]}""") { repo.getActivitiesList(TOKEN, it) }
        tokenCall("POST /api/activities/rewards", """{"data":{"amount":5}}""", """{"activityNo":"A1","receiveNo":"R1"}""") {
            repo.rewards(TOKEN, RewardData("A1", "R1"), it)
        }
        tokenCall("PUT /api/self/device-token", """{"dt":"d1"}""", """{"dt":"d1"}""") { repo.updateDeviceToken(TOKEN, "d1", it) }
        tokenCall("GET /api/self/device-token", """{"dt":"d1"}""") { repo.checkDeviceToken(TOKEN, it) }
    }

    @Test
    fun freeBonusFetchesTheActivityThenClaimsItAsAttended() {
        // Both replies are queued first: the activity, then the claim result.
        reply("""{"data":{"activityNo":"A1","receiveNo":"R7"}}""")
        reply("""{"data":{"amount":5}}""")
        IndexRepository(loadState).getFreeBonus(TOKEN, "A1")
        assertEquals("GET /api/activities/A1", taken().line())
        val claim = taken()
        assertEquals("POST /api/activities/rewards" to TOKEN, claim.line() to claim.getHeader("Authorization"))
        // The claim copies receiveNo R7 from the fetched activity and adds attended Y.
        assertEquals(json("""{"activityNo":"A1","receiveNo":"R7","attended":"Y"}"""), claim.bodyJson())
        // The two chained requests post a single SUCCESS.
        waitFor { states == listOf(SUCCESS) }
    }

    @Test
    fun accountSignsInWithTheWholeAccountAndDecodesTheConfig() {
        val repo = AccountRepository(loadState)
        val account = AccountBean("zt", id = "z1", provider = "zalo", channel = "ch", subchannel = "sub")
        val sent = """{"accessToken":"zt","id":"z1","provider":"zalo","channel":"ch","subchannel":"sub"}"""
        // Account login sends every account field, with the token under accessToken.
        tokenCall<LoginResponse>("POST /api/account/login", """{"token":"t9"}""", sent, null) { repo.accountLogin(account, it) }

        // The config reply is the shared fixture's body, read once as text.
        val (request, config) = call<ConfigBean>(configResponse().getBody()!!.readUtf8()) { repo.getConfig(it) }
        assertEquals("GET /api/site/config" to "torbedex-app", request.line() to request.getHeader("App-Secret"))
        // Nested fields such as the line account and the Android version are decoded.
        assertEquals("@torbedex" to "1.0.0", config.cs.lineat to config.version.android)
    }
}
