package com.zenlalin.knowncalls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * The call log tab. It shows a new CallLogFragment as its child each time its view is created, so
 * the child never reuses view models cleared with an earlier view.
 */
class CallManagementFragment : Fragment() {
    private var contactsWorker: ContactsWorker? = null

    fun init(newContactsWorker: ContactsWorker) {
        contactsWorker = newContactsWorker
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_call_management, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        openCallLogFragment()
    }

    /**
     * A call log without a view yet reads the saved filter when it creates one, so only a shown
     * one is told.
     */
    fun setNeedShowOnlyBlockedCalls(state: Boolean) {
        shownCallLogFragment()?.takeIf { it.view != null }?.setNeedShowOnlyBlockedCalls(state)
    }

    fun isCallLogFragment(): Boolean = shownCallLogFragment() != null

    /**
     * Does nothing before this fragment has a view: onViewCreated opens the call log then.
     */
    fun openCallLogFragment() {
        if (view == null) return
        val callLogFragment = CallLogFragment()
        contactsWorker?.let { callLogFragment.init(it) }
        childFragmentManager.beginTransaction()
            .replace(R.id.call_management_container, callLogFragment)
            .commit()
    }

    private fun shownCallLogFragment(): CallLogFragment? =
        if (isAdded) {
            childFragmentManager.findFragmentById(R.id.call_management_container) as? CallLogFragment
        } else {
            null
        }
}
