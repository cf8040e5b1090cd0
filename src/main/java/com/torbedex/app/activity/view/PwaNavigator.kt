package com.torbedex.app.activity.view

import android.net.Uri

interface PwaNavigator {
    fun loadGameUrl()
    fun reload()
    fun endGame()
    fun startGame(url: Uri)

    // A reload that was asked for earlier runs now.
    fun handlePendingReload() = reload()
}
