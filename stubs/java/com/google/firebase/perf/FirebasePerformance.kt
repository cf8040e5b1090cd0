// Plain stand-in for Firebase Performance (the service can't be had here): keeps the traces for tests to read.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    /** Every trace made, in order. */
    val traces: MutableList<Trace> = java.util.Collections.synchronizedList(mutableListOf())

    fun newTrace(traceName: String) = Trace(traceName).also { traces += it }

    companion object {
        private val instance = FirebasePerformance()

        @JvmStatic
        fun getInstance() = instance
    }
}
