/*
 * Base dialog fragment that inflates layoutId without a container. It shows itself with a window
 * that does not take focus, and on every onStart it sizes that window from the Size returned by
 * getSize. The window also gets a transparent background, a dim amount of 0.85 and immersive
 * system UI flags. onAttach keeps the host when it is an IndexActivity or a BaseActivity, and
 * onActivityCreated re-applies the immersive flags whenever system UI visibility changes. The
 * width and height fields are written by applyWindowLayout just before setLayout reads them.
 */
package com.torbedex.app.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.jaltavia.library.base.BaseActivity
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.common.extension.setDebouncedClick
import com.th1games.pjl.R
import timber.log.Timber

abstract class BasicDialogFragment : DialogFragment() {

  private var width = 0
  private var height = 0

  /**
   * Private and never reassigned here, so applyWindowLayout always sets isCancelable to false.
   * Back presses and outside taps then do not dismiss the dialog.
   */
  private var cancelable: Boolean  = false
  private val tag = this::class.java.simpleName

  private val dimAmount: Float = 0.85f
  /**
   * Dimension resource ids, resolved to pixels only when applyWindowLayout runs.
   */
  private val ssmallHeight: Int = R.dimen.dp_145
  private val ssmallWidth: Int = R.dimen.dp_250
  private val smallHeight: Int = R.dimen.dp_270
  private val smallWidth: Int = R.dimen.dp_350
  private val mediumHeight: Int = R.dimen.dp_300
  private val mediumWidth: Int = R.dimen.dp_400
  private val fcMediumHeight: Int = R.dimen.dp_300
  private val fcMediumWidth: Int = R.dimen.dp_400

  @JvmField protected var indexActivity: IndexActivity? = null
  private var baseActivity: BaseActivity? = null

  abstract val layoutId: Int
  abstract fun getSize(): Size
  fun getTAG() : String {
    return tag
  }


  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is IndexActivity) {
      indexActivity = context
    }
    if (context is BaseActivity) {
      baseActivity = context
    }
  }

  fun getIndexActivity() = indexActivity

  /**
   * From API 30 (R) the window draws edge to edge. Older versions instead set the legacy flags
   * that hide the status and navigation bars, with sticky immersive mode.
   */
  private fun applyWindowInsets(dialog: Dialog) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      dialog.window?.setDecorFitsSystemWindows(false)
    } else {
      dialog.window?.let {
        @Suppress("DEPRECATION")
        it.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NO_TITLE, R.style.BaseAlertDialog)
  }

  open fun addCloseButton(parentLayout: ViewGroup) {
    val button = Button(this.context)
    button.setBackgroundResource(R.drawable.pop_btn_close_normal)
    parentLayout.addView(button)
    (button.layoutParams as? RelativeLayout.LayoutParams)?.run {
      addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP)
      addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_TOP)

      height =
        button.context.resources.getDimensionPixelSize(R.dimen.dp_50)
      width = button.context.resources.getDimensionPixelSize(R.dimen.dp_50)
      button.layoutParams = this
      button.setDebouncedClick {
        dismiss()
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupViews(view)
  }

  private fun setupViews(view: View) {

  }

  open fun showDialog(fragmentManager: FragmentManager) {
    val activity = BaseApplication.instance.getCurrentActivity()
    // The tag comes from the current activity. In landscape neither branch runs, so the dialog is
    // not shown at all.
    if ( activity != null && !activity.isLandscape) {
      try {
        super.show(fragmentManager, activity.getFragmentTag())
        // The flag is set after show, so the dialog window never takes input focus. Show failures
        // are only logged.
        this.dialog?.window?.setFlags(
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
      }catch (e: Exception) {
        Timber.tag("Base").d( "\uD83D\uDC94show ${e.message}")
      }
    }
    if (activity == null) {
      try {
        // With no current activity, the class simple name from getTAG is used as the tag.
        super.show(fragmentManager, getTAG())
        this.dialog?.window?.setFlags(
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
      }catch (e: Exception) {
        Timber.tag("Base").d( "\uD83D\uDC94show ${e.message}")
      }
    }
  }

  fun dismissDialog()
  {
    // Unlike dismiss, this does not throw when the host state has already been saved.
    dismissAllowingStateLoss()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    val decorView = (dialog?.window?.decorView) // get view

    // Each system UI visibility change, such as bars reappearing, re-applies the immersive flags
    // to the dialog.
    decorView?.setOnSystemUiVisibilityChangeListener {
      dialog?.let {
        applyWindowInsets(it)
      }
    }
  }

  fun applyWindowLayout() {

    val dialog = this.dialog
    val window = this.dialog!!.window

    dialog?.let { dlg ->

      window?.let { w ->

        applyWindowInsets(dlg)
        w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val layoutParams = w.attributes
        layoutParams.dimAmount = dimAmount

        // Size.none keeps the window's own size and also returns before the isCancelable
        // assignment at the end.
        if (this.getSize() == Size.none) {
          return
        } else {
          when(this.getSize()) {
            Size.ssmall -> {

              width = dlg.context.resources.getDimensionPixelSize(ssmallWidth)
              height = dlg.context.resources.getDimensionPixelSize(ssmallHeight)
            }
            Size.small -> {

              width = dlg.context.resources.getDimensionPixelSize(smallWidth)
              height = dlg.context.resources.getDimensionPixelSize(smallHeight)
            }
            Size.medium -> {

              width = dlg.context.resources.getDimensionPixelSize(mediumWidth)
              height = dlg.context.resources.getDimensionPixelSize(mediumHeight)
            }
            Size.fcMedium -> {

              width = dlg.context.resources.getDimensionPixelSize(fcMediumWidth)
              height = dlg.context.resources.getDimensionPixelSize(fcMediumHeight)
            }
            Size.large -> {
              val metrics = dlg.context.resources.displayMetrics
              val ww = metrics.widthPixels
              val hh = metrics.heightPixels
              // Both branches take the longer side as the width. For example, a 1080x2340 portrait
              // display gives a width of (2340*0.88)=2059 and a height of 1080.
              if (ww < hh) {

                width = (hh * 0.88).toInt()
                height = ww
              } else {

                width = (ww * 0.88).toInt()
                height = hh
              }
            }
            Size.full -> {

              width = WindowManager.LayoutParams.MATCH_PARENT
              height = WindowManager.LayoutParams.MATCH_PARENT
            }
            else -> {
              println("")
            }
          }
          // Re-assigning attributes is what makes the dim amount take effect. setLayout then
          // applies the chosen pixel size, or MATCH_PARENT for Size.full.
          w.attributes = layoutParams
          dlg.window!!.setLayout(width, height)

        }

      }
    }
    isCancelable = cancelable
  }

  override fun onStart() {
    super.onStart()
    // Runs on every start, so size and flags are re-applied after the dialog returns from the
    // background.
    applyWindowLayout()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return try {
      // The view is inflated with no parent, so the root's own layout params are dropped and the
      // window size comes only from applyWindowLayout.
      inflater.inflate(layoutId, null)
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

}
