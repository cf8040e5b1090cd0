/*
 * Holds the URL fragments that ContainsUtils matches as plain substrings. Each one is a
 * constructor default, so a bare ContainsContent() instance carries the full set.
 */
package com.torbedex.app.utils

class ContainsContent(
    val ZALO_LOGIN: String = "/login?provider=zalo",
    val GAME_PLAY: String = "/game/play?",
    val GAME_LOGOUT: String = "/game/logout?",
    val FACEBOOK_CALLBACK: String = "callback/facebook?",
    val FACEBOOK_LOGIN: String = "/login?provider=facebook",
    val M_FACEBOOK: String = "m.facebook.com",
    //Return code 1020
    val CLOUDFLARE_1020: String = "cloudflare.com",
    //Return code 7 user in lobby
    val IN_LOBBY: String = "/img/login_img_logo_normal",
    //Return code 8 user logout
    val USER_LOGOUT: String = "/PJL/logout",
    //GameIconPath
    val GAME_ICON: String = "/images/default/games/"
)
