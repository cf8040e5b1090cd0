/*
 * Shows a fixed network-error notice in the shared message layout, with every text taken from
 * string resources through indexActivity. Setup runs only after the view exists, because it finds
 * views through requireView. The confirm button is relabeled as retry. Clicking it closes the
 * dialog and then calls showPwaFragment(true) on indexActivity. The extra line is always shown,
 * with the error-code string formatted using the fixed value "999".
 */
package com.torbedex.app.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.torbedex.app.R
import com.torbedex.app.base.BasicDialogFragment
import com.torbedex.app.base.Size
import com.torbedex.app.common.extension.setDebouncedClick

class NetErrorDialog : BasicDialogFragment() {
    override fun getSize(): Size = Size.small
    override val layoutId: Int
        get() = com.th1games.pjl.R.layout.dialog_message

    private fun setupViews(view: View?) {

        val btnConfirm = requireView().findViewById<View>(R.id.btnConfirm)
        btnConfirm.setDebouncedClick {
            dismissDialog()
            // This runs after dismissDialog within the same click, and it does nothing when
            // indexActivity is null.
            indexActivity?.showPwaFragment(true)
        }

        // 訊息
        val title = requireView().findViewById<TextView>(R.id.tvTitle)
        title.text = indexActivity?.getString(com.th1games.pjl.R.string.net_error)

        // 内容
        val message = requireView().findViewById<TextView>(R.id.tvMessage)
        message.text = indexActivity?.getString(com.th1games.pjl.R.string.net_error_describe)

        // This is the same button that got the click handler above; only its label is set here.
        requireView().findViewById<Button>(R.id.btnConfirm).also {
            it.text = indexActivity?.getString(com.th1games.pjl.R.string.retry)
        }

        requireView().findViewById<TextView>(R.id.tvExtend).also {
            // If indexActivity is null, getString is never called and the line is made visible
            // with empty text.
            it.text = indexActivity?.getString(com.th1games.pjl.R.string.error_code, "999")
            it.visibility = View.VISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
    }

}
