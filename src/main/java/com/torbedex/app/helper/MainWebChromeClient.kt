/*
 * Supplies the page's WebView with browser-side behaviour for JavaScript dialogs, new windows,
 * load progress and file uploads, all routed through the shared WebViewHelper and its pwaFragment.
 * For an upload, onShowFileChooser stores the page's callback on the fragment and asks for camera
 * permission. It then prepares a capture intent aimed at a new file from createImageFile and hands
 * it to launchChooser, whose result returns to the fragment under fileChooserRequestCode. A load
 * reaching 100 hides the fragment's progress indicator and the activity's dialog fragment;
 * fragment-dependent steps are skipped through safe calls when pwaFragment is null.
 */
package com.torbedex.app.helper

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.torbedex.app.utils.PermissionCallback
import com.torbedex.app.utils.PermissionUtil
import com.just.agentweb.WebChromeClient
import timber.log.Timber
import java.io.File
import java.io.IOException

class MainWebChromeClient(private val webViewHelper: WebViewHelper):WebChromeClient() {

    /**
     * Builds a system chooser whose main choice is an image pick and, when cameraIntent is
     * non-null, an extra camera entry; a null cameraIntent leaves an empty initial-intents array,
     * so only the pick is offered. Nothing starts when pwaFragment is null.
     */
    private fun launchChooser(cameraIntent: Intent?){
        /**
         * Gallery intent
         */
        val i = Intent(Intent.ACTION_PICK, null)
        i.type = "image/*"

        var intentArray: Array<Parcelable>

        intentArray = if (cameraIntent != null){
            arrayOf(cameraIntent)
        }else{
            arrayOf()
        }

        //Trigger the file chooser
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

        if (webViewHelper.pwaFragment != null)
            webViewHelper.pwaFragment?.startActivityForResult(chooserIntent, webViewHelper.pwaFragment!!.fileChooserRequestCode)

    }

    /**
     * Gives WebView a fresh WebView whose client is urlClient, so pages opened in a new window are
     * classified and sent elsewhere instead of loading here. Returning true reports the window as
     * created; without an activity, the default handling applies.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        webViewHelper.pwaFragment?.indexActivity?.let { activity ->
            // open the new window in a plain WebView handled by the url client
            val newWebView = WebView(activity)
            newWebView.webViewClient = webViewHelper.urlClient
            val transport = resultMsg?.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg!!.sendToTarget()
            return true
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }

    /**
     * The page's script waits on the JsResult, so every path settles it once: OK confirms, while
     * Cancel, Back or an outside tap cancels.
     */
    override fun onJsConfirm(view: WebView, url: String?, message: String, result: JsResult): Boolean {
        val b = AlertDialog.Builder(view.context)
        b.setMessage(message)
        b.setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
        b.setNegativeButton(android.R.string.cancel) { dialog, which -> result.cancel() }
        b.setOnCancelListener { dialog ->
            dialog.dismiss()
            result.cancel()
        }
        b.show()
        return true
    }

    /**
     * Confirms at once with no prompt, so leaving the page goes ahead without asking the user.
     */
    override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
        result.confirm()
        return true
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String, result: JsResult?): Boolean {
        // Returning true claims the alert, and no dialog is shown; confirming it lets the page's
        // script go on.
        result?.confirm()
        return true
    }

    /**
     * Only 100 counts as finished; intermediate values are just logged.
     */
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if (newProgress == 100) {
            Timber.tag("DEBUG").d("⭕onProgressChanged")
            webViewHelper.pwaFragment?.mViewModel?.showProgress?.value = false
            webViewHelper.pwaFragment?.indexActivity?.dismissDialogFragment()
        }else{
            Timber.tag("DEBUG").d("❌onProgressChanged $newProgress")
        }
    }

    //    For UPLOAD FILE
    override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
    ): Boolean {
        // With no fragment there is nowhere to deliver a result, so the request is claimed and
        // nothing further happens.
        if (webViewHelper.pwaFragment == null) return true

        // A still-pending earlier request is answered with null first, so it ends as cancelled
        // before the new callback replaces it.
        if (webViewHelper.pwaFragment?.filePathCallback != null) {
            webViewHelper.pwaFragment?.filePathCallback?.onReceiveValue(null)
            webViewHelper.pwaFragment?.filePathCallback = null
        }
        webViewHelper.pwaFragment?.filePathCallback = filePathCallback
        webViewHelper.pwaFragment?.context?.let {
            PermissionUtil.requestCameraPermission(it,object: PermissionCallback{
            override fun onPermission(isGranded: Boolean) {
                // A denied permission cancels the whole upload with null; the gallery pick is not
                // offered on its own.
                if(!isGranded){
                    webViewHelper.pwaFragment?.filePathCallback?.onReceiveValue(null)
                    webViewHelper.pwaFragment?.filePathCallback = null
                }else{
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // The output file is prepared only when some activity resolves the capture
                    // intent; if none does, the intent is passed on unchanged.
                    if (takePictureIntent?.resolveActivity(webViewHelper.pwaFragment?.requireActivity()!!.packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = webViewHelper.createImageFile()
                            takePictureIntent.putExtra(
                                "PhotoPath",
                                webViewHelper.pwaFragment?.cameraPhotoPath
                            )
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The path is stored on the fragment with a file: prefix, the form of
                            // a file URI.
                            webViewHelper.pwaFragment?.cameraPhotoPath = "file:" + photoFile.absolutePath
                            // A FileProvider content URI lets the camera app write into the file;
                            // Uri.fromFile is used only when pwaFragment is null.
                            val photoURI = webViewHelper.pwaFragment?.requireContext()?.let { context ->
                                FileProvider.getUriForFile(
                                    context,
                                    "com.th1games.pjl.fileProvider",
                                    photoFile
                                )
                            } ?: Uri.fromFile(photoFile)
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        } else {
                            // If creating the file threw, the camera option is dropped, since a
                            // capture with no EXTRA_OUTPUT would not land in a known file.
                            takePictureIntent = null
                        }
                    }
                    launchChooser(takePictureIntent)
                }

            }

        })
        }
        return true
    }
}
