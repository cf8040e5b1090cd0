/*
 * Log categories; each constant's name is used as the Timber tag text.
 */
package com.jaltavia.library.common.state

enum class LogTag {
    ERROR, WEBAPI, SelfAPI, PAYMENT, GameAPI
}
