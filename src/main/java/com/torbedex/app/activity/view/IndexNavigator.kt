/*
 * Index screen actions: orientation locking, showing the PWA fragment, and showing error codes.
 */
package com.torbedex.app.activity.view

import com.jaltavia.library.model.GameOptionData

interface IndexNavigator {
    fun lockLandscape(gameData: GameOptionData)
    fun restorePortrait()
    fun showPwaFragment(fromError: Boolean = false)
    fun showErrorOnUi(code: Int)
}
