/*
 * Base fragment that builds a view model of its type argument and maps the view model's load state
 * onto the LoadSir view. onCreate picks a ViewModelProvider, using the Android factory when an
 * Application is reachable. It gets the VM class through CommonUtil.getClass and observes
 * loadState with this fragment as owner. initView shows loading first and then lets the subclass
 * register its own observers.
 */
package com.jaltavia.library.base

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jaltavia.library.common.callback.EmptyCallback
import com.jaltavia.library.common.callback.LoadingCallback
import com.jaltavia.library.common.state.State
import com.jaltavia.library.common.state.StateType
import com.jaltavia.library.common.utils.CommonUtil
import com.jaltavia.library.ext.toast
import com.jaltavia.library.model.ErrorBean
import com.kingja.loadsir.callback.SuccessCallback
import java.util.Timer
import java.util.TimerTask

/**
 * <pre>
 * 自动创建指定Android Architecture Components中的ViewModel
 * 自动加入加载时，空布局的管理
 * 前提是我们自己定义自己的ViewModel全部继承BaseViewModel
 * </pre>
 */

abstract class BaseLifeCycleFragment<VM : BaseViewModel<*>> : BaseFragment() {

    var TAG = javaClass.simpleName

    lateinit var mViewModel: VM

    /**
     * Null states are ignored. Both error codes first restore the success layout and then report;
     * when the state carries no ErrorBean, they toast "Error" instead.
     */
    private val observer by lazy {
        Observer<State?> {
            it?.run {
                when (this.code) {
                    StateType.SUCCESS -> showSuccess()
                    StateType.LOADING -> showLoading()
                    StateType.NETWORK_ERROR, StateType.ERROR -> {
                        showSuccess()
                        error?.run {
                            showError(this)
                        } ?: run {
                            context?.toast("Error")
                        }
                    }
                    StateType.TIP -> {
                        showTip(message)
                    }
                    StateType.EMPTY -> {
                        showEmpty()
                    }
                }
            }
        }
    }

    override fun initView() {
        showLoading()
        initDataObserver()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider: ViewModelProvider
        val application = context?.applicationContext as? Application
        if (application == null) {
            provider = ViewModelProvider(this)
        } else {
            provider = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
        }
        // The provider is scoped to this fragment, so it returns the existing instance for the
        // same VM class instead of creating a new one.
        mViewModel = provider.get(CommonUtil.getClass<VM>(this))
        mViewModel.loadState.observe(this, observer)
    }

    abstract fun initDataObserver()


    open fun showLoading() {
        loadService.showCallback(LoadingCallback::class.java)
    }

    fun showSuccess() {
        loadService.showCallback(SuccessCallback::class.java)
    }


    /**
     * By default msg is not shown; only the success layout is restored.
     */
    open fun showTip(msg: String) {
        loadService.showCallback(SuccessCallback::class.java)
    }

    open fun showEmpty() {
        // Each call starts a new Timer, ended once it has run; the empty layout appears after
        // 300 ms on the Timer's thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                loadService.showCallback(EmptyCallback::class.java)
            }
        }, 300)
    }

    interface FragmentShowErrorInterface{
        fun showError(error: ErrorBean)
    }

    lateinit var showErrorInterface: FragmentShowErrorInterface

    fun setInterface(fragmentShowErrorInterface: FragmentShowErrorInterface) {
        showErrorInterface = fragmentShowErrorInterface
    }
    /**
     * setInterface must have been called first; otherwise reading the lateinit field throws.
     */
    fun showError(errorBean: ErrorBean) {
        showErrorInterface.showError(errorBean)
    }

    override fun reLoad() {
        // The loading layout is shown before the subclass reload hook runs.
        showLoading()
        super.reLoad()
    }
}
