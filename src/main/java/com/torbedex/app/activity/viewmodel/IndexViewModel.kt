/*
 * Loads the remote config into configLiveData and sends login requests through the
 * AccountRepository. Each account is tagged with the channel pair kept by SharedHelper before it
 * is sent.
 */
package com.torbedex.app.activity.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.jaltavia.library.base.BaseViewModelNavigator
import com.jaltavia.library.model.AccountBean
import com.jaltavia.library.model.ConfigBean
import com.jaltavia.library.model.LoginResponse
import com.jaltavia.library.network.repository.AccountRepository
import com.torbedex.app.activity.view.IndexNavigator
import com.torbedex.app.helper.SharedHelper

class IndexViewModel(application: Application) : BaseViewModelNavigator<AccountRepository, IndexNavigator>(application) {

    val configLiveData=MutableLiveData<ConfigBean>()
    /**
     * lazy creates the LiveData on first access to value, so login and getLoginData share one
     * instance.
     */
    private val loginData = lazy { MutableLiveData<LoginResponse>() }
    fun login(account: AccountBean) {
        // Reads the channel pair that SplashScreen stores through SharedHelper.saveChannel when a
        // Branch link supplies both values.
        account.channel = SharedHelper.instance.getChannel()
        account.subchannel = SharedHelper.instance.getSubchannel()
        mRepository.accountLogin(account,loginData.value)
    }

    fun loadConfig() {
        mRepository.getConfig(configLiveData)
    }

    fun getLoginData(): MutableLiveData<LoginResponse> {
        return loginData.value
    }

}
