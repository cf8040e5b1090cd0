/*
 * Checks replaceImageExtensionName with examples: image names gain an underscore after the
 * extension, "?" becomes %3F, %20 becomes a space, other names stay as they are, and null gives an
 * empty string.
 */
package com.jaltavia.library.cache

import com.jaltavia.library.cache.H5CacheManager.replaceImageExtensionName
import org.junit.Assert.*
import org.junit.Test

class H5CacheNameTest {
    @Test
    fun imageNamesGetAnUnderscoreQueriesAreEscapedAndSpacesRestored() {
        assertEquals("a.png_%3Fv=1", "a.png?v=1".replaceImageExtensionName())
        assertEquals("my pic.jpg_", "my%20pic.jpg".replaceImageExtensionName())
        assertEquals("app.js", "app.js".replaceImageExtensionName())
        assertEquals("", (null as String?).replaceImageExtensionName())
    }
}
