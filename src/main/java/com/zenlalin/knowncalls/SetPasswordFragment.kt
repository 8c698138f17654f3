/*
 * Edits the app password and the whole-app protection flag through BlockerPreference. prefs is
 * created in onAttach, before any view exists, and binding in onCreateView, so onViewCreated and
 * savePassword can use both. The switch writes its flag on each toggle. The password button runs
 * savePassword, which checks the inputs, stores the result, shows a toast and refreshes which
 * fields are visible.
 */
package com.zenlalin.knowncalls

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.zenlalin.knowncalls.databinding.FragmentSetPasswordBinding

/**
 * Sets or changes the app password and whole-app protection. Changing a password asks for the
 * current one first.
 */
class SetPasswordFragment : Fragment() {
    private lateinit var binding: FragmentSetPasswordBinding
    private lateinit var prefs: BlockerPreference

    override fun onAttach(context: Context) {
        super.onAttach(context)
        prefs = BlockerPreference(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSetPasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateCurrentPasswordVisibility()

        // The switch is checked before its listener is set, so the stored flag is not written
        // back.
        binding.switchWholeAppPassword.isChecked = prefs.isProtectWholeAppWithPassword
        binding.switchWholeAppPassword.setOnCheckedChangeListener { _, checked ->
            prefs.isProtectWholeAppWithPassword = checked
        }
        binding.btnHelpWholeAppPasswordDescription.setOnClickListener {
            AlertDialog.Builder(requireActivity())
                .setMessage(R.string.help_whole_app_password)
                .show()
        }
        binding.setPasswordButton.setOnClickListener { savePassword() }
    }

    private fun savePassword() {
        val currentPassword = prefs.getAppPassword()
        val newPassword = binding.newPasswordEdit.text.toString()
        // The current password is checked first: with a stored "abc", entering "xyz" there gives
        // wrong_password even when the new fields match.
        val message = when {
            !currentPassword.isNullOrEmpty() &&
                    binding.currentPasswordEdit.text.toString() != currentPassword -> R.string.wrong_password
            // Two empty new-password fields match, so an empty password is saved and the
            // current-password field is hidden again.
            newPassword != binding.repeatNewPasswordEdit.text.toString() -> R.string.passwords_do_not_match
            else -> {
                prefs.setAppPassword(newPassword)
                R.string.password_saved
            }
        }
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        // After a first password is saved, the current-password field appears, ready for the next
        // change.
        updateCurrentPasswordVisibility()
    }

    private fun updateCurrentPasswordVisibility() {
        binding.layoutCurrentPassword.visibility =
            if (prefs.getAppPassword().isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
