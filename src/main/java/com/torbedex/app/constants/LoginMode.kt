/*
 * Login methods, each paired with a lowercase string identifier in mode.
 */
package com.torbedex.app.constants

enum class LoginMode(val mode: String) {
    None("none"),
    Token("token"),
    Zalo("zalo"),
    Facebook("facebook");

    companion object
}
