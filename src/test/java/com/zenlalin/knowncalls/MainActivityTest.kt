/*
 * Starts MainActivity and walks the bottom navigation. It checks that the activity opens on the
 * call tab, and that each tab becomes the selected item and puts its own fragment, visible, into
 * the fragment container.
 */
package com.zenlalin.knowncalls

import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnCallsTabAndEachTabShowsItsFragment() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(R.id.call, navigation.selectedItemId)
        // The call tab comes last again, to show that returning to it brings back a MainFragment.
        val tabs = listOf(
            R.id.call to MainFragment::class.java, R.id.sms to SmsFragment::class.java,
            R.id.call_log to CallManagementFragment::class.java, R.id.information to InfoFragment::class.java,
            R.id.call to MainFragment::class.java
        )
        for ((id, type) in tabs) {
            navigation.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val shown = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView)
            // isInstance is false for null, so the !! runs only once a fragment of the right type
            // is found.
            assertTrue(type.isInstance(shown) && shown!!.requireView().isShown)
            assertEquals(id, navigation.selectedItemId)
        }
    }
}
