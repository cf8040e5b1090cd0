/*
 * Shows a web-error notice for one code stored in the fragment arguments; when the code is absent
 * it reads as an empty string. Once the view exists, setupViews fills in the title, the body and
 * the retry label from string resources, and formats the code into the extra line. The retry
 * button closes the dialog and calls showPwaFragment(true). For the codes "403" and "1020" only,
 * the body is replaced with a different description and a website button is shown that calls
 * openInBrowser on indexActivity.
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

class WebErrorDialog() : BasicDialogFragment() {
    constructor(code: String) : this() {
        // With the no-argument constructor the arguments stay null, so code reads as "" and the
        // extra line formats an empty code.
        arguments = Bundle().apply { putString("code", code) }
    }

    // Kept in the arguments, so a dialog that the system recreates shows the same code.
    private val code: String get() = arguments?.getString("code") ?: ""

    override fun getSize(): Size = Size.small
    override val layoutId: Int
        get() = com.th1games.pjl.R.layout.dialog_message

    private fun setupViews(view: View?) {

        val btnConfirm = requireView().findViewById<View>(R.id.btnConfirm)
        btnConfirm.setDebouncedClick {
            dismissDialog()
            indexActivity?.showPwaFragment(true)
        }

        // 訊息
        val title = requireView().findViewById<TextView>(R.id.tvTitle)
        title.text = indexActivity?.getString(com.th1games.pjl.R.string.web_error)

        // 内容
        val message = requireView().findViewById<TextView>(R.id.tvMessage)
        message.text = indexActivity?.getString(com.th1games.pjl.R.string.web_error_describe)

        requireView().findViewById<Button>(R.id.btnConfirm).also {
            it.text = indexActivity?.getString(com.th1games.pjl.R.string.retry)
        }

        requireView().findViewById<TextView>(R.id.tvExtend).also {
            // For example, code "500" goes into the error_code string, and that line is always
            // made visible.
            it.text = indexActivity?.getString(com.th1games.pjl.R.string.error_code, code)
            it.visibility = View.VISIBLE
        }

        // This is an exact string match, so "0403" or " 403" skip this branch. It runs after the
        // body was set, so here the body is overwritten rather than set once.
        if (code == "403" || code == "1020") {
            requireView().findViewById<TextView>(R.id.tvMessage).also {
                it.text = indexActivity?.getString(com.th1games.pjl.R.string.web_error_gosite_describe)
            }

            requireView().findViewById<Button>(R.id.btnWebsite).also {
                it.visibility = View.VISIBLE
            }

            // This is the same btnWebsite view that was made visible above, looked up again to
            // attach the click handler.
            val button = requireView().findViewById<View>(R.id.btnWebsite)
            button.setDebouncedClick {
                indexActivity?.openInBrowser()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
    }

}
