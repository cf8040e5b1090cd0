/*
 * Performance event names; the single value is open_app.
 */
package com.torbedex.app.utils

enum class PerformanceType {
    open_app
}
