package com.jaltavia.library.network.repository

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.jaltavia.library.common.state.State
import com.jaltavia.library.model.AccountBean
import com.jaltavia.library.model.ConfigBean
import com.jaltavia.library.model.LoginResponse
import com.jaltavia.library.observer.BaseObserver

/**
 * Sign-in with a provider's account (Zalo, Facebook), and the site config through IndexRepository.
 */
class AccountRepository(val loadState: MutableLiveData<State>) : ApiRepository() {

    private val indexRepository = IndexRepository(loadState)

    /**
     * The whole account (provider, its token and profile, channel and subchannel) is the body.
     */
    fun accountLogin(account: AccountBean, liveData: MutableLiveData<LoginResponse>) {
        val jsonObject = Gson().toJsonTree(account).asJsonObject
        libraryApiService.Login(jsonObject).applyAPIScheduler()
            .subscribe(BaseObserver(liveData, loadState, this))
    }

    fun getConfig(liveData: MutableLiveData<ConfigBean>) {
        indexRepository.getConfig(liveData)
    }

    override fun unSubscribe() {
        super.unSubscribe()
        indexRepository.unSubscribe()
    }
}
