/*
 * Callback for a click on a tag search result and its position.
 */
package com.torbedex.sabai99dev.ui.gamesearch.callback

import com.jaltavia.library.model.GameTagSearchItem

interface ResultAdapterItemClickInterface {
    fun onItemClick(item: GameTagSearchItem, index: Int);
}
