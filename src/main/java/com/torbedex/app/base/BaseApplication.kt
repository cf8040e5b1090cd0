/*
 * Sets up the process-wide application. It publishes itself and its context through companion
 * fields, tracks the resumed IndexActivity, and starts the libraries. onCreate must run before any
 * code reads instance or context, because both are lateinit and throw until they are set. The
 * lifecycle callback keeps currentActivity on the last resumed IndexActivity and clears it only
 * when that same activity is destroyed.
 */
package com.torbedex.app.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.torbedex.app.activity.view.IndexActivity
import com.jaltavia.library.JaltaviaApp
import com.jaltavia.library.JaltaviaLibrary
import com.jaltavia.library.common.callback.EmptyCallback
import com.jaltavia.library.common.callback.LoadingCallback
import com.just.agentweb.AgentWeb
import com.kingja.loadsir.callback.SuccessCallback
import com.kingja.loadsir.core.LoadSir
import com.torbedex.app.R
import com.torbedex.app.common.utils.UpdateApp
import com.torbedex.app.tool.AppTool
import com.torbedex.app.utils.DataReportUtils
import com.torbedex.app.utils.ShadowWebView
import io.branch.referral.Branch
import timber.log.Timber

class BaseApplication : Application() {
    private var currentActivity: IndexActivity? = null

    fun getCurrentActivity(): IndexActivity? = currentActivity

    fun setCurrentActivity(activity: IndexActivity?) {
        currentActivity = activity
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext
        // The index screen that is shown last is the current one until it is destroyed.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (activity is IndexActivity) currentActivity = activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Identity check: if an older index activity is destroyed after a newer one has
                // resumed, the newer one stays current.
                if (activity === currentActivity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        // Runs after instance and context are set, because AppTool.getVersion reads
        // BaseApplication.context.
        initLibraries()
    }

    private fun initLibraries() {
        Timber.plant(Timber.DebugTree())
        // JaltaviaLibrary and JaltaviaApp both receive these same API and official URL strings.
        val apiUrl = getString(R.string.frontend_api_url)
        val officialUrl = getString(R.string.official_url)
        JaltaviaLibrary.init(apiUrl, officialUrl, getString(R.string.app_secret), this, AppTool.getVersion(), getString(R.string.site))
        JaltaviaApp.init(apiUrl, officialUrl)
        // Registers the loading and empty pages with LoadSir; each new load service starts on the
        // success page, which shows the content.
        LoadSir.beginBuilder()
            .addCallback(LoadingCallback())
            .addCallback(EmptyCallback())
            .setDefaultCallback(SuccessCallback::class.java)
            .commit()
        DataReportUtils.initFirebase(this)
        UpdateApp.initUpdateSdk(this)
        ShadowWebView.scheduleEngineStart(this)
        Branch.getAutoInstance(this)
    }

    companion object {
        lateinit var instance: BaseApplication
        lateinit var context: Context
        val agentWebs: MutableList<AgentWeb> = mutableListOf()
    }
}
