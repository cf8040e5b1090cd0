/*
 * Checks PaymentRepository against queued replies: most calls through tokenCall, makeTransaction
 * through call since its raw response is read as text, and getBank, which chains two requests and
 * merges their results. The slip upload is checked as multipart form data, and for what it posts
 * on an error status.
 */
package com.jaltavia.library.network

import androidx.lifecycle.MutableLiveData
import com.jaltavia.library.model.BankAccount
import com.jaltavia.library.model.BankData
import com.jaltavia.library.model.BankItem
import com.jaltavia.library.model.depositBase
import com.jaltavia.library.model.loadCardBean
import com.jaltavia.library.model.transactionBean
import com.jaltavia.library.model.withdrawBean
import com.jaltavia.library.network.repository.PaymentRepository
import com.torbedex.app.waitFor
import java.io.File
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response

class PaymentApiTest : ApiTest() {
    /**
     * Payment info reply holding one saved bank account.
     */
    private val info = """{"bankInfo":[{"bankDisplayName":"KBank","bankCode":"KB"}]}"""
    /**
     * Bank list reply in the server's field names, name_2 and shortName.
     */
    private val banks = """[{"name_2":"Krungthai","shortName":"KTB"}]"""

    @Test
    fun paymentCallsSendTheirBodiesAndPostTheReplies() {
        val repo = PaymentRepository(loadState)
        val v2 = "/api/payment/v2"
        tokenCall("GET $v2/info", info) { repo.getPaymentInfo(TOKEN, it) }
        tokenCall("GET $v2/withdraw/rule", """{"min":100}""") { repo.getCurrentWithdrawRule(TOKEN, it) }
        tokenCall("GET $v2/promotion", """{"bonus":[]}""") { repo.getPromotion(TOKEN, it) }
        tokenCall("GET $v2/banks/bank", banks) { repo.getBankList(TOKEN, "bank", it) }
        tokenCall("POST $v2/deposit/manual", """{"id":1}""", """{"method":"manual"}""") { repo.submitManual(TOKEN, transactionBean("manual"), it) }
        tokenCall("POST $v2/deposit/qr", """{"id":2}""", """{"method":"qr"}""") { repo.depositThirdPay(TOKEN, depositBase("qr"), it) }
        tokenCall("POST $v2/deposit/card", """{"id":3}""", """{"method":"card"}""") { repo.depositLoadCard(TOKEN, loadCardBean("card"), it) }
        tokenCall("POST $v2/withdraw/bank", """{"id":4}""", """{"method":"bank"}""") { repo.withdrawTransaction(TOKEN, withdrawBean("bank"), it) }
        // History sends returnDays 20 without any argument from the caller.
        tokenCall("POST $v2/history", """[{"id":1}]""", """{"returnDays":20}""") { repo.getHistory(TOKEN, it) }
        tokenCall("POST $v2/detail", """[{"fee":0}]""", """{"transferType":"deposit"}""") { repo.getPaymentDetail(TOKEN, "deposit", it) }
        tokenCall("PUT $v2/setting", info, """{"bonus":1}""") { repo.setting(TOKEN, 1, it) }
        tokenCall("PUT $v2/info", """{"resultValue":"ok"}""", """{"bankDisplayName":"KB1","bankCode":"KB"}""") {
            repo.updatePaymentInfo(TOKEN, BankAccount("KB1", "KB"), it)
        }
        val transfer = json("""{"amount":50}""").asJsonObject
        // The raw Response is posted, so its body is compared as text.
        val (request, response) = call<Response<ResponseBody>>("""{"ok":1}""") { repo.makeTransaction(TOKEN, "game", transfer, it) }
        assertEquals("POST $v2/transfer/game", request.line())
        assertEquals(transfer, request.bodyJson())
        assertEquals("""{"ok":1}""", response.body()!!.string())
    }

    @Test
    fun bankDataPutsTheSavedBanksFirstAndTheSlipIsSentAsItsPart() {
        val repo = PaymentRepository(loadState)
        // getBank sends two requests; the info reply is queued here and the bank list by call, so
        // they are answered in that order.
        reply(info)
        val (first, data) = call<BankData>(banks) { repo.getBank(TOKEN, "bank", it) }
        assertEquals("GET /api/payment/v2/info", first.line())
        assertEquals("GET /api/payment/v2/banks/bank", taken().line())
        // Saved banks come first in the item list, then the listed banks; the saved ones are also
        // kept as accounts.
        assertEquals(BankData(listOf(BankItem("KBank", "KB"), BankItem("Krungthai", "KTB")), listOf(BankAccount("KBank", "KB"))), data)

        // deleteOnExit removes the temp file once the JVM ends.
        val slip = File.createTempFile("slip", ".png").apply { writeText("PNG-DATA"); deleteOnExit() }
        val (upload, answer) = call<String>("""{"id":"s1"}""") { repo.uploadShip(TOKEN, slip.path, it) }
        assertEquals("POST /api/payment/v2/slip" to TOKEN, upload.line() to upload.getHeader("Authorization"))
        val part = upload.body.readUtf8()
        // The part must be named slip, carry the file's name and hold its bytes.
        assertTrue(part, part.contains("form-data; name=\"slip\"; filename=\"${slip.name}\"") && part.contains("PNG-DATA"))
        assertEquals("""{"id":"s1"}""", answer)

        // A refused upload has no body: null is posted, as for a failed call.
        reply("""{"error":{}}""", 413)
        // Starting from a non-null value lets the wait see null being posted.
        val refused = MutableLiveData("kept")
        repo.uploadShip(TOKEN, slip.path, refused)
        waitFor { refused.value == null }
    }
}
