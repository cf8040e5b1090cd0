/*
 * Checks RankingData's display helpers and ConfigBean's readers for app ids, login methods,
 * feature flags and the APK update link.
 */
package com.jaltavia.library.model

import com.google.gson.Gson
import com.torbedex.app.configJson
import org.junit.Assert.*
import org.junit.Test

class ModelHelpersTest {
    @Test
    fun rankingRowShowsDashNameAvatarAndFormattedTotal() {
        val row = RankingData(1, "Ann", null, "not_ranked", "1234.567", null, null)
        // not_ranked shows a dash, a missing photo leaves the name as avatar, and 1234.567 is cut
        // to 1234.56.
        assertEquals(listOf("-", "Ann", "1234.56"), listOf(row.rankOrder(), row.avatar, row.totalFormat()))
        val ranked = row.copy(photo = "p.png", ranking = "3")
        assertEquals(listOf("3", "p.png"), listOf(ranked.rankOrder(), ranked.avatar))
    }

    private fun config(apk: String = "null", edit: (String) -> String = { it }) =
        Gson().fromJson(configJson { edit(it).replace("\"portraitView\"", "\"apkUpdateMethods\": $apk, \"portraitView\"") }, ConfigBean::class.java)

    @Test
    fun configHelpersReadLoginMethodsFlagsAndApkUrls() {
        val config = config()
        assertEquals("1234567890" to "987654321", config.getZaloAppId() to config.getFacebookAppId())
        assertTrue(config.hasZaloMethod() && config.hasFacebookMethod() && config.hasMailbox())
        assertFalse(config.hasPhoneMethod() || config.hasMiniGame() || config.hasCheckDt())
        assertNull(config.getApkUrlFromPackage("com.a"))
        // A map gives a URL only for the packages it lists; a plain string below applies to any
        // package.
        val byId = config("{\"com.a\": \"https://a/app.apk\"}")
        assertEquals("https://a/app.apk", byId.getApkUrlFromPackage("com.a"))
        assertNull(byId.getApkUrlFromPackage("com.b"))
        assertEquals("https://all/app.apk", config("\"https://all/app.apk\"").getApkUrlFromPackage("com.b"))
    }
}
