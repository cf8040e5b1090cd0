// Plain stand-in for a Firebase Performance trace (the service can't be had here): records its start, stop and attributes.
package com.google.firebase.perf.metrics

class Trace internal constructor(val name: String) {
    var started = false
        private set
    var stopped = false
        private set
    val attributes = mutableMapOf<String, String>()

    fun start() {
        started = true
    }

    fun stop() {
        stopped = true
    }

    fun putAttribute(attribute: String, value: String) {
        attributes[attribute] = value
    }
}
