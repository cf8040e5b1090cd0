package com.jaltavia.library.model

import com.google.gson.JsonObject

data class GameOptionBean(
    val id: String = "",
    val demo: Int = 0,
    val portrait: Int = 0,
    val limited_bonus: Int = 0,
    val name: I18n = I18n(),
)

/**
 * A game's options; the fields after portrait describe a launched game (PwaFragment.startGame).
 */
data class GameOptionData(
    val demo: Int = 0,
    val id: String = "",
    val limited_bonus: Int = 0,
    val name: I18n? = null,
    val portrait: Int = 0,
    val providerId: String? = null,
    val gameId: String? = null,
    val gameTypeId: String? = null,
    val mappingId: String? = null,
    val lang: String? = null,
    val returnUrl: String? = null,
    val timestamp: Long = 0L,
    val url: String = "",
)

data class GameTagSearchItem(val id: String, val i18n: I18n?)

data class GameTagSearchResult(val result: List<GameTagSearchItem> = emptyList())

data class GameListSearchResult(val result: List<String> = emptyList(), val traceId: String? = null)

// A default tag tab: its id, position and whether it is the selected one.
class GameSearchDefaultTag(val id: String, val index: Int, private var select: Boolean, val i18n: I18n?) {
    fun isSelect() = select

    fun setSelect(select: Boolean) {
        this.select = select
    }
}

enum class TraceType { NONE, RECENTLY_SEARCH }

/**
 * What the user searched and picked; each setter puts its value under its own key.
 */
class GameSearchTrace(traceId: String?) {
    private val trace = JsonObject().apply { addProperty("traceId", traceId) }

    fun setTraceId(traceId: String?) = trace.addProperty("traceId", traceId)
    fun setQuery(query: String) = trace.addProperty("query", query)
    fun setTagId(tagId: String) = trace.addProperty("tagId", tagId)
    fun setTagIndex(tagIndex: String) = trace.addProperty("tagIndex", tagIndex)
    fun setClick(click: Int) = trace.addProperty("click", click)
    fun setClickDefault(clickDefault: Int) = trace.addProperty("clickDefault", clickDefault)
    fun setGameCode(gameCode: String) = trace.addProperty("gameCode", gameCode)
    fun setGameCodeIndex(gameCodeIndex: String) = trace.addProperty("gameCodeIndex", gameCodeIndex)
    fun setTraceType(traceType: TraceType) = trace.addProperty("traceType", traceType.name)

    // A copy, so later setters do not change a trace already handed over.
    fun traceObject(): JsonObject = trace.deepCopy()
}

typealias GameSearchHomeData = JsonObject
typealias GameCategoryData = JsonObject
typealias ShaData = JsonObject
