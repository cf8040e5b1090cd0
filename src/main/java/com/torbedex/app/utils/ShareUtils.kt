/*
 * Shares a link through the Facebook share dialog, taking every share parameter from the query
 * string of one URL. shareLink registers either the caller's callback or the default one, which
 * reports success, cancel or error as share_dialog events. It then sets the Facebook application
 * id and shows link content with a hashtag if the dialog supports it. The caller must keep the
 * returned CallbackManager and pass activity results to it, or no callback will fire.
 */
package com.torbedex.app.utils

import android.net.Uri
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

class ShareUtils {

    /**
     * Default callback: it reports STATUS, and on error it adds MESSAGE only when the exception
     * has one.
     */
    private var mShareCallback: FacebookCallback<Sharer.Result> = object : FacebookCallback<Sharer.Result> {
        override fun onError(error: FacebookException) {
            if (error.message == null) {
                DataReportUtils.logEvent2(LogEventType.share_dialog.name, LogEventData("STATUS", "ERROR"))
            } else {
                DataReportUtils.logEvent2(LogEventType.share_dialog.name, LogEventData("STATUS", "ERROR"),
                    LogEventData("MESSAGE",error.message.toString()))
            }
        }

        override fun onSuccess(result: Sharer.Result) {
            DataReportUtils.logEvent2(LogEventType.share_dialog.name, LogEventData("STATUS", "SUCCESS"))
        }

        override fun onCancel() {
            DataReportUtils.logEvent2(LogEventType.share_dialog.name, LogEventData("STATUS", "CANCEL"))
        }
    }

    fun shareLink(shareDialog: ShareDialog, url: String, shareCallback: FacebookCallback<Sharer.Result>?): CallbackManager? {
        val callbackManager = CallbackManager.Factory.create()
        if (shareCallback != null) {
            shareDialog.registerCallback(callbackManager, shareCallback)
        } else {
            shareDialog.registerCallback(callbackManager, mShareCallback)
        }
        // getQueryParameter returns null for an absent key, and toString then turns it into the
        // text "null". This applies to app_id here and to href and hashtag below.
        FacebookSdk.setApplicationId(Uri.parse(url).getQueryParameter("app_id").toString())
        val href = Uri.parse(url).getQueryParameter("href").toString()
        val hashtag = Uri.parse(url).getQueryParameter("hashtag").toString()
        // When the dialog cannot show link content, only a CANNOT SHOW event is logged and no
        // callback runs.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val linkContent = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(href))
                .setShareHashtag(ShareHashtag.Builder().setHashtag(hashtag).build())
                .build()
            shareDialog.show(linkContent)
        } else {
            DataReportUtils.logEvent2(LogEventType.share_dialog.name, LogEventData("STATUS", "CANNOT SHOW"))
        }
        // Returned even when nothing was shown, with the callback already registered.
        return callbackManager
    }


}
