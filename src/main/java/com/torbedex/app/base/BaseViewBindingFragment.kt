/*
 * Base fragment that inflates a data-binding layout, wraps its root in a LoadSir service, and
 * switches between the loading, empty and content pages according to the view model's loadState.
 * onCreateView builds the binding and loadService. initView uses both of them: it creates the view
 * model, observes loadState through observer, binds the model into the layout under getVariableId,
 * and then calls initDataObserver. Subclasses supply the variable id and their own data observers,
 * and may override the show methods.
 */
package com.torbedex.app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.jaltavia.library.base.BaseFragment
import com.jaltavia.library.base.BaseViewModel
import com.jaltavia.library.common.callback.EmptyCallback
import com.jaltavia.library.common.callback.LoadingCallback
import com.jaltavia.library.common.state.State
import com.jaltavia.library.common.state.StateType
import com.jaltavia.library.common.utils.CommonUtil
import com.torbedex.app.utils.DataReportUtils
import com.kingja.loadsir.callback.SuccessCallback
import com.kingja.loadsir.core.LoadSir
import java.util.Timer
import java.util.TimerTask

abstract class BaseViewBindingFragment<VM : BaseViewModel<*>, T : ViewDataBinding> :
  BaseFragment() {
  lateinit var mViewModel: VM
  private lateinit var mViewDataBinding: T
  abstract fun getVariableId(): Int
  /**
   * Class simple name of the concrete subclass, not of this base class.
   */
  private val tag = this::class.java.simpleName

  fun getBinding(): T {
    return this.mViewDataBinding
  }

  fun setBinding(binding: T) {
    this.mViewDataBinding = binding
  }

  // Maps the view model's load state to the matching LoadSir page
  val observer: Observer<State> by lazy {
    // ERROR and NETWORK_ERROR fall back to the content page instead of a dedicated error page, and
    // pass any attached error to DataReportUtils. A null state is ignored, and so are unlisted
    // codes.
    Observer<State> {
      it?.let {
        when (it.code) {
          StateType.SUCCESS -> showSuccess()
          StateType.LOADING -> showLoading()
          StateType.NETWORK_ERROR, StateType.ERROR -> {
            showSuccess()
            it.error?.let { error -> DataReportUtils.instance.reportLoadError(error) }
          }
          StateType.TIP -> showTip(it.message)
          StateType.EMPTY -> showEmpty()
          else -> {}
        }
      }
    }
  }

  override fun initView() {
    // Needs loadService, so this has to run after onCreateView has set it.
    showLoading()
    // The factory uses the application instance, and the class to build comes from
    // CommonUtil.getClass. Because the provider is keyed to this fragment, the same instance is
    // returned while the fragment's store lives.
    mViewModel =
      ViewModelProvider(
        this,
        ViewModelProvider.AndroidViewModelFactory.getInstance(BaseApplication.instance)
      )
        .get(CommonUtil.getClass(this))

    mViewModel.loadState.observe(this, observer)
    getBinding().setVariable(getVariableId(), mViewModel)
    // Without a lifecycle owner, LiveData bound in the layout would not update the views.
    getBinding().lifecycleOwner = this
    getBinding().executePendingBindings()
    initDataObserver()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return try {
      val binding = DataBindingUtil.inflate<T>(inflater, layoutId, container, false)
      setBinding(binding)
      val rootRegisterView = getBinding().root
      // LoadSir's retry click calls reLoad.
      val loadSirInstance = LoadSir.getDefault().register(rootRegisterView) {
        reLoad()
      }
      loadService = loadSirInstance
      // The fragment's view is the LoadSir wrapper, not the binding root. Any inflation or
      // registration exception yields null.
      loadService.loadLayout
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

  abstract fun initDataObserver()

  open fun showEmpty() {
    // The empty page appears after a 300 ms delay and runs on the Timer's own thread. Cancelling
    // inside run stops that thread after its single task.
    val timer = Timer()
    timer.schedule(object : TimerTask() {
      override fun run() {
        timer.cancel()
        loadService.showCallback(EmptyCallback::class.java)
      }
    }, 300L)
  }

  open fun showLoading() {
    loadService.showCallback(LoadingCallback::class.java)
  }

  fun showSuccess() {
    loadService.showCallback(SuccessCallback::class.java)
  }

  open fun showTip(msg: String) {
    loadService.showCallback(SuccessCallback::class.java)
  }

}
