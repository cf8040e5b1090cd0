package com.jaltavia.library.network.repository

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Keeps the subscriptions of its requests so that they can be ended together.
 */
abstract class BaseRepository {
    private val compositeDisposable = CompositeDisposable()

    fun addSubscribe(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    /**
     * Ends every request still running; called when the owning view model is cleared.
     */
    open fun unSubscribe() {
        compositeDisposable.clear()
    }
}
