/*
 * Checks that SingletonHolder builds its instance once, from the first argument, and hands back
 * that same instance when later called with another argument.
 */
package com.jaltavia.library.helper

import org.junit.Assert.*
import org.junit.Test

class SingletonHolderTest {
    @Test
    fun firstInstanceIsKeptAndLaterArgumentsIgnored() {
        var made = 0
        val holder = object : SingletonHolder<StringBuilder, String>({ made++; StringBuilder(it) }) {}
        val first = holder.getInstance("a")
        assertSame(first, holder.getInstance("b"))
        assertEquals("a" to 1, first.toString() to made)
    }
}
