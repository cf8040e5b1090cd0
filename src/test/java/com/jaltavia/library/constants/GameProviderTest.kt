/*
 * Pins GameProvider's case-blind lookup by id with its NONE fallback, each provider's pattern
 * paths, and the user agent cleanup in AgentWebMethod.
 */
package com.jaltavia.library.constants

import org.junit.Assert.*
import org.junit.Test

class GameProviderTest {
    @Test
    fun fromIdIgnoresCaseAndFallsBackToNone() {
        assertSame(GameProvider.PG, GameProvider.fromId("pg"))
        assertSame(GameProvider.NONE, GameProvider.fromId(null))
        assertSame(GameProvider.NONE, GameProvider.fromId("nope"))
    }

    @Test
    fun patternPathsAddTheGameFolderOnlyWhereTheProviderNeedsIt() {
        // CQ9 keeps the common folder and adds the game folder only for a non-empty code, as the
        // next line shows with an empty one.
        assertEquals(listOf("/slot-common-files/", "/98/"), GameProvider.CQ9.getPatternPaths("98").toList())
        assertEquals(listOf("/slot-common-files/"), GameProvider.CQ9.getPatternPaths("").toList())
        assertEquals(listOf("/x/res/"), GameProvider.PS.getPatternPaths("x").toList())
        // GPS drops the gps_ prefix and uses what is left as the folder; with nothing left, no
        // path is given.
        assertEquals(listOf("/abc/"), GameProvider.GPS.getPatternPaths("gps_abc").toList())
        assertEquals(listOf<String>(), GameProvider.GPS.getPatternPaths("gps_").toList())
        // PWA gives /pool/ for code 98, not a folder named after the code.
        assertEquals(listOf("/pool/"), GameProvider.PWA.getPatternPaths("98").toList())
    }

    @Test
    fun userAgentLosesTheUcBrowserToken() {
        // Only the UCBrowser word is cut; the slash and version after it stay.
        assertEquals("Mozilla /13.4", AgentWebMethod.replace("Mozilla UCBrowser/13.4"))
    }
}
