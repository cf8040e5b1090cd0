/*
 * Binds fragment_pwa. bind looks up errorImage and contentBox once and throws if either is
 * missing, and setVariable keeps the view model passed as variable 1.
 */
package com.torbedex.app.databinding

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.databinding.ViewDataBinding
import com.torbedex.app.R
import com.torbedex.app.activity.viewmodel.PwaViewModel

/**
 * Binding of layout fragment_pwa; variable 1 is the view model.
 */
class FragmentPwaBinding private constructor(
    root: View,
    val errorImage: ImageView,
    val contentBox: RelativeLayout
) : ViewDataBinding(root) {
    var viewModel: PwaViewModel? = null
        private set

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Other ids return false; for id 1, null clears the view model and a value that is not a
        // PwaViewModel throws ClassCastException.
        if (variableId != 1) return false
        viewModel = value as PwaViewModel?
        return true
    }

    // The layout holds no binding expressions.
    override fun executeBindings() {}

    companion object {
        @JvmStatic
        fun bind(root: View) = FragmentPwaBinding(
            root,
            root.findViewById<ImageView>(R.id.errorImage)!!,
            root.findViewById<RelativeLayout>(R.id.contentBox)!!
        )
    }
}
