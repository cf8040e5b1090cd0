/*
 * Fixed set of bridge action names covering auth, orientation, cache, URLs, events and badges.
 */
package com.torbedex.app.common

enum class BridgeName {
    getAuth,
    saveAuth,
    lockPortrait,
    resetAuth,
    clearCache,
    openUrl,
    pushEvents,
    badgeNumber
}
