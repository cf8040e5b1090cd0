/*
 * Kotlin extensions for showing and hiding the soft keyboard, inflating child layouts, toggling
 * visibility, showing short toasts and adding a press-scale effect.
 */
@file:JvmName("ViewKt")

package com.jaltavia.library.ext

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.LayoutRes

fun View.hideKeyboard() {
    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(windowToken, 0)
}

fun Activity.hideKeyboard() {
    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the token of the activity's currently focused view; with no focused view, the token
    // passed is null.
    inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
}

fun View.showKeyboard() {
    val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Focus is requested first because the soft input is shown for the focused view.
    requestFocus()
    im.showSoftInput(this, 0)
}

/**
 * attachToRoot is false, so the parent only supplies layout params and the caller must add the
 * returned view.
 */
fun ViewGroup.inflate(@LayoutRes resource: Int): View =
LayoutInflater.from(context).inflate(resource, this, false)

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * GONE also removes the view from layout, unlike INVISIBLE.
 */
fun View.gone() {
    visibility = View.GONE
}

fun Context.toast(message: CharSequence) =
Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

// Shrinks the view slightly while pressed
fun View.setTouchListener() {
    // Scales to 92% on press and back to full size on release or cancel. Returning false leaves
    // the event unconsumed, so click handling still runs.
    setOnTouchListener { view, motionEvent: MotionEvent ->
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                view.scaleX = 0.92f
                view.scaleY = 0.92f
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.scaleX = 1f
                view.scaleY = 1f
            }
        }
        false
    }
}
