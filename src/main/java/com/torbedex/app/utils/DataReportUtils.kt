/*
 * Sends analytics events to Firebase Analytics and times named phases with Firebase Performance
 * traces. It keeps at most one open trace per PerformanceType, in a map keyed by the type's name.
 * initFirebase must run first, because the lateinit analytics and performance fields are read by
 * the reporting and tracing methods and throw if never assigned. traceStart opens a trace and
 * traceStop closes it.
 */
package com.torbedex.app.utils

import android.app.Application
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.ktx.performance
import com.google.firebase.perf.metrics.Trace
import com.jaltavia.library.model.ErrorBean
import com.jaltavia.library.model.GameOptionData
import com.torbedex.app.base.BaseApplication
import org.json.JSONObject
import timber.log.Timber

object DataReportUtils {
    val instance get() = this
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    lateinit var mFirebasePerformance: FirebasePerformance
    /**
     * A null value means no trace is running under that type name.
     */
    private val traces: MutableMap<String, Trace?> = mutableMapOf()

    fun initFirebase(application: Application?) {
        // The two setups are wrapped separately, so a failure getting Analytics, including a null
        // application, still lets Performance initialise.
        try {
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(
                application!!
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            mFirebasePerformance = Firebase.performance
            PerformanceType.values().forEach {
                traces[it.name] = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    fun reportJsonEvent(data: JSONObject?) {
        val jsonObject: JSONObject? =
            if (data?.isNull("event") == false) data else null
        if (jsonObject != null) {
            val eventName = jsonObject.optString("event")
            val iterator = jsonObject.keys()
            val bundle = Bundle()
            val eventValues = hashMapOf<String, String>()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = jsonObject.getString(key)
                bundle.putString(key, value)
                eventValues[key] = value
            }
            mFirebaseAnalytics.logEvent(eventName, bundle)
            if ("null".isNotEmpty() && "null" != "null") {
                eventValues.toMap().takeIf {
                    it.isNotEmpty()
                }?.let {
                    BaseApplication.context?.let { context ->
                        AppsFlyerLib.getInstance().logEvent(context, eventName, it)
                    }
                }
            }
        }
    }

    fun reportLoadError(error: ErrorBean) {
        mFirebaseAnalytics.logEvent(LogEventType.load_error.name, Bundle().apply {
            putString("code", error.code)
            putString("message", error.message)
            // A failure while adding the optional info or extend fields is swallowed, so code and
            // message are still logged.
            try {
                error.info?.let {
                    putString("info", it.toString())
                }
                error.extend?.let {
                    putString("extend", it)
                }
            } catch (ignore: Exception) {
            }
        })
    }

    fun logEvent2(logName: String, vararg putData: LogEventData) {
        val bundle = Bundle()
        putData.forEach {
            bundle.putString(it.putName, it.putValue)
        }
        val event = logName
        mFirebaseAnalytics.logEvent(event, bundle)
    }

    fun traceStart(type: PerformanceType, gameData: GameOptionData? = null) {
        Timber.tag("Performance").d("♻️traceStart ${type.name}")
        // If this type still has a running trace, that trace is stopped and marked ABNORMAL.
        // Calling traceStart twice for the same type without traceStop therefore records the first
        // run as abnormal.
        val old = traces[type.name]
        if (old != null) {
            old.putAttribute("STATUS", "ABNORMAL")
            old.stop()
        }
        // The new trace starts before attributes are added, and each game attribute falls back to
        // an empty string when its field is null.
        traces[type.name] =
            mFirebasePerformance.newTrace(type.name).apply {
            start()
            gameData?.run {
                putAttribute("Provider", providerId ?: "")
                putAttribute("Game_ID", gameId ?: "")
                putAttribute("Game_Name",
                    name?.enUS ?: ""
                )
            }
        }
    }

    fun traceStop(type: PerformanceType) {
        Timber.tag("Performance").d("⛔️traceStop ${type.name}")
        traces[type.name]?.apply {
            putAttribute("STATUS", "NORMAL")
            stop()
        }
        // Clearing the slot makes a repeated traceStop do nothing and keeps the next traceStart
        // from flagging this trace as abnormal.
        traces[type.name] = null
    }
}
