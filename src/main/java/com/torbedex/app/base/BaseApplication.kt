package com.torbedex.app.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.torbedex.app.activity.view.IndexActivity
import com.just.agentweb.AgentWeb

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
                if (activity === currentActivity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        initLibraries()
    }

    private fun initLibraries() {
        // start-up wiring: done by the lead
    }

    companion object {
        lateinit var instance: BaseApplication
        lateinit var context: Context
        val agentWebs: MutableList<AgentWeb> = mutableListOf()
    }
}
