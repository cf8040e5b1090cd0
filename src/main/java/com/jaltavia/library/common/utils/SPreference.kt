/*
 * A Kotlin property delegate that keeps one value in a private SharedPreferences file. getValue
 * picks the typed getter by the type of default, and setValue picks the typed putter by the type
 * of the new value. Both share one lazily opened preferences handle.
 */
package com.jaltavia.library.common.utils

import android.content.Context
import com.jaltavia.library.JaltaviaLibrary
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the library's SharedPreferences under key; default is read when none is saved.
 */
class SPreference<T>(private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {

    /**
     * Opened on first read or write, so JaltaviaLibrary.CONTEXT must already be set by then.
     */
    private val prefs by lazy {
        JaltaviaLibrary.CONTEXT.getSharedPreferences("jaltavia_library", Context.MODE_PRIVATE)
    }

    /**
     * Only String, Int, Long and Boolean work. Any other default, or a null one, throws on the
     * first read: SPreference("x", 1.5f) fails as soon as it is read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is String -> prefs.getString(key, default)
        is Int -> prefs.getInt(key, default)
        is Long -> prefs.getLong(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        else -> throw IllegalArgumentException("Unsupported type for $key")
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        // The branch is chosen by the value and not the default, so assigning null throws instead
        // of clearing the key.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw IllegalArgumentException("Unsupported type for $key")
        }
        // apply makes the value visible to later reads at once but writes it to disk in the
        // background.
        editor.apply()
    }
}
