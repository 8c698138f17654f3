/*
 * Binds logged calls to RecyclerView rows and turns each row's options button into a popup menu
 * whose choices go to the OptionsMenuClickListener. setData keeps the full list in allCalls.
 * updateList then derives values, the list actually shown, from allCalls and the blocked-only
 * flag, and redraws every row. The two setters only change flags, so callers follow them with
 * updateList or a rebind to see the change. Provider text is looked up on each bind from the
 * number's last ten digits.
 */
package com.zenlalin.knowncalls

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlalin.knowncalls.database.CallLogEntity
import java.text.DateFormat
import java.util.Date

/**
 * [RecyclerView.Adapter] over the logged calls. With only blocked calls shown, accepted calls are
 * left out.
 */
class CallLogRecyclerViewAdapter(
    private var values: List<CallLogEntity>,
    private val listener: OptionsMenuClickListener,
    private val activity: Activity,
    private val contactsWorker: ContactsWorker?
) : RecyclerView.Adapter<CallLogRecyclerViewAdapter.ViewHolder>() {
    /**
     * This is the unfiltered copy. values starts equal to it and updateList rebuilds values from
     * it, so turning the filter off brings hidden calls back.
     */
    private var allCalls: List<CallLogEntity> = values
    private var showOnlyBlockedCalls = false
    private var providerInfoEnabled = false

    interface OptionsMenuClickListener {
        fun deleteItems(entity: CallLogEntity)
        fun addItemToBlackList(phoneNumber: String)
        fun addItemToWhiteList(phoneNumber: String)
        fun callItems(phoneNumber: String)
        fun addToContactList(phoneNumber: String)
    }

    fun setData(list: List<CallLogEntity>) {
        allCalls = list
        updateList()
    }

    /**
     * Takes effect at the next updateList.
     */
    fun setShowOnlyBlockedCalls(state: Boolean) {
        showOnlyBlockedCalls = state
    }

    /**
     * The flag is read in onBindViewHolder, so rows already bound keep their provider line until
     * they are bound again.
     */
    fun setProviderInfoEnabled(state: Boolean) {
        providerInfoEnabled = state
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateList() {
        // For example, calls logged as ACCEPTED, BLOCKED_BY_BLACKLIST and PRIVATE_NUMBER leave two
        // rows with the filter on, since only rejected reasons pass.
        values = if (showOnlyBlockedCalls) allCalls.filter { it.reason.isRejected } else allCalls
        // The whole list is redrawn because filtering can move any row.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(activity).inflate(R.layout.call_log_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entity = values[position]
        holder.phoneNumber.text = entity.phoneNumber
        holder.callTime.text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(Date(entity.timestamp))
        holder.callReason.setText(entity.reason.textId)
        // The string is empty both when the feature is off and when no info is found, and in
        // either case the line is hidden below.
        val providerInfo = if (providerInfoEnabled) getProviderInfo(entity.phoneNumber) else ""
        holder.providerInfo.text = providerInfo
        holder.providerInfo.visibility = if (providerInfo.isEmpty()) View.GONE else View.VISIBLE
        // The listener is set on every bind because recycled holders show different calls; the
        // lambda captures this row's entity.
        holder.optionsButton.setOnClickListener { showOptionsMenu(it, entity) }
    }

    /**
     * The sample numbersdb.bin keys its ranges by a three-digit code and gives each range's start
     * as the seven digits after it, so the last ten digits of the number are split 3 + 7. Empty for
     * a shorter number, one outside every range, or before the data is ready.
     */
    private fun getProviderInfo(phoneNumber: String): String {
        // For "+7 (912) 345-67-89" the digits are 79123456789. The last ten, 9123456789, split
        // into code 912 and start 3456789.
        val digits = phoneNumber.filter { it.isDigit() }
        if (digits.length < 10) return ""
        val nationalNumber = digits.takeLast(10)
        val (region, provider) = PhoneNumberInfoHelper.getPhoneNumberInfo(
            nationalNumber.take(3).toInt(), nationalNumber.drop(3).toInt()
        )
        // Blank parts are dropped, so a single known part shows alone without a stray comma.
        return listOf(region, provider).filter { it.isNotEmpty() }.joinToString(", ")
    }

    /**
     * "Add to contacts" is offered only for a number that is not among the contacts.
     */
    private fun showOptionsMenu(anchor: View, entity: CallLogEntity) {
        val popupMenu = PopupMenu(activity, anchor)
        popupMenu.inflate(R.menu.call_log_item_menu)
        // Without a contacts worker the comparison is null != true, which is true, so the item
        // stays visible.
        popupMenu.menu.findItem(R.id.add_to_contacts).isVisible =
            contactsWorker?.isNumberInContacts(activity.contentResolver, entity.phoneNumber) != true
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.delete_item -> listener.deleteItems(entity)
                R.id.add_to_black_list -> listener.addItemToBlackList(entity.phoneNumber)
                R.id.add_to_white_list -> listener.addItemToWhiteList(entity.phoneNumber)
                R.id.call_item -> listener.callItems(entity.phoneNumber)
                R.id.add_to_contacts -> listener.addToContactList(entity.phoneNumber)
            }
            // Returning true marks every click as handled, including ids that the when does not
            // list.
            true
        }
        popupMenu.show()
    }

    override fun getItemCount(): Int = values.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val phoneNumber: TextView = view.findViewById(R.id.phone_number)
        val providerInfo: TextView = view.findViewById(R.id.provider_info)
        val callTime: TextView = view.findViewById(R.id.call_time)
        val callReason: TextView = view.findViewById(R.id.call_reason)
        val optionsButton: View = view.findViewById(R.id.options_button)
    }
}
