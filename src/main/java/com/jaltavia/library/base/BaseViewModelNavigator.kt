/*
 * Adds an optional navigator callback to BaseViewModel. It is held through a WeakReference, so
 * getNavigator returns null if it was never set or has been collected.
 */
package com.jaltavia.library.base

import android.app.Application
import com.jaltavia.library.network.repository.BaseRepository
import java.lang.ref.WeakReference

/**
 * <pre>
 * 提供Navigator回调支持
 * </pre>
 */

abstract class BaseViewModelNavigator<T : BaseRepository, N>(application: Application) :
BaseViewModel<T>(application) {
    private var mNavigator: WeakReference<N?>? = null

    fun getNavigator(): N? = mNavigator?.get()

    fun setNavigator(navigator: N?) {
        mNavigator = WeakReference(navigator)
    }

}
