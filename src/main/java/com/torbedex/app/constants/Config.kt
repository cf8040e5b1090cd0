package com.torbedex.app.constants

object Config {
    val instance get() = this

    // The site that serves the PWA pool (bundle.txt and <version>.tar.gz)
    fun getSite() = pwaUrl

    var baseUrl: String = ""
        get() {
            // An empty value, including one set explicitly, reads back as the fallback host.
            return field.ifEmpty {
                "https://play.site.example"
            }
        }

    var pwaUrl: String = ""

    var accessToken: String? = ""
    var oaId: String = ""
    val oaMessageLink: String
        get() = "line://oaMessage/${oaId}/?"
}
