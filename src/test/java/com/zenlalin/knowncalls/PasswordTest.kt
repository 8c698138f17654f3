/*
 * Tests setting the password and unlocking with it, by reading and writing the blocker_pref
 * preferences used by MainActivity, its set-password screen and PasswordActivity. Set-password
 * checks fill the three fields, press the button and read the latest toast. The unlock tests seed
 * a stored password, the unlocked flag and a timestamp directly.
 */
package com.zenlalin.knowncalls

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("blocker_pref", Context.MODE_PRIVATE)
    /**
     * Both read the stored values, defaulting to an empty password and to locked.
     */
    private val password get() = prefs.getString("app_password", "")
    private val unlocked get() = prefs.getBoolean("is_unlocked_by_password", false)

    /**
     * Builds MainActivity, opens the set-password screen directly and returns the window's root
     * view for lookups.
     */
    private fun openSetPassword(): View {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showSetPasswordFragment()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.window.decorView
    }

    /**
     * repeat defaults to new, and the latest toast text is the screen's answer.
     */
    private fun View.submit(current: String, new: String, repeat: String = new): String {
        findViewById<EditText>(R.id.currentPasswordEdit).setText(current)
        findViewById<EditText>(R.id.newPasswordEdit).setText(new)
        findViewById<EditText>(R.id.repeatNewPasswordEdit).setText(repeat)
        findViewById<Button>(R.id.setPasswordButton).performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    private val View.currentRowVisible get() = findViewById<View>(R.id.layoutCurrentPassword).isShown

    @Test
    fun setsPassword() {
        val screen = openSetPassword()
        // The current-password row shows only once a password exists: hidden before the first
        // save, shown after it.
        assertFalse(screen.currentRowVisible)
        assertEquals("Password saved", screen.submit("", "1234"))
        assertEquals("1234", password)
        assertTrue(screen.currentRowVisible)
    }

    @Test
    fun refusesMismatchedRepeat() {
        val screen = openSetPassword()
        assertEquals("Passwords don't match", screen.submit("", "1234", "1243"))
        assertEquals("", password)
    }

    @Test
    fun changesPasswordOnlyWithRightCurrent() {
        prefs.edit().putString("app_password", "1234").commit()
        val screen = openSetPassword()
        assertTrue(screen.currentRowVisible)
        // A wrong current password leaves the stored one unchanged.
        assertEquals("Wrong password", screen.submit("0000", "5678"))
        assertEquals("1234", password)
        assertEquals("Password saved", screen.submit("1234", "5678"))
        assertEquals("5678", password)
    }

    @Test
    fun wholeAppSwitchStoresProtection() {
        // A fresh screen is opened for the check, so the switch state comes from the stored
        // preference.
        fun switch() = openSetPassword().findViewById<SwitchCompat>(R.id.switchWholeAppPassword)
        switch().performClick()
        assertTrue(prefs.getBoolean("whole_app_password_protection", false))
        assertTrue(switch().isChecked)
    }

    @Test
    fun passwordActivityUnlocksWithRightPassword() {
        prefs.edit().putString("app_password", "1234").commit()
        val intent = Intent(app, PasswordActivity::class.java).putExtra("wholeApp", true)
        // Opened for the whole app with a stored password. A wrong entry toasts and keeps the
        // activity open and locked; the right one sets the unlocked flag and finishes it.
        val activity = Robolectric.buildActivity(PasswordActivity::class.java, intent).setup().get()
        fun enter(text: String) {
            activity.findViewById<EditText>(R.id.password_edit).setText(text)
            activity.findViewById<Button>(R.id.unlock_button).performClick()
        }
        enter("0000")
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertFalse(unlocked || activity.isFinishing)
        enter("1234")
        assertTrue(unlocked && activity.isFinishing)
    }

    @Test
    fun resumeClearsUnlockOnlyPastFifteenMinutes() {
        // Seeds a password, the unlock flag, whole-app protection and an unlock time some minutes
        // ago, starts MainActivity and reports whether it is still unlocked.
        fun resumeAfter(minutes: Long, pw: String): Boolean {
            prefs.edit().putString("app_password", pw).putBoolean("is_unlocked_by_password", true)
                .putBoolean("whole_app_password_protection", true)
                .putLong("password_timestamp", System.currentTimeMillis() - minutes * 60_000).commit()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            return unlocked
        }
        // 16 minutes clears the unlock and 15 keeps it; with an empty password it is kept even
        // after 60, and none of these starts an activity.
        assertFalse(resumeAfter(16, "1234"))
        assertTrue(resumeAfter(15, "1234"))
        assertTrue(resumeAfter(60, ""))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
