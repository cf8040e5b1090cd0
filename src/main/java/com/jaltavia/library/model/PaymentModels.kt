package com.jaltavia.library.model

import com.google.gson.JsonObject

data class PaymentInfo(val bankInfo: List<BankAccount> = emptyList())

// A saved bank account; also the body of updatePaymentInfo.
data class BankAccount(val bankDisplayName: String? = null, val bankCode: String? = null)

// An entry of the bank list for a payment method.
data class BankBean(val name_2: String?, val shortName: String?)

data class BankItem(val name: String?, val code: String?)

// The saved accounts' banks first, then the bank list; bankInfo is the saved accounts.
data class BankData(val items: List<BankItem>, val bankInfo: List<BankAccount>)

// Deposit and withdraw bodies; method also picks the endpoint.
data class transactionBean(val method: String)
data class depositBase(val method: String)
data class loadCardBean(val method: String)
data class withdrawBean(val method: String)

// The transfer body is built by the caller as JSON.
typealias TransferData = JsonObject
typealias payResult = JsonObject
typealias withdrawResult = JsonObject
typealias history = JsonObject
typealias PromotionData = JsonObject
typealias WithdrawRulesData = JsonObject
typealias PaymentDetail = JsonObject
