/*
 * Renders the running app as plain text. It shows the action bar title and subtitle, then the
 * bottom navigation with the selected tab in brackets, then the visible texts and switch states of
 * the fragment container, walked depth first. The one second of idling first lets posted and
 * delayed work run, so the printed screen reflects the chosen tab.
 */
package com.zenlalin.knowncalls

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start under Robolectric, its Android host here (not a test: surefire runs it only
 * when named). It starts MainActivity as Android does, taps the tab given by -Dtab (calls, sms,
 * call_log or info; by default the one MainActivity restores) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // An empty property counts as absent, and a name missing from tabs makes getValue throw.
        System.getProperty("tab")?.takeIf { it.isNotEmpty() }?.let {
            navigation.selectedItemId = tabs.getValue(it)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println(describeScreen(activity))
    }

    companion object {
        val tabs = mapOf(
            "calls" to R.id.call, "sms" to R.id.sms, "call_log" to R.id.call_log, "info" to R.id.information
        )

        fun describeScreen(activity: AppCompatActivity): String {
            val screen = StringBuilder()
            val actionBar = activity.supportActionBar
            screen.appendLine("== ${actionBar?.title} — ${actionBar?.subtitle}")
            val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
            val menu = navigation.menu
            screen.appendLine((0 until menu.size()).joinToString("  ") {
                val item = menu.getItem(it)
                // Unselected titles get a space on each side, so they take the same width as
                // bracketed ones.
                if (item.itemId == navigation.selectedItemId) "[${item.title}]" else " ${item.title} "
            })
            screen.appendLine("--")
            describeViews(activity.findViewById(R.id.fragmentContainerView), screen)
            return screen.toString()
        }

        private fun describeViews(view: View, screen: StringBuilder) {
            // A hidden or gone view drops its whole subtree.
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is CompoundButton -> screen.appendLine("[${if (view.isChecked) "on " else "off"}] ${view.text}")
                is TextView -> if (view.text.isNotBlank()) screen.appendLine(view.text)
                is ViewGroup -> for (i in 0 until view.childCount) describeViews(view.getChildAt(i), screen)
            }
        }
    }
}
