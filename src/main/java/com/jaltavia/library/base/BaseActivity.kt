/*
 * Base activity that adds locale switching, a load-state view and app-wide activity tracking to
 * the standard lifecycle. A LocalizationActivityDelegate wraps the base context, resources and
 * application context so they follow the chosen locale. onCreate sets up the delegate, inflates
 * getLayoutId(), registers the activity with AppManager, then calls initView and initData in that
 * order. onResume reapplies full screen, the hidden navigation bar and keep-screen-on each time.
 * onDestroy disposes the held disposable and removes the activity from AppManager.
 */
package com.jaltavia.library.base

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener
import com.jaltavia.library.common.utils.AppManager
import com.jaltavia.library.ext.DisplayUtil
import com.jaltavia.library.utils.NavigationBarUtil
import com.kingja.loadsir.callback.Callback
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import io.reactivex.disposables.Disposable
import java.util.Locale

/**
 * <pre>
 * 父类Activity
 * </pre>
 */

abstract class BaseActivity : AppCompatActivity(), OnLocaleChangedListener {
    abstract fun getLayoutId(): Int

    /**
     * Time of the last back press that did not exit; it is 0 until the first press.
     */
    private var pressTime: Long = 0

    private val localizationDelegate =
        LocalizationActivityDelegate(this)

    protected val loadService by lazy {
        // Built on first use, which registers this activity with the default LoadSir; a reload tap
        // on its callback views calls reLoad.
        LoadSir.getDefault().register(this, object : Callback.OnReloadListener {
            override fun onReload(view: View) {
                this@BaseActivity.reLoad()
            }
        })
    }


    /**
     * The commit allows state loss, so adding after state has been saved does not throw, and the
     * fragment never goes on the back stack.
     */
    protected fun addFragment(@IdRes containerViewId: Int, fragment: Fragment, fragmentTag: String) {
        supportFragmentManager.beginTransaction()
            .add(containerViewId, fragment, fragmentTag)
            .disallowAddToBackStack()
            .commitAllowingStateLoss()
    }

    //重写该方法并且加入替换过 context 的逻辑
    override fun attachBaseContext(newBase: Context) {
        //利用本地化代理 Delegate 生成新的配置
        applyOverrideConfiguration(localizationDelegate.updateConfigurationLocale(newBase))
        super.attachBaseContext(newBase)
    }

    override fun getApplicationContext(): Context {
        return localizationDelegate.getApplicationContext(super.getApplicationContext())
    }

    override fun getResources(): Resources {
        return localizationDelegate.getResources(super.getResources())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The delegate is set up before super.onCreate and setContentView, so inflation sees its
        // configuration.
        localizationDelegate.addOnLocaleChangedListener(this)
        localizationDelegate.onCreate()
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        AppManager.getInstance().addActivity(this)
        initView()
        initData()
    }

    open fun initView() {

    }

    open fun initData() {

    }

    open fun setLanguage(language: String) {
        localizationDelegate.setLanguage(this, language)
    }

    fun setLanguage(language: String, country: String) {
        localizationDelegate.setLanguage(this, language, country)
    }

    fun setLanguage(locale: Locale) {
        localizationDelegate.setLanguage(this, locale)
    }

    fun getCurrentLanguage(): Locale {
        return localizationDelegate.getLanguage(this)
    }

    override fun onBeforeLocaleChanged() {
    }

    override fun onAfterLocaleChanged() {
    }


    /**
     * 重新加载数据
     */
    open fun reLoad() {

    }


    override fun onBackPressed() {
        val time = System.currentTimeMillis()
        // Exits only when a second press comes within 2000 ms of the last recorded one: presses at
        // 0 and 1500 ms exit, while presses at 0 and 2500 ms just restart the window.
        if (time - pressTime > 2 * 1000) {//双击退出
            pressTime = time
        } else {//退出
            AppManager.getInstance().exitApp(this)
        }
    }


    /**
     * Subclasses assign it; onDestroy disposes only the value held at that moment.
     */
    protected var disposable: Disposable? = null

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        AppManager.getInstance().removeActivity(this)
    }

    override fun onResume() {
        super.onResume()
        localizationDelegate.onResume(this)
        // setFullScreen true
        DisplayUtil.setFullScreen(this, true)

        NavigationBarUtil.hideNavigationBar(this.window)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

}
