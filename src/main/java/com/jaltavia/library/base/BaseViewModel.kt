/*
 * A base view model that builds its repository by reflection and hands teardown to it in
 * onCleared.
 */
package com.jaltavia.library.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.jaltavia.library.common.state.State
import com.jaltavia.library.common.utils.CommonUtil
import com.jaltavia.library.network.repository.BaseRepository

/**
 * The repository is built from the type argument T, sharing this view model's loadState.
 */
abstract class BaseViewModel<T : BaseRepository>(application: Application) : AndroidViewModel(application) {

    /**
     * Must stay above mRepository because Kotlin runs initializers in order. Otherwise the
     * repository constructor would receive null.
     */
    val loadState: MutableLiveData<State> = MutableLiveData()

    /**
     * T needs a public constructor that takes one MutableLiveData, or newInstance throws.
     */
    val mRepository: T = CommonUtil.getClass<T>(this)
        .getConstructor(MutableLiveData::class.java)
        .newInstance(loadState)

    override fun onCleared() {
        super.onCleared()
        mRepository.unSubscribe()
    }
}
