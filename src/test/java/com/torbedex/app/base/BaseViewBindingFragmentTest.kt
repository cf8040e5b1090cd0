/*
 * BoundPage is a minimal BaseViewBindingFragment using the fragment_pwa layout. The test attaches
 * it to an activity and checks that the base class binds the view model and the lifecycle owner.
 * It then sets loadState and reads, through shown(), which page is visible after each state.
 */
package com.torbedex.app.base

import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.jaltavia.library.base.shown
import com.jaltavia.library.common.state.State
import com.jaltavia.library.common.state.StateType
import com.jaltavia.library.model.ErrorBean
import com.torbedex.app.R
import com.torbedex.app.activity.viewmodel.PwaViewModel
import com.torbedex.app.databinding.FragmentPwaBinding
import com.torbedex.app.waitFor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

class BoundPage : BaseViewBindingFragment<PwaViewModel, FragmentPwaBinding>() {
    override fun getLayoutId() = R.layout.fragment_pwa
    override fun getVariableId() = 1
    /**
     * Left empty, so only the base class reacts to state changes.
     */
    override fun initDataObserver() {}
}

@RunWith(RobolectricTestRunner::class)
class BaseViewBindingFragmentTest {
    @Test
    fun viewModelIsBoundAndStatesSwitchPagesWithErrorsReported() {
        val page = BoundPage()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        assertSame(page.mViewModel, page.getBinding().viewModel)
        assertSame(page, page.getBinding().lifecycleOwner)
        // Before any state is set, the loading page shows.
        assertEquals("loading", shown(page.requireView()))
        val state = page.mViewModel.loadState
        state.value = State(StateType.SUCCESS)
        assertEquals("content", shown(page.requireView()))
        state.value = State(StateType.LOADING)
        // A network error that follows LOADING keeps the content page. It logs a "load_error"
        // event with the error's code instead of showing an error page.
        state.value = State(StateType.NETWORK_ERROR, error = ErrorBean("503", message = "down"))
        assertEquals("content", shown(page.requireView()))
        val (name, params) = FirebaseAnalytics.getInstance(page.requireContext()).events.last()
        assertEquals("load_error" to "503", name to params!!.getString("code"))
        // EMPTY leaves content visible at first and switches to the empty page only later, which
        // is why the final check waits.
        state.value = State(StateType.EMPTY)
        assertEquals("content", shown(page.requireView()))
        waitFor { shown(page.requireView()) == "empty" }
    }
}
