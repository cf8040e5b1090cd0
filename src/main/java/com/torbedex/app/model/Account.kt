package com.torbedex.app.model

/**
 * The saved account, stored as library AccountBean JSON.
 */
data class Account(
    val accessToken: String? = null,
    val email: String? = null,
    val id: String? = null,
    val name: String? = null,
    val picture: String? = null,
    val provider: String? = null,
    val channel: String? = null,
    val subchannel: String? = null
) {
    // One of LoginMode's mode strings
    val loginMode: String?
        get() = provider
}
