/*
 * A Material text input field that tells a registered listener when Back is released while the
 * soft keyboard still holds key events, before the keyboard closes.
 */
package com.jaltavia.library.gamesearch

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import com.google.android.material.textfield.TextInputEditText

class SearchEdt : TextInputEditText {
    private var mOnImeBack: EditTextImeBackListener? = null

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.editTextStyle
    ) : super(context, attrs, defStyleAttr) {
    }

    /**
     * 处理软键盘返回事件
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only the release counts, so one press fires once; the event still goes to super, so the
        // keyboard hides as usual.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            mOnImeBack?.onImeBack()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    fun setOnEditTextImeBackListener(listener: EditTextImeBackListener?) {
        mOnImeBack = listener
    }

    interface EditTextImeBackListener {
        fun onImeBack()
    }
}
