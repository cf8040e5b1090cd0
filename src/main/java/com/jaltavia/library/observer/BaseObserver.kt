/*
 * Bridges an RxJava Observer to LiveData: onSubscribe optionally posts LOADING and hands the
 * disposable to the repository, onNext forwards non-null items with a SUCCESS state, and onError
 * clears liveData and maps the throwable to an ERROR, LOGOUT or NETWORK_ERROR State. For HTTP
 * errors the body is parsed with Gson into an ErrorResultBean, and its error becomes both the
 * state payload and the argument to onFailed. When isIgnoreError is true, onError only clears
 * liveData. Subclasses override onFailed, whose default calls the empty onComplete.
 */
package com.jaltavia.library.observer

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.jaltavia.library.common.state.State
import com.jaltavia.library.common.state.StateType
import com.jaltavia.library.model.ErrorBean
import com.jaltavia.library.model.ErrorResultBean
import com.jaltavia.library.network.repository.BaseRepository

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.net.ConnectException
import java.net.UnknownHostException

import retrofit2.HttpException

open class BaseObserver<T>(
    val liveData: MutableLiveData<T>?,
    val loadState: MutableLiveData<State>?,
    val repository: BaseRepository? = null,
    val isLoading: Boolean? = true,
    val isIgnoreError: Boolean? = false,
) : Observer<T> {

    override fun onNext(response: T) {
        if (response != null) {
            liveData?.postValue(response)
            loadState?.postValue(State(StateType.SUCCESS))
        } else {
            // A null isIgnoreError also skips this post, since only exactly false matches.
            if (false == isIgnoreError) {
                loadState?.postValue(
                    State(StateType.ERROR, "response.errorMsg")
                )
            }
        }
    }

    override fun onError(t: Throwable) {
        liveData?.postValue(null)
        // Ignored errors produce no state update and no onFailed
        if (!isIgnoreError!!) {
            var errorBean: ErrorBean? = ErrorBean()
            // Branches are tried in order and the first matching type wins; each network branch
            // tags the state with a string naming the exception type.
            when (t) {
                is HttpException -> {
                    // Posted before the body is read, so observers can see a bare ERROR followed
                    // by a detailed one, unless postValue coalesces the two into the last.
                    loadState?.postValue(
                        State(StateType.ERROR)
                    )
                    try {
                        t.response()!!.errorBody()!!.string().let {
                            // For example, a body parsed with isBackLogin() true posts LOGOUT with
                            // its error and passes that error to onFailed; a null parse result
                            // leaves the default ErrorBean.
                            Gson().fromJson(it, ErrorResultBean::class.java)?.apply {
                                if (isBackLogin()) {
                                    loadState?.postValue(
                                        State(
                                            StateType.LOGOUT,
                                            "error",
                                            error
                                        )
                                    )
                                } else {
                                    loadState?.postValue(
                                        State(
                                            StateType.ERROR,
                                            "error",
                                            error
                                        )
                                    )
                                }
                                errorBean = error
                            }
                        }
                    } catch (e: Exception) {
                        // Covers a null response or error body, an I/O failure while reading it,
                        // or a Gson parse failure, all reported with the default ErrorBean.
                        loadState?.postValue(
                            State(StateType.ERROR, "error", errorBean)
                        )
                    }
                }
                is HttpException -> {
                    loadState?.postValue(
                        State(StateType.NETWORK_ERROR, "HttpException", errorBean)
                    )
                }
                is ConnectException -> {
                    loadState?.postValue(
                        State(StateType.NETWORK_ERROR, "ConnectException", errorBean)
                    )
                }
                is UnknownHostException -> {
                    loadState?.postValue(
                        State(StateType.NETWORK_ERROR, "UnknownHostException", errorBean)
                    )
                }
                is JsonParseException -> {
                    loadState?.postValue(
                        State(StateType.ERROR, "JsonParseException", errorBean)
                    )
                }
                else -> {
                    loadState?.postValue(
                        State(StateType.ERROR, "Exception", errorBean)
                    )
                }
            }
            // Runs for every non-ignored error, after the state posts, with the parsed error or
            // the default ErrorBean.
            onFailed(errorBean)
        }
    }

    override fun onSubscribe(disposable: Disposable) {
        if (isLoading!!) {
            loadState?.postValue(
                State(StateType.LOADING)
            )
        }
        // With no repository, the disposable is not registered anywhere here.
        repository?.addSubscribe(disposable)
    }

    override fun onComplete() {}

    open fun onFailed(errorBean: ErrorBean?) {
        onComplete()
    }
}
