package com.jaltavia.library.common.utils

import android.app.Activity
import android.content.Context
import java.util.Stack

/**
 * Keeps the open activities, so that the app can close them all at once.
 */
class AppManager private constructor() {

    private val activityStack = Stack<Activity>()

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activityStack.remove(activity)
    }

    /**
     * Finishes every kept activity and the task of the given one.
     */
    fun exitApp(context: Context) {
        activityStack.toList().forEach { it.finish() }
        activityStack.clear()
        (context as? Activity)?.finishAffinity()
    }

    companion object {
        private val INSTANCE by lazy { AppManager() }

        @JvmStatic
        fun getInstance(): AppManager = INSTANCE
    }
}
