/*
 * Checks InboxRepository's four calls: each sends its method, path, token and JSON body and posts
 * the parsed reply.
 */
package com.jaltavia.library.network

import com.jaltavia.library.common.state.StateType.LOADING
import com.jaltavia.library.common.state.StateType.SUCCESS
import com.jaltavia.library.network.repository.InboxRepository
import org.junit.Assert.assertEquals
import org.junit.Test

class InboxApiTest : ApiTest() {

    @Test
    fun inboxCallsSendTheirBodiesAndPostTheReplies() {
        val repo = InboxRepository(loadState)
        val mails = """{"data":[{"groupId":"m1"}]}"""
        tokenCall("POST /api/inbox/messages", mails, """{"type":"notice","limit":10,"page":2}""") { repo.getMessageList(TOKEN, "notice", 10, 2, it) }
        tokenCall("POST /api/inbox/message", mails, """{"groupId":"m1"}""") { repo.getMessage(TOKEN, "m1", it) }
        // Marking a message read sends its group id with isRead true.
        tokenCall("PUT /api/inbox/message", "{}", """{"groupId":"m1","isRead":true}""") { repo.UpdateMessage(TOKEN, "m1", it) }
        tokenCall("GET /api/inbox/types", """{"data":[{"type":"notice"}]}""") { repo.getTypeList(TOKEN, it) }
        // Unlike the search calls, each inbox call posts LOADING before SUCCESS, giving eight
        // states in that order.
        assertEquals(List(4) { listOf(LOADING, SUCCESS) }.flatten(), states)
    }
}
