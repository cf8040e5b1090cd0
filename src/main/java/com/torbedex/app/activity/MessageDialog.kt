/*
 * Shows a small dialog for one error, using the shared message layout. The secondary constructor
 * turns the error into JSON in the fragment arguments, and every read of error parses that JSON
 * again. Once the view exists, setupViews adds a close button and fills in the title. The body
 * gets the localized text when i18n is present and the plain message otherwise. The code line is
 * shown only when the error has a code. The confirm button calls dismissDialog.
 */
package com.torbedex.app.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.jaltavia.library.common.utils.LocaleUtil
import com.jaltavia.library.model.ErrorBean
import com.torbedex.app.R
import com.torbedex.app.base.BasicDialogFragment
import com.torbedex.app.base.Size
import com.torbedex.app.common.extension.setDebouncedClick
import timber.log.Timber

class MessageDialog() : BasicDialogFragment() {
    constructor(error: ErrorBean?) : this() {
        // A null error is stored as the JSON text null, which parses back to a null error.
        arguments = Bundle().apply { putString("error", Gson().toJson(error)) }
    }

    // Kept in the arguments, so a dialog that the system recreates shows the same error.
    val error: ErrorBean? get() = Gson().fromJson(arguments?.getString("error"), ErrorBean::class.java)

    override fun getSize(): Size = Size.small
    override val layoutId: Int
        get() = com.th1games.pjl.R.layout.dialog_message

    private fun setupViews(view: View?) {

        val rlDialog: ViewGroup = requireView().findViewById(R.id.rl_dialog)
        addCloseButton(rlDialog)

        val btnConfirm = requireView().findViewById<View>(R.id.btnConfirm)
        btnConfirm.setDebouncedClick {
            dismissDialog()
        }

        Timber.tag("ERROR").d("❌ error ${error?.code} message:${error?.message}  i18:${error?.i18n?.enUS}")

        // 訊息
        val title = requireView().findViewById<TextView>(R.id.tvTitle)
        title.text = indexActivity?.getString(com.th1games.pjl.R.string.message_notice)

        // 内容
        val message = requireView().findViewById<TextView>(R.id.tvMessage)
        // Each use of error below runs the Gson parse again.
        val errorI18n = error?.i18n
        if (errorI18n != null) {
            // Passes the app language to getI18nMessage to choose the localized text.
            message.text = error?.getI18nMessage(LocaleUtil.getAppLanguage())
        } else {
            message.text = error?.message
        }
        // When the error or its code is null, tvExtend is left as the layout defines it.
        error?.code?.let {
            requireView().findViewById<TextView>(R.id.tvExtend).also {
                it.visibility = View.VISIBLE
                it.text = error?.code
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews looks views up through requireView, so it can only run once the view has been
        // created.
        setupViews(view)
    }

}
