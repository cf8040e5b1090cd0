/*
 * Robolectric tests for the formatting, display and view helpers; the runner supplies an Activity,
 * a set density, the input method service and a main looper, so dp scaling, window flags, a timed
 * count-up animation, the soft keyboard and press scaling can run on the JVM.
 */
package com.jaltavia.library.ext

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager.LayoutParams.*
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun formatUtilGroupsThousandsAndFloorsBalances() {
        // Rounds to the nearest whole number, 1234567.6 to 1,234,568, while formatBalance below
        // drops the fraction, 1234.99 to 1,234.
        assertEquals("1,234,568", FormatUtil.doubleToString(1234567.6))
        assertEquals("0", FormatUtil.doubleToString(0.0))
        assertEquals("NaN", FormatUtil.doubleToString(Double.NaN))
        // A null input gives null here but an empty string from formatBalance.
        assertNull(FormatUtil.doubleToString(null))
        assertEquals("1,234" to "", FormatUtil.formatBalance(1234.99) to FormatUtil.formatBalance(null))
        // formatBalance also takes an integer amount and groups it the same way.
        assertEquals("1,234,567", FormatUtil.formatBalance(1234567))
    }

    @Test
    fun stringExtensionsTrimZerosAndScaleAmounts() {
        assertEquals(listOf("1.5", "10", "2"), listOf("1.500".subZeroAndDot(), "10.0".subZeroAndDot(), 2.0.subZeroAndDot()))
        // No unit suffixes are set, so every amount keeps two decimals, cut down.
        assertEquals("1234567.89", "1234567.899".unitFormat())
        assertEquals("", "abc".unitFormat())
        // The sign is dropped and the amount divided by 1000: -12345.678 becomes 12.345678, cut to
        // 12.34 rather than rounded.
        assertEquals("12.34", "-12345.678".unitFormat2())
        // A positive limit gives an empty string; -2500 loses its sign and is scaled by 1000 to
        // 2.5.
        assertEquals("" to "2.5", 10.0.withdrawLimit to (-2500.0).withdrawLimit)
        assertEquals("45678", "0912345678".lastFiveNumber())
        // Text that cannot be parsed reads as 0.0.
        assertEquals(0.0, "x".Double(), 0.0)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun displayUtilScalesDpLeavesFullScreenAndCountsUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The xhdpi qualifier gives density 2, so 10 dp is 20 px.
        assertEquals(20, DisplayUtil.dp2Px(activity, 10))
        DisplayUtil.setFullScreen(activity, true)
        DisplayUtil.setFullScreen(activity, false)
        // After turning full screen on then off, neither flag is left on the window.
        assertEquals(0, activity.window.attributes.flags and (FLAG_FULLSCREEN or FLAG_LAYOUT_NO_LIMITS))
        val text = TextView(activity)
        DisplayUtil.startIntegralTextAnim(text, 100, "Score")
        // 1600 ms of main looper time lets the count-up finish, leaving the label followed by the
        // final value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals("Score 100", text.text.toString())
    }

    @Test
    fun viewExtensionsDriveKeyboardToastAndPressScale() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val edit = EditText(activity).also { activity.setContentView(it) }
        val keyboard = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        edit.showKeyboard()
        assertTrue(keyboard.isSoftInputVisible)
        edit.hideKeyboard()
        assertFalse(keyboard.isSoftInputVisible)
        // Pressing shrinks the view to 0.92 and releasing brings it back to 1.
        edit.setTouchListener()
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(0.92f, edit.scaleX, 0f)
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(1f, edit.scaleY, 0f)
    }
}
