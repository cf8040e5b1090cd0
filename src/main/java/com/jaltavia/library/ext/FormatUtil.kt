/*
 * Formats numbers as whole-number strings with thousands grouping.
 */
package com.jaltavia.library.ext

import java.text.DecimalFormat
import kotlin.math.floor

object FormatUtil {
    /**
     * The pattern has no fraction digits, so DecimalFormat's default half-even rounding applies:
     * 1234.5 gives "1,234".
     */
    private val mDecimalFormat = DecimalFormat("#,###")


    fun doubleToString(number: Double?): String? {
        if (number != null) {
            if (number.isNaN() || number.isInfinite()) {
                return number.toString()
            }
        }
        // Null input returns null; NaN and infinities skip the pattern and return their toString
        // form.
        return if (number == 0.0) "0" else number?.let { mDecimalFormat.format(it) }
    }

    fun formatBalance(value: Double?): String {
        if (value == null) return ""
        // Floors before formatting, so 1234.9 gives "1,234" and -1.5 gives "-2".
        return if (value == 0.0) "0" else mDecimalFormat.format(floor(value.toDouble()))
    }

    fun formatBalance(value: Int): String {
        return mDecimalFormat.format(value)
    }
}
