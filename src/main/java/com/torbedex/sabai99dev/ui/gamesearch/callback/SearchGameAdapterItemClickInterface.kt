/*
 * Callback for a clicked game, passing its game code and position.
 */
package com.torbedex.sabai99dev.ui.gamesearch.callback

interface SearchGameAdapterItemClickInterface {
    fun onItemClick(gameCode: String, index: Int);
}
