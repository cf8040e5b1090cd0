/*
 * Removes every occurrence of each listed token from a user-agent string and returns what remains.
 */
package com.jaltavia.library.constants

object AgentWebMethod {
    private val replaceArray = arrayOf("UCBrowser")

    fun replace(userAgent: String): String {
        var userAgent = userAgent
        for (replace in replaceArray) {
            userAgent = userAgent.replace(replace, "")
        }
        return userAgent
    }
}
