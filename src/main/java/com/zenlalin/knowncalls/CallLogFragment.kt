/*
 * Shows the stored call log in a RecyclerView and turns the adapter's per-item menu actions into
 * view-model writes or outgoing intents. onAttach creates the preference helper. onViewCreated
 * then gets the three view models, builds the adapter, and subscribes it to the call-log LiveData
 * and to the number-info readiness signal. The adapter receives whatever contactsWorker holds when
 * the view is created, so init has to run before then for the adapter to get a worker.
 */
package com.zenlalin.knowncalls

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlalin.knowncalls.database.BlackListEntity
import com.zenlalin.knowncalls.database.CallLogEntity
import com.zenlalin.knowncalls.database.WhiteListEntity

/**
 * A fragment showing the call log list.
 */
class CallLogFragment : Fragment() {
    private var callLogViewModel: CallLogViewModel? = null
    private var whiteListViewModel: WhiteListViewModel? = null
    private var blackListViewModel: BlackListViewModel? = null
    private lateinit var prefs: BlockerPreference
    private var isRegionAndProviderInfoEnabled : Boolean? = null

    /**
     * Starts empty and is only the adapter's initial list; real rows arrive later through setData
     * from the LiveData observer.
     */
    private var numbers : List<CallLogEntity> = ArrayList()
    private var contactsWorker: ContactsWorker?=null
    private lateinit var callLogAdapter : CallLogRecyclerViewAdapter
    private lateinit var listView: RecyclerView

    fun init(newContactsWorker: ContactsWorker){
        contactsWorker = newContactsWorker
    }

    /**
     * callLogAdapter is lateinit, so calling this before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    fun setNeedShowOnlyBlockedCalls(state: Boolean){

        callLogAdapter.setShowOnlyBlockedCalls(state)
        callLogAdapter.updateList()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        prefs = BlockerPreference(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_call_log_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createProviders()

        callLogAdapter = createCallLogAdapter()

        // Restores the saved filter choice, so the blocked-only setting carries over when the view
        // is recreated.
        callLogAdapter.setShowOnlyBlockedCalls(prefs.isNeedShowOnlyBlockedCalls)
        // Comparing with true treats a missing view model the same as disabled info.
        callLogAdapter.setProviderInfoEnabled(callLogViewModel?.isProviderAndRegionInfoEnabled() == true)

        listView = requireView().findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = callLogAdapter
        }

            callLogViewModel?.all?.observe(viewLifecycleOwner) { data ->
                callLogAdapter.setData(data)
            }

        // The emitted value is ignored; the signal only triggers a full redraw, and the redraw is
        // skipped while provider and region info is disabled.
        PhoneNumberInfoHelper.isDataReady.observe(viewLifecycleOwner) { value ->
            if (callLogViewModel?.isProviderAndRegionInfoEnabled()==true) {
                callLogAdapter.notifyDataSetChanged()
            }
        }

        // Add the context menu
        registerForContextMenu(listView)


    }

    override fun onResume() {
        super.onResume()

        // Re-read on every resume, so a setting changed while the fragment was in the background
        // takes effect on return.
        val isProviderInfoEnabled = callLogViewModel?.isProviderAndRegionInfoEnabled() == true
        callLogAdapter.setProviderInfoEnabled(isProviderInfoEnabled)

        // The providers database is loaded only when the info is enabled. The safe cast does
        // nothing if the host activity is not MainActivity.
        if(isProviderInfoEnabled) {
            (context as? MainActivity)?.loadProvidersDBAsync()
        }
    }

    private fun createCallLogAdapter(): CallLogRecyclerViewAdapter{

        return CallLogRecyclerViewAdapter(numbers,
            object: CallLogRecyclerViewAdapter.OptionsMenuClickListener{
            override fun deleteItems(entity: CallLogEntity) {
                // Drop the stored unlock if this number was the one that unlocked it
                if (ScreeningService.checkUnlockedByFSPhone(entity.phoneNumber)) {
                    // Uses a fresh BlockerPreference from the current context. The reset is
                    // skipped when the fragment is detached and context is null.
                    context?.let { BlockerPreference(it).isUnlockedByFSPhone = false }
                }
                // The row is deleted even when the unlock check is false; only the preference
                // reset depends on it.
                deleteItemsFromDatabase(entity)
            }

            override fun addItemToBlackList(phoneNumber: String) {
                addPhoneNumberToBlackList(phoneNumber)
            }

            override fun addItemToWhiteList(phoneNumber: String) {
                addPhoneNumberToWhiteList(phoneNumber)
            }

            override fun callItems(phoneNumber: String) {
                callNumber(phoneNumber)
            }

            override fun addToContactList(phoneNumber: String) {
                addNumberToContactList(phoneNumber)
            }
        },requireActivity(),contactsWorker)
    }

    /**
     * ViewModelProvider(this) scopes the models to the fragment rather than its view. The null
     * checks skip the lookup when onViewCreated runs again for a new view on the same fragment
     * instance.
     */
    private fun createProviders() {
        if (callLogViewModel == null) {
            callLogViewModel = ViewModelProvider(this).get(CallLogViewModel::class.java)
        }

        if (blackListViewModel == null) {
            blackListViewModel = ViewModelProvider(this).get(BlackListViewModel::class.java)
        }

        if (whiteListViewModel == null) {
            whiteListViewModel = ViewModelProvider(this).get(WhiteListViewModel::class.java)
        }
    }

    private fun deleteItemsFromDatabase(entity:CallLogEntity)
    {
        callLogViewModel?.deleteItem(entity)
    }

    private fun addPhoneNumberToBlackList(phoneNumber:String)
    {
        blackListViewModel?.insertItem(BlackListEntity(phoneNumber))
    }

    private fun addPhoneNumberToWhiteList(phoneNumber:String)
    {
        whiteListViewModel?.insertItem(WhiteListEntity(phoneNumber))
    }

    private fun addNumberToContactList(phoneNumber:String)
    {
        // Opens the system insert-contact screen with the number prefilled; this code saves
        // nothing itself, and the user completes the save there.
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber)
        startActivity(intent)
    }

    private fun callNumber(phoneNumber:String)
    {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call,
        // so no call permission is required.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)))
    }

}
