/*
 * Turns an RxJava stream's events into LiveData updates: a non-null item goes to liveData with a
 * SUCCESS state, and an error clears liveData and posts an ERROR or LOGOUT State to loadState
 * before calling onFailed. For HTTP errors the body is parsed with Gson into an ErrorResultBean,
 * and its error becomes the state payload. isIgnoreError suppresses the detailed state and
 * onFailed only on the HTTP path. Subclasses override onFailed, whose default just calls the empty
 * onComplete.
 */
package com.jaltavia.library.observer

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.jaltavia.library.common.state.State
import com.jaltavia.library.common.state.StateType
import com.jaltavia.library.model.ErrorBean
import com.jaltavia.library.model.ErrorResultBean
import com.jaltavia.library.network.repository.BaseRepository

import io.reactivex.observers.DisposableObserver

import retrofit2.HttpException

open class BaseDisposableObserver<T>(
    val liveData: MutableLiveData<T>?,
    val loadState: MutableLiveData<State>?,
    val repository: BaseRepository? = null,
    val isLoading: Boolean? = true,
    val isIgnoreError: Boolean? = false,
) : DisposableObserver<T>() {

    override fun onNext(response: T) {
        if (response != null) {
            liveData?.postValue(response)
            loadState?.postValue(State(StateType.SUCCESS))
        } else {
            // The ERROR is posted only when isIgnoreError is exactly false, so a null flag also
            // stays silent.
            if (false == isIgnoreError) {
                loadState?.postValue(
                    State(StateType.ERROR, "response.errorMsg")
                )
            }
        }
    }

    override fun onError(t: Throwable) {
        liveData?.postValue(null)
        var errorBean: ErrorBean? = ErrorBean()
        if (t is HttpException) {
            // This bare ERROR is posted even for ignored errors, before the body is read; since
            // postValue keeps only the latest pending value, a detailed post right after may
            // replace it.
            loadState?.postValue(
                State(StateType.ERROR)
            )
            try {
                t.response()!!.errorBody()!!.string().also {
                    // Ignored errors stop here without any state update or onFailed
                    if (isIgnoreError!!) {
                        return
                    }
                }.let {
                    // A null parse result skips apply, so errorBean stays the default ErrorBean.
                    Gson().fromJson(it, ErrorResultBean::class.java)?.apply {
                        if (isBackLogin()) {
                            loadState?.postValue(
                                State(StateType.LOGOUT, "error", error)
                            )
                        } else {
                            loadState?.postValue(
                                State(StateType.ERROR, "error", error)
                            )
                        }
                        errorBean = error
                    }
                }
            } catch (e: Exception) {
                // Reached on a missing response or body, or a body Gson cannot parse; the default
                // errorBean is then posted.
                if (isIgnoreError!!) {
                    return
                }
                loadState?.postValue(
                    State(StateType.ERROR, "error", errorBean)
                )
            }
        } else {
            loadState?.postValue(
                State(StateType.ERROR, "error", errorBean)
            )
        }
        onFailed(errorBean)
    }

    override fun onComplete() {}

    open fun onFailed(errorBean: ErrorBean?) {
        onComplete()
    }
}
