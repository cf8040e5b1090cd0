// Stand-in for AgentWeb's DefaultWebClient (not served by the registry): only the setting the app passes to AgentWeb.
package com.just.agentweb

object DefaultWebClient {
    enum class OpenOtherPageWays { DISALLOW }
}
