/*
 * Holds the update prompt's title, content and current version as lazily created ObservableFields.
 * It forwards the prompt's two button actions to the attached CommonNavigator.
 */
package com.torbedex.app.activity.viewmodel

import android.app.Application
import androidx.databinding.ObservableField
import com.jaltavia.library.base.BaseViewModelNavigator
import com.jaltavia.library.network.repository.AccountRepository
import com.torbedex.app.activity.CommonNavigator

class CommonViewModel(application: Application): BaseViewModelNavigator<AccountRepository, CommonNavigator>(
    application
) {
    private val apkUpdateUrl: ObservableField<String> by lazy {
        ObservableField()
    }
    val title: ObservableField<String> by lazy {
        ObservableField()
    }
    val content: ObservableField<String> by lazy {
        ObservableField()
    }
    val currentVersion: ObservableField<String> by lazy { ObservableField() }

    /**
     * 确认更新
     */
    fun confirmUpdate() {
        // Confirming maps to onNavigateBack and cancelling to onNavigateNext. With no navigator
        // attached, both do nothing.
        getNavigator()?.onNavigateBack()
    }

    /**
     * 取消更新
     */
    fun cancelUpdate() {
        getNavigator()?.onNavigateNext()
    }
}
