/*
 * Holds one name and one value as a pair of immutable strings.
 */
package com.torbedex.app.utils

data class LogEventData(val putName: String, val putValue: String)
