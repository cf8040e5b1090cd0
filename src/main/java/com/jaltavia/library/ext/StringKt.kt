/*
 * String and Double helpers for showing amounts: trimming trailing zeros, scaling large amounts
 * down by thousands, and showing withdrawal limits, plus a text property for EditText. unitFormat
 * and unitFormat2 parse the string first and return "" when it is not a number.
 */
@file:JvmName("StringKt")

package com.jaltavia.library.ext

import android.widget.EditText
import com.jaltavia.library.constants.GlobalConstant
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import kotlin.math.abs

/**
 * Keeps the last five characters, e.g. "1234567" gives "34567"; strings of five or fewer
 * characters come back unchanged.
 */
fun String.lastFiveNumber(): String {
    return if (length > 5) {
        substring(length - 5, length)
    } else {
        this
    }
}

//去掉小数点后多余的0
fun String.subZeroAndDot(): String {
    var s = this
    // Only strings with a dot after the first character are trimmed, so integers such as "1000"
    // keep their zeros; "12.500" gives "12.5" and "12.000" gives "12".
    if (s.indexOf(".") > 0) {
        s = s.replace("0+?$".toRegex(), "")//去掉多余的0
        s = s.replace("[.]$".toRegex(), "")
    }
    return s
}

fun String.unitFormat(): String {
    val d = this.toDoubleOrNull()?:return ""
    // i is the number of integer digits minus one, and j is the number of whole thousand groups.
    // For zero or negative input, log10 is not finite, so i falls below 3 and the value goes to
    // the plain branch.
    var i = Math.floor(Math.log10(d)).toInt()
    val j = i / 3
    val nf = NumberFormat.getInstance()
    nf.isGroupingUsed = false
    return if (i >= 3 && j < suffix.size) {
        // Scales down by 1000^j and truncates to two decimals. For example, "12345" gives i 4 and
        // j 1, and 12.345 becomes 12.34 followed by suffix[1].
        val unitValue = Math.floor(
            d / Math.pow(10.0, (j * 3).toDouble()) * 100) / 100
        val format = UnitFormat
        format.isGroupingUsed = false
        val va = format.format(unitValue)
        va+ " " + suffix[j]
    } else {
        // Truncates rather than rounds: "12.349" gives "12.34".
        val value = Math.floor(d * 100) / 100
        val format =
            DecimalFormat("#.##")
       format.isGroupingUsed = false
        format.format(value)
    }
}
fun Double.subZeroAndDot(): String {
    var s = this.toString()
    if (s.indexOf(".") > 0) {
        s = s.replace("0+?$".toRegex(), "")//去掉多余的0
        s = s.replace("[.]$".toRegex(), "")
    }
    return s
}

fun String.unitFormat2(): String {
    val amount = this.toDoubleOrNull() ?:return ""
    // The sign is dropped. Values of 1000 or more are shown in thousands, truncated to two
    // decimals: "-12345" gives "12.34".
    var value = Math.abs(amount)
    val df = DecimalFormat("#0.##")
    val dfs = DecimalFormatSymbols()
    // Forces '.' as the decimal separator whatever the device locale is.
    dfs.decimalSeparator = '.'
    df.decimalFormatSymbols = dfs
    val balance: String
    if (value >= 1000) {
        val bal = Math.abs(value) / 1000
        balance = df.format(BigDecimal(bal.toString()).setScale(2, BigDecimal.ROUND_DOWN).toDouble()) + ""
    } else {
        balance = df.format(value)
    }
    return balance
}
fun String.Double(): Double{
    return this.toDoubleOrNull()?:0.0
}

private val suffix =     charArrayOf( )

/**
 * Chosen once, when the file's top-level values are initialized. When isVND() is true, "#0.##"
 * hides trailing zeros; otherwise two decimals are always shown.
 */
private val UnitFormat =  if (GlobalConstant.isVND()) DecimalFormat("#0.##")
else DecimalFormat("#0.00")

var EditText.value: String
    get() = text.toString()
    set(value) = setText(value)
val Double.withdrawLimit: String
    get() = if (this >= 0)""
    else abs(this).toString().unitFormat2()
