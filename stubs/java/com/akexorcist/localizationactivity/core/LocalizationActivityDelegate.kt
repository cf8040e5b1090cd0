// Stand-in for LocalizationActivity's delegate (not served by the registry): keeps the chosen Locale in
// SharedPreferences, applies it to the activity's resources and recreates the activity when it changes.
package com.akexorcist.localizationactivity.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

class LocalizationActivityDelegate(private val activity: Activity) {
    private val listeners = ArrayList<OnLocaleChangedListener>()

    /** The locale this activity's resources use. */
    private var locale: Locale? = null

    fun addOnLocaleChangedListener(listener: OnLocaleChangedListener) {
        listeners += listener
    }

    /** The override configuration for attachBaseContext: the base one with the chosen locale. */
    fun updateConfigurationLocale(context: Context): Configuration {
        val chosen = getLanguage(context)
        locale = chosen
        Locale.setDefault(chosen)
        return Configuration(context.resources.configuration).apply { setLocale(chosen) }
    }

    /** Completes a change made by setLanguage: this instance is the recreated activity. */
    fun onCreate() {
        if (activity.intent.getBooleanExtra(KEY_CHANGED, false)) {
            activity.intent.removeExtra(KEY_CHANGED)
            listeners.forEach { it.onAfterLocaleChanged() }
        }
    }

    /** Recreates the activity if the language was changed elsewhere while it was in the background. */
    fun onResume(context: Context) {
        val chosen = getLanguage(context)
        if (chosen != locale) recreate(chosen)
    }

    fun getApplicationContext(applicationContext: Context): Context {
        getResources(applicationContext.resources)
        return applicationContext
    }

    @Suppress("DEPRECATION")
    fun getResources(resources: Resources): Resources {
        val chosen = locale ?: return resources
        if (resources.configuration.locale != chosen) {
            val config = Configuration(resources.configuration).apply { setLocale(chosen) }
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        return resources
    }

    fun setLanguage(context: Context, language: String) = setLanguage(context, Locale(language))

    fun setLanguage(context: Context, language: String, country: String) = setLanguage(context, Locale(language, country))

    fun setLanguage(context: Context, newLocale: Locale) {
        if (newLocale == getLanguage(context)) return
        prefs(context).edit().putString(KEY_LANGUAGE, newLocale.toLanguageTag()).apply()
        recreate(newLocale)
    }

    /** The saved language, or the default locale when none was chosen yet. */
    fun getLanguage(context: Context): Locale =
        prefs(context).getString(KEY_LANGUAGE, null)?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()

    private fun recreate(newLocale: Locale) {
        listeners.forEach { it.onBeforeLocaleChanged() }
        locale = newLocale
        Locale.setDefault(newLocale)
        activity.intent.putExtra(KEY_CHANGED, true)
        activity.recreate()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private companion object {
        const val PREFS = "localization"
        const val KEY_LANGUAGE = "language"
        const val KEY_CHANGED = "localization_changed"
    }
}
