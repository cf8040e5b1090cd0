/*
 * Checks that CommonViewModel forwards confirmUpdate to onNavigateBack and cancelUpdate to
 * onNavigateNext of the navigator given through setNavigator.
 */
package com.torbedex.app.activity.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.torbedex.app.activity.CommonNavigator
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonViewModelTest {
    @Test
    fun confirmAndCancelReachTheNavigatorSetOnIt() {
        val model = CommonViewModel(ApplicationProvider.getApplicationContext())
        // A call made before any navigator is set must not throw, and it leaves no record.
        model.confirmUpdate()
        val calls = mutableListOf<String>()
        val navigator = object : CommonNavigator {
            override fun onNavigateNext() { calls += "next" }
            override fun onNavigateBack() { calls += "back" }
        }
        model.setNavigator(navigator)
        model.confirmUpdate()
        model.cancelUpdate()
        // The list order follows the call order: confirm gives "back", cancel gives "next".
        assertEquals(listOf("back", "next"), calls)
    }
}
