/*
 * Callback for a click on a default search tab and its position.
 */
package com.torbedex.sabai99dev.ui.gamesearch.callback

import com.jaltavia.library.model.GameSearchDefaultTag

interface ResultTabAdapterItemClickInterface {
    fun onItemClick(item: GameSearchDefaultTag, index: Int);
}
