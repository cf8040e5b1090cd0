/*
 * Checks how the library's response observers turn failed calls into states on the shared
 * loadState LiveData. Every case goes through failed. It primes the mock server with a reply, or
 * shuts the server down. It then runs a repository call against a LiveData that already holds a
 * value, waits until the failure clears that value, and reads the last state. types drives
 * InboxRepository through its default BaseObserver, and disposable subscribes a
 * BaseDisposableObserver to GameRepository. The results are compared with the State values kept as
 * fields.
 */
package com.jaltavia.library.observer

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.jaltavia.library.common.state.State
import com.jaltavia.library.common.state.StateType.ERROR
import com.jaltavia.library.common.state.StateType.LOGOUT
import com.jaltavia.library.common.state.StateType.NETWORK_ERROR
import com.jaltavia.library.model.ErrorBean
import com.jaltavia.library.model.GameOptionData
import com.jaltavia.library.model.ListBaseData
import com.jaltavia.library.model.MailTypeData
import com.jaltavia.library.network.ApiTest
import com.jaltavia.library.network.TOKEN
import com.jaltavia.library.network.repository.GameRepository
import com.jaltavia.library.network.repository.InboxRepository
import com.torbedex.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ObserverErrorsTest : ApiTest() {
    /**
     * Each expected state pairs with one of these bodies: TOKEN_EXPIRED is expected as LOGOUT and
     * LIMIT as ERROR, both with the body's code and message parsed into the ErrorBean.
     */
    private val expiredBody = """{"error":{"code":"TOKEN_EXPIRED","message":"Expired"}}"""
    private val limitBody = """{"error":{"code":"LIMIT","message":"Too many"}}"""
    private val expired = State(LOGOUT, "error", ErrorBean("TOKEN_EXPIRED", message = "Expired"))
    private val limit = State(ERROR, "error", ErrorBean("LIMIT", message = "Too many"))

    // Serves the reply (null: the server is down) to a call whose LiveData holds a value; gives
    // the last state once the failure has cleared that value.
    private fun <T> failed(reply: String?, code: Int, held: T, run: (MutableLiveData<T>) -> Unit): State? {
        // With no server, the connection itself fails. BaseObserver reports this as NETWORK_ERROR,
        // while BaseDisposableObserver reports a plain ERROR.
        if (reply == null) server.shutdown() else reply(reply, code)
        val liveData = MutableLiveData(held)
        run(liveData)
        // The held value going null is the sign that the observer has handled the failure, so
        // loadState is read only after it.
        waitFor { liveData.value == null }
        return loadState.value
    }

    // BaseObserver with its default flags.
    private fun types(reply: String?, code: Int = 500) =
        failed(reply, code, ListBaseData<MailTypeData>()) { InboxRepository(loadState).getTypeList(TOKEN, it) }

    /**
     * The observer is built around the test's LiveData and loadState, so both the cleared value
     * and the state can be checked.
     */
    private fun disposable(reply: String?, code: Int = 500) = failed(reply, code, GameOptionData()) {
        GameRepository(loadState).GetGameOption(TOKEN, "g1").subscribe(BaseDisposableObserver(it, loadState))
    }

    @Test
    fun baseObserverTurnsFailuresIntoErrorLogoutAndNetworkErrorStates() {
        assertEquals(limit, types(limitBody, 400))
        assertEquals(expired, types(expiredBody, 401))
        // An empty 500 body gives a bare State(ERROR), with no message and no ErrorBean.
        assertEquals(State(ERROR), types(""))
        // A malformed body ends as ERROR even with status 200. Only the state type is compared
        // here.
        assertEquals(ERROR, types("{oops", 200)!!.code)
        assertEquals(State(NETWORK_ERROR, "ConnectException", ErrorBean()), types(null))
    }

    @Test
    fun anUnreadableErrorBodyReportsOneFailure() {
        val fails = mutableListOf<String>()
        reply("{oops", 500)
        // Both observer kinds get the same unreadable 500 body, and each records its name when
        // onFailed runs.
        GameRepository(loadState).GetGameOption(TOKEN, "g1").subscribe(object : BaseObserver<GameOptionData>(null, loadState, null) {
            override fun onFailed(errorBean: ErrorBean?) { fails += "base" }
        })
        reply("{oops", 500)
        GameRepository(loadState).GetGameOption(TOKEN, "g1").subscribe(object : BaseDisposableObserver<GameOptionData>(null, loadState) {
            override fun onFailed(errorBean: ErrorBean?) { fails += "disposable" }
        })
        // The wait allows for more than two entries, so the exact-list check below also catches a
        // repeated report. Sorting removes any dependence on which call finishes first.
        waitFor { fails.size >= 2 }
        assertEquals(listOf("base", "disposable"), fails.sorted())
    }

    @Test
    fun gameCallsIgnoreErrors() {
        // getShaData gets an expired-token reply and still clears the held value, but loadState
        // stays null, so no LOGOUT state is posted for it.
        assertNull(failed(expiredBody, 401, JsonObject()) { GameRepository(loadState).getShaData(TOKEN, it) })
    }

    @Test
    fun disposableObserverTurnsFailuresIntoErrorAndLogoutStates() {
        assertEquals(expired, disposable(expiredBody, 401))
        assertEquals(limit, disposable(limitBody, 400))
        assertEquals(State(ERROR), disposable(""))
        // With the server down, this observer reports ERROR with message "error" and an empty
        // ErrorBean, not BaseObserver's NETWORK_ERROR.
        assertEquals(State(ERROR, "error", ErrorBean()), disposable(null))
    }
}
