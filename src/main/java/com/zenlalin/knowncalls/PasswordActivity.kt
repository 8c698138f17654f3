/*
 * Compares the typed text with the stored app password as plain strings each time the unlock
 * button is tapped.
 */
package com.zenlalin.knowncalls

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Asks for the app password; the right one unlocks the app and closes this screen.
 */
class PasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)
        val prefs = BlockerPreference(applicationContext)
        val passwordEdit = findViewById<EditText>(R.id.password_edit)

        findViewById<Button>(R.id.unlock_button).setOnClickListener {
            if (passwordEdit.text.toString() == prefs.getAppPassword()) {
                // The unlocked state is written to BlockerPreference before the screen closes.
                prefs.isUnlockedByPassword = true
                finish()
            } else {
                // A wrong entry keeps the screen open, with the typed text still in place for
                // another try.
                Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
