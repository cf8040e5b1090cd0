package com.torbedex.app.base

/**
 * Dialog window sizes; BasicDialogFragment maps each to its width and height.
 */
enum class Size {
    none, ssmall, small, medium, fcMedium, large, full
}
