/*
 * Declares two callbacks with no arguments and no result, which an implementing class must supply.
 */
package com.torbedex.app.activity

interface CommonNavigator {
    fun onNavigateNext()
    fun onNavigateBack()
}
