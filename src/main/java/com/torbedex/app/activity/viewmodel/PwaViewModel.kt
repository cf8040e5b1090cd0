/*
 * Keeps the progress and pending-reload flags for the PWA screen and tears down an AgentWeb
 * instance in clearWeb.
 */
package com.torbedex.app.activity.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.jaltavia.library.base.BaseViewModelNavigator
import com.jaltavia.library.network.repository.AccountRepository
import com.torbedex.app.activity.view.PwaNavigator
import com.just.agentweb.AgentWeb

class PwaViewModel(application: Application) :
    BaseViewModelNavigator<AccountRepository, PwaNavigator>(application) {

    /**
     * Progress starts visible and no reload is pending.
     */
    val showProgress: MutableLiveData<Boolean> = MutableLiveData(true)
    val reloadRequired: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * A navigator reload runs first when needFresh is set. Then any pending reload is handled and
     * the flag is reset to false. After that the page is blanked, JavaScript is disabled, and
     * history and child views are cleared. The return value is always null.
     */
    fun clearWeb(agentWeb: AgentWeb?, needFresh: Boolean=false): AgentWeb? {
        if (needFresh) {
            getNavigator()?.reload()
        }
        if (reloadRequired.value==true){
            getNavigator()?.handlePendingReload()
        }
        reloadRequired.value=false
        agentWeb?.let { it ->
            try {
                it.urlLoader.run {
                    stopLoading()
                    // After stopLoading, empty HTML replaces the current page content.
                    loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
                }
                it.agentWebSettings.webSettings.javaScriptEnabled = false
                it.webCreator.apply {
                    webView.clearHistory()
                    webView.removeAllViews()
                }
            } catch (e: Exception) {
            }
        }
        return null
    }

}
