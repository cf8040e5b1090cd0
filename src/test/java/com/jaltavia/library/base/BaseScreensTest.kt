/*
 * Robolectric tests of the base activity and fragment. Screen counts reLoad calls and exposes its
 * load service, Page is a lifecycle fragment over GameSearchViewModel, and shown reads a LoadSir
 * layout to name the page on top. The checks cover language switching, tap-to-reload, exit on a
 * second back press, window flags on resume, and how load states map to pages.
 */
package com.jaltavia.library.base

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.*
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import com.jaltavia.library.common.callback.LoadingCallback
import com.jaltavia.library.common.state.State
import com.jaltavia.library.common.state.StateType
import com.jaltavia.library.gamesearch.GameSearchViewModel
import com.jaltavia.library.model.ErrorBean
import com.jaltavia.library.network.repository.GameRepository
import com.torbedex.app.R
import com.torbedex.app.waitFor
import java.util.Locale
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class Screen : BaseActivity() {
    var reloads = 0
    override fun getLayoutId() = R.layout.activity_splash_screen
    override fun reLoad() { reloads++ }
    fun pages() = loadService
}

class Page : BaseLifeCycleFragment<GameSearchViewModel>() {
    override fun getLayoutId() = R.layout.fragment_pwa
    override fun initDataObserver() {}
}

// The page a LoadSir layout shows over its content.
fun shown(layout: View): String = (layout as ViewGroup).run {
    // One child means only the content is showing. Otherwise the second child is the callback
    // page: a ProgressBar as its first child marks loading, and anything else counts as empty.
    if (childCount == 1) "content" else if ((getChildAt(1) as ViewGroup).getChildAt(0) is ProgressBar) "loading" else "empty"
}

@RunWith(RobolectricTestRunner::class)
class BaseScreensTest {
    /**
     * Saved before each test and restored after it, so a locale set by one test does not leak into
     * the others.
     */
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun languageSwitchRecreatesTheScreenWithThatLocale() {
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        controller.get().setLanguage("th", "TH")
        // Idling the main looper runs the queued work that applies the language before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = controller.get()
        assertEquals(Locale("th", "TH"), screen.getCurrentLanguage())
        assertEquals(Locale("th", "TH"), screen.resources.configuration.locales[0])
    }

    @Test
    fun tappingTheLoadSirPageCallsReLoad() {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        screen.pages().showCallback(LoadingCallback::class.java)
        // Child 1 of the load layout is the loading page just shown; clicking it should call
        // reLoad exactly once.
        screen.pages().loadLayout.getChildAt(1).performClick()
        assertEquals(1, screen.reloads)
    }

    @Test
    fun onlyASecondBackWithinTwoSecondsExitsEveryScreen() {
        val other = Robolectric.buildActivity(Screen::class.java).setup().get()
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        // The first press only arms the exit. After 2.1 s the next press arms it again, and a
        // press within two seconds then finishes both this screen and the other one.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        Thread.sleep(2100)
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        assertTrue(other.isFinishing)
    }

    @Test
    fun everyResumeAppliesFullScreenHiddenNavigationAndKeepScreenOn() {
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        val window = controller.get().window
        val flags = FLAG_FULLSCREEN or FLAG_LAYOUT_NO_LIMITS or FLAG_KEEP_SCREEN_ON
        // Clearing the flags first shows that the resume sets them again, not that they were left
        // over.
        window.clearFlags(flags)
        window.decorView.systemUiVisibility = 0
        controller.pause().resume()
        assertEquals(flags, window.attributes.flags and flags)
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    @Test
    fun fragmentStatesSwitchPagesAndErrorsGoToTheErrorInterface() {
        val page = Page()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        val errors = mutableListOf<ErrorBean>()
        page.setInterface(object : BaseLifeCycleFragment.FragmentShowErrorInterface {
            override fun showError(error: ErrorBean) { errors += error }
        })
        // The fragment's view model shares the repository's loadState, so values set here drive
        // the page.
        val state = page.mViewModel.loadState
        assertSame(state, (page.mViewModel.mRepository as GameRepository).loadState)
        assertEquals("loading", shown(page.requireView()))
        state.value = State(StateType.SUCCESS)
        assertEquals("content", shown(page.requireView()))
        state.value = State(StateType.LOADING)
        // An error that follows loading brings the content back and hands the ErrorBean to the
        // interface.
        state.value = State(StateType.ERROR, error = ErrorBean("500"))
        assertEquals("content", shown(page.requireView()))
        assertEquals(listOf(ErrorBean("500")), errors)
        state.value = State(StateType.NETWORK_ERROR)
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
        state.value = State(StateType.EMPTY)
        // Empty does not switch the page at once; the empty page appears later, so waitFor polls
        // for it.
        assertEquals("content", shown(page.requireView()))
        waitFor { shown(page.requireView()) == "empty" }
    }
}
