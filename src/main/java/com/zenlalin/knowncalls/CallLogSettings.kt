/*
 * Binds two switches and a number field to BlockerPreference. Each switch writes its preference
 * the moment it is toggled, while the size is saved only when the button is pressed.
 */
package com.zenlalin.knowncalls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

/**
 * Settings that ScreeningService obeys: filtering by the white and black lists and the maximum
 * size of the call log.
 */
class CallLogSettings : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_call_log_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = BlockerPreference(requireContext())

        view.findViewById<SwitchCompat>(R.id.filter_white_list_switch).apply {
            // The stored value is set before the listener is attached, so showing it does not
            // write it back.
            isChecked = prefs.isEnableFilteringByWhiteList
            setOnCheckedChangeListener { _, checked -> prefs.isEnableFilteringByWhiteList = checked }
        }
        view.findViewById<SwitchCompat>(R.id.filter_black_list_switch).apply {
            isChecked = prefs.isEnableFilteringByBlackList
            setOnCheckedChangeListener { _, checked -> prefs.isEnableFilteringByBlackList = checked }
        }

        val maxSizeEdit = view.findViewById<EditText>(R.id.max_call_log_size_edit)
        maxSizeEdit.setText(prefs.maxCountNumberInCallLog.toString())
        // An empty or non-numeric size changes nothing.
        view.findViewById<Button>(R.id.save_max_call_log_size_button).setOnClickListener {
            // toIntOrNull also accepts "0" or "-5" and saves them as they are. A value past Int's
            // range, such as 3000000000, reads as null and is ignored.
            maxSizeEdit.text.toString().toIntOrNull()?.let { prefs.maxCountNumberInCallLog = it }
        }
    }
}
