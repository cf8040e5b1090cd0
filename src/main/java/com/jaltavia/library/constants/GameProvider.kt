/*
 * Maps each game provider id to two arrays of URL path fragments, patternPaths and skipPaths.
 * fromId resolves a provider from a string id. getPatternPaths returns the patterns and adds a
 * segment built from the game id for CQ9, PG, ICG, AVATARUX, PS and GPS. Fragments written with
 * \${NAME} are escaped in Kotlin, so they hold the literal text ${NAME} rather than an
 * interpolated value.
 */
package com.jaltavia.library.constants

/**
 * id is a var, so it can be reassigned at runtime, and fromId compares against its current value.
 * patternPaths is reachable only through getPatternPaths, while skipPaths is read directly.
 */
enum class GameProvider(var id: String, private val patternPaths: Array<String>, val skipPaths: Array<String>) {
    /**
     * Empty arrays on both sides; fromId returns this entry for null or unknown ids.
     */
    NONE("NONE", arrayOf(), arrayOf()),
    PWA("PWA", arrayOf("/pool/"), arrayOf()),
    IMAGES("images", arrayOf("/default/games/"), arrayOf()),
    KP("KP", arrayOf("cloudfront.net/", "/h5/", "/static/"), arrayOf("/goral/api/", "/login.js", "/resource/cdn.worker")),
    AMB("AMB", arrayOf("/games/", "/newbanner/", "/logos/"), arrayOf("/?t=")),
    CQ9("CQ9", arrayOf("/slot-common-files/"), arrayOf("/?token", "/app.js")),
    FC("FC", arrayOf("/assets/"), arrayOf("/index.html", "/lineSettings.json")),
    HABA("HABA", arrayOf("/gamecontent/"), arrayOf()),
    JDB("JDB", arrayOf("/h5/games/js/", "/h5/games/", "/jdb-assetsv3/games/"), arrayOf()),
    JDB_SPRIBE("JDB_SPRIBE", arrayOf("/games/", "/assets/", "/card-"), arrayOf("?user=")),
    JDB_GTF("JDB_GTF", arrayOf("/game_container/", "/\${JDB_GTF_PREFIX}/help/", "/\${JDB_GTF_PREFIX}/resource/"), arrayOf()),
    /**
     * MG and UPG share the same pattern; MG skips one extra path under /MobileWebGames/game/.
     */
    MG("MG", arrayOf("/MobileWebGames/"), arrayOf("/MobileWebGames/game/mgs", "/MobileWebGames/validate/", "/MobileWebGames/Games/mgs/", "/MobileWebGames/game/Foxium")),
    UPG("UPG", arrayOf("/MobileWebGames/"), arrayOf("/MobileWebGames/game/mgs", "/MobileWebGames/validate/", "/MobileWebGames/Games/mgs/")),
    PG("PG", arrayOf("/shared/"), arrayOf("/index.html?", "/index.json", "/index.js")),
    RT("RT", arrayOf("/games/", "/Content/css/fonts/"), arrayOf()),
    SLOTXO("SLOTXO", arrayOf("/eanew/games/", "/games/html5/", "/Content/", "/bundles/", "/gw/"), arrayOf("embed.html", "/small/DragonPowerflame.js")),
    JILI(
        "JILI",
        arrayOf(
            "/\${JILI_PREFIX}/assets/",
            "/\${JILI_PREFIX}/logo/",
            "/\${JILI_PREFIX}/left/",
            "/\${JILI_PREFIX}/right/",
            "/\${JILI_PREFIX}/src/",
            "/\${JILI_PREFIX}/main.",
            "/\${JILI_PREFIX}/style-mobile.",
            "/\${JILI_PREFIX}/cocos2d-js-min.",
            "/\${JILI_PREFIX}/bg."
        ),
        arrayOf()
    ),
    SG("SG", arrayOf("/spadenew/"), arrayOf("/index.jsp?")),
    /**
     * ICG has no fixed patterns, so its only pattern comes from the game id. RSG is declared on
     * the same line.
     */
    ICG("ICG", arrayOf(), arrayOf()), RSG(
        "RSG",
        arrayOf("/Resource/slotgame/h5slot/"),
        arrayOf("/resource.json", "/version.json", "/default.thm.json", "/animation/", "/particel/", "/error_code/")
    ),
    KA("KA", arrayOf("/\${KA_PREFIX}/res/", "/ico/", "/game.min"),
        arrayOf("KingOctopus/webp/", "GoldenDragon", "KAFishHunter", "SpaceCat", "AirCombat1942")),
    EPICWIN("EPICWIN", arrayOf("/web/"), arrayOf()),
    /**
     * GPS likewise starts with no patterns; getPatternPaths derives one from the game id with
     * "gps_" removed.
     */
    GPS("GPS", arrayOf(), arrayOf("/version", "/login", "/ping", "/go", "/enter")),
    AMBSLOT("AMBSLOT", arrayOf("/h5/v3/"), arrayOf("/?token=", "google-analytics.com")),
    PP("PP", arrayOf("/common/games-html5/", "/lobby/icons/", "/desktop/"), arrayOf("/desktop/home", "/desktop/assets/api/", "/desktop/assets/currency/", "/desktop/assets/language_files/")),
    KALAMBA("KALAMBA", arrayOf("/static/assets/"), arrayOf()),

    SEXY_RT("SEXY_RT", arrayOf("/games/slots/", "/games/assets/"), arrayOf()),
    SEXY_SEXYBCRT("SEXY_SEXYBCRT", arrayOf("/images/", "/sound/", "/imagesPixi/", "/js/", "/CSS/"), arrayOf("?v=", "AUTORUN.jpg")),
    SEXY_VENUS("SEXY_VENUS", arrayOf("/imagesPixi/gamehall/", "/js/", "/CSS/"), arrayOf()),
    SEXY_KINGMAKER("SEXY_KINGMAKER", arrayOf("/images/", "/native/"), arrayOf()),
    RICH88("RICH88", arrayOf("/game/", "/res/"), arrayOf("/login/")),

    /**
     * With no fixed patterns, the only PS pattern is "/<gameId>/res/" from getPatternPaths.
     */
    PS("PS", arrayOf(), arrayOf()),
    MP("MP", arrayOf("/resource/assets/", "/resource/res/", "/js/"), arrayOf()),
    V8("V8", arrayOf("/md5/"), arrayOf()),
    I8("I8", arrayOf("/\${I8_PREFIX}/resources/"), arrayOf()),
    T9("T9", arrayOf("/static/", "/games/"), arrayOf("/index.html")),
    AVATARUX("AVATARUX", arrayOf(), arrayOf()),
    YGG_RELAX("YGG_RELAX", arrayOf("/games/"), arrayOf()),
    YGG_YG("YGG_YG", arrayOf("/images/", "/sounds/", "/bucket/games/"), arrayOf()),
    YGG_EVO("YGG_EVO", arrayOf("/icons/", "/images/", "/animations/"), arrayOf()),
    YGG_NLC("YGG_NLC", arrayOf("/resources/", "/translations", "/screens/images/", "/symbols/", "/promo-panel/"), arrayOf()),
    SKYWIND("SKYWIND", arrayOf("/\${SKYWIND_PREFIX}/img/", "/\${SKYWIND_PREFIX}/sounds/"), arrayOf()),
    YB("YB", arrayOf("/games/"), arrayOf("/index.html", "/help/")),
    DS88("DS88", arrayOf("/media/"), arrayOf()),
    BONG("BONG", arrayOf("/assets/lib/"), arrayOf()),
    EVO("EVO", arrayOf("/r1/images", "/assets/sounds"), arrayOf()),
    AMBGAMING("AMBGAMING", arrayOf("/\${AMBGAMING_PREFIX}/assets/"), arrayOf())
    ;


    fun getPatternPaths(gameId: String): Array<String> {
        return when (this) {
            // For example, CQ9 with "123" gives ["/slot-common-files/", "/123/"], PS with "abc"
            // gives ["/abc/res/"], and GPS with "gps_77" gives ["/77/"]. The replace removes every
            // "gps_", not just a leading one. For other providers the enum's own array is
            // returned, not a copy.
            CQ9, PG, ICG, AVATARUX -> addGameIdAsPattern(patternPaths, gameId)
            // Because "/res" is appended before the empty check, an empty gameId still yields the
            // pattern "//res/".
            PS -> addGameIdAsPattern(patternPaths, "$gameId/res")
            GPS -> addGameIdAsPattern(patternPaths, gameId.replace("gps_", ""))
            else -> patternPaths
        }
    }

    /**
     * A null or empty id returns the input array itself. Otherwise a new array is built with the
     * original entries first and "/<gameId>/" last, leaving patternPaths unchanged.
     */
    private fun addGameIdAsPattern(patternPaths: Array<String>, gameId: String?): Array<String> {
        if (gameId == null || gameId.isEmpty()) {
            logPaths(patternPaths)
            return patternPaths
        }

        val paths = ArrayList<String>(listOf(*patternPaths))
        paths.add(String.format("/%s/", gameId))
        val newPatternPaths = paths.toTypedArray()
        logPaths(newPatternPaths)
        return newPatternPaths
    }

    private fun logPaths(patternPaths: Array<String>) {
        for (path in patternPaths) {
        }
    }

    companion object {
        private val TAG: String = GameProvider::class.java.getSimpleName()

        /**
         * Scans values in declaration order and returns the first case-insensitive match, so
         * "images" and "IMAGES" both give IMAGES. A null or unmatched id gives NONE.
         */
        fun fromId(id: String?): GameProvider {
            for (gameProvider in values()) {
                if (gameProvider.id.equals(id, ignoreCase = true)) {
                    return gameProvider
                }
            }
            return NONE
        }
    }
}
