package com.jaltavia.library.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Localized texts; keys are read as "en-US" or "enUS" and so on.
 */
data class I18n(
    @SerializedName("en-US", alternate = ["enUS"]) val enUS: String = "",
    @SerializedName("th-TH", alternate = ["thTH"]) val thTH: String = "",
    @SerializedName("zh-CN", alternate = ["zhCN"]) val zhCN: String = "",
    @SerializedName("zh-TW", alternate = ["zhTW"]) val zhTW: String = "",
) {
    // lang such as "th", "th-TH", "zh_TW" or "zh-Hant"; any other language reads English.
    fun get(lang: String?): String {
        val l = lang.orEmpty().lowercase()
        return when {
            l.startsWith("th") -> thTH
            l.startsWith("zh") && (l.contains("tw") || l.contains("hant")) -> zhTW
            l.startsWith("zh") -> zhCN
            else -> enUS
        }
    }
}

data class ErrorBean(
    val code: String? = null,
    val i18n: I18n? = null,
    val message: String? = null,
    val info: Any? = null,
    val extend: String? = null,
) {
    // Falls back to message when there is no text for lang.
    fun getI18nMessage(lang: String?): String? = i18n?.get(lang)?.takeIf { it.isNotEmpty() } ?: message
}

data class ErrorDataBean(val error: ErrorBean?)

data class BaseData<T>(val data: T?)

data class ListBaseData<T>(val data: List<T> = emptyList())

// getConfig's reply carries the Base64-encoded config in resultValue.
data class BaseResultBean(val resultValue: String = "")

data class DomainHost(val host: List<String> = emptyList())

// Replies whose fields the library does not read are kept whole as their JSON object.
typealias HostHealth = JsonObject
typealias MailData = JsonObject
typealias MailTypeData = JsonObject
