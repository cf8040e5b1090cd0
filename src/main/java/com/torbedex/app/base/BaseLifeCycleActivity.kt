/*
 * Binds a view model to a LoadSir page. initView first shows the loading page, then subscribes to
 * loadState, then calls the two subclass hooks. Loading shows the spinner and empty shows the
 * empty page. Success, tip, network error and error all show the content.
 */
package com.torbedex.app.base

import android.content.pm.ActivityInfo
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jaltavia.library.base.BaseActivity
import com.jaltavia.library.base.BaseViewModel
import com.jaltavia.library.common.callback.EmptyCallback
import com.jaltavia.library.common.callback.LoadingCallback
import com.jaltavia.library.common.state.State
import com.jaltavia.library.common.state.StateType
import com.jaltavia.library.common.utils.CommonUtil
import com.torbedex.app.utils.DataReportUtils
import com.kingja.loadsir.callback.SuccessCallback

/**
 * Creates the view model of type VM and lets its loadState drive the LoadSir page of the activity.
 */
abstract class BaseLifeCycleActivity<VM : BaseViewModel<*>, B : ViewDataBinding> : BaseActivity() {

    /**
     * Created on first access; the provider returns the same instance to this activity across
     * recreation.
     */
    val viewModel: VM by lazy {
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(CommonUtil.getClass<VM>(this))
    }

    private val stateObserver = Observer<State> {
        // A null state, or any code not listed here, leaves the page as it is.
        when (it?.code) {
            StateType.LOADING -> showLoading()
            StateType.EMPTY -> loadService.showCallback(EmptyCallback::class.java)
            // Errors leave the content page in place and are reported.
            StateType.NETWORK_ERROR, StateType.ERROR -> {
                showSuccess()
                // Reported only when the state carries an error object.
                it.error?.let { error -> DataReportUtils.reportLoadError(error) }
            }
            StateType.SUCCESS, StateType.TIP -> showSuccess()
            else -> {}
        }
    }

    override fun initView() {
        showLoading()
        viewModel.loadState.observe(this, stateObserver)
        initDataObserver()
        observeViewModel()
    }

    protected open fun initDataObserver() {}

    protected open fun observeViewModel() {}

    fun showLoading() {
        loadService.showCallback(LoadingCallback::class.java)
    }

    fun showSuccess() {
        loadService.showCallback(SuccessCallback::class.java)
    }

    /**
     * 1 locks portrait; any other value leaves the rotation to the system.
     */
    fun setScreenOrientation(portraitView: Int) {
        requestedOrientation = if (portraitView == 1) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun removeFragment(fragment: Fragment) {
        // Allows state loss, so the removal still goes through after onSaveInstanceState instead
        // of throwing.
        supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    /**
     * The tag under which dialogs are shown on this activity.
     */
    fun getFragmentTag(): String = "${javaClass.simpleName}Dialog"

    /**
     * Looks up the dialog by getFragmentTag, so only a dialog shown under that tag is dismissed;
     * nothing happens if none is found or if it is not a DialogFragment.
     */
    fun dismissDialogFragment() {
        (supportFragmentManager.findFragmentByTag(getFragmentTag()) as? DialogFragment)?.dismissAllowingStateLoss()
    }
}
