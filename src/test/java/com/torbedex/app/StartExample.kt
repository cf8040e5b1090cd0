package com.torbedex.app

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torbedex.app.activity.view.IndexActivity
import com.torbedex.app.activity.view.SplashScreen
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// The start example (README, "Start"): plays the host's part only. It starts the launcher screen
// through the real Application class against the backend at the settings' API URL, lets the
// config arrive, follows the screen that the splash opens, and prints what each one shows.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        println("splash: " + splash.findViewById<TextView>(R.id.tvVersion).text)
        val looper = shadowOf(Looper.getMainLooper())
        var next = shadowOf(splash).nextStartedActivity
        val end = System.currentTimeMillis() + 10_000
        while (next == null && ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            next = shadowOf(splash).nextStartedActivity
        }
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("dialog: update prompt shown on the splash") }
        if (next == null) return println("the splash opened no screen")
        println("opens: " + next.component!!.className)
        val index = Robolectric.buildActivity(IndexActivity::class.java, next).setup().get()
        looper.idle()
        val webView = index.pwaFragment.agentWeb?.webCreator?.webView as WebView?
        println("page loads: " + webView?.let { shadowOf(it).lastLoadedUrl })
        index.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .forEach { println("dialog: " + it::class.java.simpleName) }
    }
}
