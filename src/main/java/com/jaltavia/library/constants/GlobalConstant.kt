package com.jaltavia.library.constants

import java.util.Locale

object GlobalConstant {

    /**
     * True when the app runs for Vietnam, whose amounts are in dong (VND).
     */
    @JvmStatic
    fun isVND(): Boolean = Locale.getDefault().let { it.country == "VN" || it.language == "vi" }
}
