/*
 * Wraps each task in a runnable that posts itself again and stores it under the task, so
 * endPolling can find and remove it.
 */
package com.jaltavia.library.utils

import android.os.Handler

/**
 * Runs tasks repeatedly on handler until endPolling is called with the same task.
 */
class PollingUtil(private val handler: Handler) {

    private val pollers = HashMap<Runnable, Runnable>()

    fun startPolling(runnable: Runnable?, periodMs: Long, runNow: Boolean) {
        runnable ?: return
        // Cancels any earlier poller for the same task first, so a task never runs on two
        // schedules.
        endPolling(runnable)
        if (runNow) runnable.run()
        val poller = object : Runnable {
            override fun run() {
                runnable.run()
                handler.postDelayed(this, periodMs)
            }
        }
        pollers[runnable] = poller
        handler.postDelayed(poller, periodMs)
    }

    fun endPolling(runnable: Runnable?) {
        runnable ?: return
        pollers.remove(runnable)?.let { handler.removeCallbacks(it) }
    }
}
