// Stand-in for LocalizationActivity's OnLocaleChangedListener (not served by the registry): told around a language change.
package com.akexorcist.localizationactivity.core

interface OnLocaleChangedListener {
    fun onBeforeLocaleChanged()

    fun onAfterLocaleChanged()
}
