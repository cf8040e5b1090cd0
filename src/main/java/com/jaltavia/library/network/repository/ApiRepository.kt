package com.jaltavia.library.network.repository

import com.jaltavia.library.network.api.LibraryApiService
import com.jaltavia.library.network.api.LibraryRetrofitFactory
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Base of the repositories that call the site's backend through LibraryApiService.
 */
abstract class ApiRepository : BaseRepository() {

    companion object {
        private val apiService: LibraryApiService by lazy {
            LibraryRetrofitFactory.instance.create(LibraryApiService::class.java)
        }
    }

    @get:JvmName("libraryApiService")
    val libraryApiService: LibraryApiService
        get() = apiService

    fun getLibraryApiService(): LibraryApiService = apiService

    /**
     * The request runs on the IO scheduler and its result arrives on the main thread.
     */
    fun <T> observe(observable: Observable<T>): Observable<T> = observable.applyAPIScheduler()

    protected fun <T> Observable<T>.applyAPIScheduler(): Observable<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    protected fun String.loggerDebug() {
        Timber.tag("DEBUG").d(this)
    }

    protected fun <T> T?.notNull(block: (T) -> Unit) {
        if (this != null) block(this)
    }
}
