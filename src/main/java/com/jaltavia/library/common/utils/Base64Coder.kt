package com.jaltavia.library.common.utils

import android.util.Base64

object Base64Coder {

    /**
     * Decodes Base64 text into a UTF-8 string; null decodes to "".
     */
    @JvmStatic
    fun fromBase64(s: String?): String = String(Base64.decode(s ?: "", Base64.DEFAULT), Charsets.UTF_8)
}
