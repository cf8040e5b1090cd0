package com.jaltavia.library.common.utils

import java.util.Locale

object LocaleUtil {

    /**
     * The language the app runs in, as an ISO 639 code such as "en" or "th".
     */
    @JvmStatic
    fun getAppLanguage(): String = Locale.getDefault().language
}
