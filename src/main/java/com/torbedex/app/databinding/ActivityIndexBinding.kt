/*
 * Binds activity_index. bind looks up fragmentContainer once and throws if the layout lacks it,
 * and setVariable keeps the view model.
 */
package com.torbedex.app.databinding

import android.view.View
import android.widget.FrameLayout
import androidx.databinding.ViewDataBinding
import com.torbedex.app.R
import com.torbedex.app.activity.viewmodel.IndexViewModel

/**
 * Binding of layout activity_index; variable 1 is the view model.
 */
class ActivityIndexBinding private constructor(root: View, val fragmentContainer: FrameLayout) : ViewDataBinding(root) {
    var viewModel: IndexViewModel? = null
        private set

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Other ids return false; a non-null value of another type for id 1 throws
        // ClassCastException.
        if (variableId != 1) return false
        viewModel = value as IndexViewModel?
        return true
    }

    // The layout holds no binding expressions.
    override fun executeBindings() {}

    companion object {
        @JvmStatic
        fun bind(root: View) = ActivityIndexBinding(root, root.findViewById<FrameLayout>(R.id.fragmentContainer)!!)
    }
}
