/*
 * Runs the main call-filtering screen: switches that store whether calls from outside the contacts
 * or outside the favorites are blocked, a list of missing grants (contacts read access and the
 * call-screening role), and a status line. permArray holds the title ids of the missing grants;
 * onResume, initMain and both grant callbacks rebuild or edit it, then notify arrayAdapter and
 * re-show the permissions header. Turning the main switch on asks for contacts access and the
 * screening role together, and their results arrive in onRequestPermissionsResult and
 * resultLauncher, which record the grants in BlockerPreference and end with updateAppStatus.
 * getAppStatus picks ACTIVE, ACTIVE_SMS_ONLY, INACTIVE or ERROR from the switch state and the
 * grants, and updateAppStatus paints the text, colors and warnings for that status. prefs is
 * created in onAttach, and init supplies the ContactsWorker that updateWarning queries.
 */
package com.zenlalin.knowncalls

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlalin.knowncalls.databinding.FragmentMainBinding
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

/**
 * Relies on BaseFragment for isRoleCallScreeningHeld, checkUnusedAppRestrictionsStatus and
 * dialogBuilder.
 */
class MainFragment : BaseFragment() {
    //Necessary Permissions to manage all incoming calls in particular mode
    private val permArray: MutableList<Int> = mutableListOf()
    /**
     * Built in initMain over permArray, so code that changes permArray calls notifyDataSetChanged
     * on it to redraw the rows.
     */
    private lateinit var arrayAdapter: CustomAdapter
    /**
     * Stays false until the user toggles the main switch or a permission or role result comes
     * back, and getAppStatus only reports ERROR once it is true, so a freshly opened screen shows
     * INACTIVE rather than an error.
     */
    private var bCanCheckAvailablePermission: Boolean = false
    private lateinit var textViewPermissionsDescription: TextView
    private lateinit var switchBlockNotInFavorites: SwitchCompat
    private lateinit var switchBlockAllIncomingCall: SwitchCompat
    private lateinit var prefs: BlockerPreference
    private lateinit var textViewSingleCallerIdAllowWarning: TextView
    private lateinit var binding: FragmentMainBinding
    /**
     * checkAllPermission is used here as the not-yet-granted subset of the list it is given, so an
     * empty result means everything is granted.
     */
    private val permissionHelper = PermissionHelper()

    //This warning is shown when either contact or favorites list is empty.
    private val warningsTemplate = "%s\n\n%s"
    /**
     * Holds only READ_CONTACTS, so every permission check in this class is about contacts access.
     */
    private val permissionsList = arrayOf(Manifest.permission.READ_CONTACTS)
    /**
     * Maps a permission, or the SET_AS_DEFAULT_APP_FOR_CALL key for the screening role, to the
     * title string id that permArray and the adapter show; a permission missing from this map
     * yields null and is never listed.
     */
    private val title: Map<String, Int> = mapOf(
        Manifest.permission.READ_CONTACTS to R.string.title_access_to_contacts,
        SET_AS_DEFAULT_APP_FOR_CALL to R.string.title_default_caller_and_spam_app,
    )

    /**
     * Permissions denied without a rationale being offered; a second such denial of the same
     * permission opens the permissions dialog instead of being recorded again.
     */
    private val permissionDeniedCompletely: MutableList<String> = mutableListOf()

    /**
     * Registered in the field initializer because the Activity Result API needs registration
     * before the fragment starts; it receives the outcome of the role request sent by
     * launchCallService.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) {
                //we should show warning
                if (!permArray.contains(R.string.title_default_caller_and_spam_app)) {
                    permArray.add(R.string.title_default_caller_and_spam_app)
                    prefs.isNeedShowMessageAboutDefaultCaller = true
                }
                // Setting isChecked programmatically fires the main switch's change listener, so
                // when the switch was on this also clears the favorites switch and stores
                // isOnlyFromContact as false.
                switchBlockAllIncomingCall.isChecked = false
            } else {
                permArray.remove(R.string.title_default_caller_and_spam_app)
                prefs.isNeedShowMessageAboutDefaultCaller = false
                // The timestamp is taken only when the second of the two grants arrives: with
                // contacts already granted and the role just received it is set here, whereas with
                // the role arriving first it is set later in onRequestPermissionsResult.
                if (prefs.hasReadContactsPermission() && !prefs.hasRoleScreeningService()) {
                    prefs.setPermissionsReceivedTimestamp()
                }
                prefs.setHasRoleScreeningService(true)
            }
            prefs.isNeedShowMessageAboutPermissions = permArray.isNotEmpty()
            textViewPermissionsDescription.visibility = if (permArray.isEmpty()) View.INVISIBLE else View.VISIBLE
            assignClickListenerForPrivacyURL()
            arrayAdapter.notifyDataSetChanged()
            // The user has now answered a request, so getAppStatus may report ERROR from here on.
            bCanCheckAvailablePermission = true
            updateAppStatus()
        }
    private lateinit var contactsWorker: ContactsWorker

    /**
     * Supplies the worker whose contact and favorites queries updateWarning runs; the lateinit
     * field holds nothing until this is called.
     */
    fun init(newContactsWorker: ContactsWorker) {
        contactsWorker = newContactsWorker
    }

    /**
     * Handles the contacts request sent from the main switch or from the adapter's contacts row.
     * Each denied permission adds its title to permArray, each granted one removes it, and the
     * outcome updates the switch, the stored flags and the status.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSIONS_ID -> {

                bCanCheckAvailablePermission = true
                var bDeny = false
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // title returns null for permissions outside the map, so contains(null) is
                        // false and the let below then adds nothing.
                        if (!permArray.contains(title[permissions[i]])) {
                            title[permissions[i]]?.let { permArray.add(it) }
                            arrayAdapter.notifyDataSetChanged()
                        }
                        // A false rationale flag after a denial means the system will not prompt
                        // again; the first time is only remembered, and a repeat opens the dialog
                        // built by dialogBuilder.
                        if (!shouldShowRequestPermissionRationale(permissions[i])) {
                            if (!permissionDeniedCompletely.contains(permissions[i])) {
                                permissionDeniedCompletely.add(permissions[i])
                            } else {
                                dialogBuilder.buildPermissionsAlertDialog()
                            }
                        }
                        bDeny = true
                    } else {
                        val key = title[permissions[i]]
                        if (key != null && permArray.remove(key)) {
                            arrayAdapter.notifyDataSetChanged()
                            permissionDeniedCompletely.remove(permissions[i])
                        }
                    }
                }
                // One denial is enough to turn the main switch off, which also fires its change
                // listener.
                if (bDeny) {
                    switchBlockAllIncomingCall.isChecked = false
                } else {
                    // Mirrors the timestamp rule in resultLauncher: it is set only when the role
                    // was already held and contacts access is new.
                    if (prefs.hasRoleScreeningService() && !prefs.hasReadContactsPermission()) {
                        prefs.setPermissionsReceivedTimestamp()
                    }

                    prefs.setHasReadContactsPermission(true)
                }
                updateAppStatus()
                (activity as? MainActivity)?.registerContactContentObserver()
            }
        }
        // Runs for every request code, so the header, its link and the stored flag always follow
        // the current permArray.
        textViewPermissionsDescription.visibility = if (permArray.isEmpty()) View.INVISIBLE else View.VISIBLE
        assignClickListenerForPrivacyURL()
        prefs.isNeedShowMessageAboutPermissions = permArray.isNotEmpty()
    }

    /**
     * Asks the system for the call-screening role; the answer comes back through resultLauncher.
     */
    private fun launchCallService() {
        val roleManager: RoleManager = activity?.getSystemService(Context.ROLE_SERVICE) as RoleManager
        val intent: Intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
        resultLauncher.launch(intent)
    }

    private fun isAppTurnedOff(): Boolean {
        return !switchBlockAllIncomingCall.isChecked
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Stores the binding so that later code can reach the drop-call views through it.
        binding = FragmentMainBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        initMain(view)
    }

    /**
     * prefs is created here, before onCreateView and onViewCreated, so initMain and the listeners
     * can read it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        prefs = BlockerPreference(context)
    }

    /**
     * Rebuilds permArray from the live grant state each time the screen returns, because the user
     * may have changed permissions or the role in system settings in the meantime.
     */
    override fun onResume() {
        super.onResume()

        val arr: Array<String> = permissionHelper.checkAllPermission(
            requireActivity(),
            permissionsList
        ).toTypedArray()
        // An empty array means every entry of permissionsList is granted.
        if (arr.isEmpty()) {
            checkUnusedAppRestrictionsStatus()
        }
        permArray.clear()
        for (s in arr) {
            if (!permArray.contains(title[s])) {
                title[s]?.let { permArray.add(it) }
            }
        }
        // permArray was just cleared, so the role title is added at most once here.
        if (!isRoleCallScreeningHeld()) {
            permArray.add(R.string.title_default_caller_and_spam_app)
        }
        arrayAdapter.notifyDataSetChanged()
        textViewPermissionsDescription.visibility = if (permArray.isEmpty()) View.INVISIBLE else View.VISIBLE
        assignClickListenerForPrivacyURL()

        // Runs after permArray is rebuilt and before updateAppStatus, so a grant lost while the
        // switch was on forces the switch off and an ERROR status.
        checkLostPermissionsAndRole()
        updateWarning()
        updateAppStatus()
        // The drop-call switch is shown when MainActivity reports the silent-mode feature or when
        // isUnlockedByFSPhone is set; hiding it also resets the stored drop-call value.
        val showDropCallSwitcher = (activity as? MainActivity)?.isSilentModeFeatureEnabled() == true || prefs.isUnlockedByFSPhone
        enableDropCallSwitch(showDropCallSwitcher)
    }

    /**
     * Only acts while the main switch is on. The unchecking fires the switch listener, whose own
     * updateAppStatus is then overridden by the explicit ERROR status.
     */
    private fun checkLostPermissionsAndRole() {
        if(!isAppTurnedOff()) {
            val isPermissionNotGranted = permissionHelper.checkAllPermission(
                requireActivity(),
                permissionsList
            ).isNotEmpty()
            if (isPermissionNotGranted || !isRoleCallScreeningHeld()) {
                switchBlockAllIncomingCall.isChecked = false
                updateAppStatus(AppStatus.ERROR)
            }
        }
    }

    /**
     * Wires all views once per view creation. Each switch gets its stored value before its
     * listener is attached, so restoring state does not trigger the listeners.
     */
    @SuppressLint("SetTextI18n")
    private fun initMain(view: View) {
        // On first start isGuiChanged is false, which makes INACTIVE use the error color and the
        // first-start description until the user touches a switch.
        if (prefs.isFirstStart) {
            prefs.isGuiChanged = false
            prefs.setFirstStartTimestamp()
        }

        permArray.clear()

        textViewPermissionsDescription =
            requireView().findViewById(R.id.permissions_textview)
        switchBlockNotInFavorites =
            requireView().findViewById(R.id.block_call_not_int_favorites_switch)
        textViewSingleCallerIdAllowWarning =
            requireView().findViewById(R.id.single_caller_id_allowed_warning)

        switchBlockAllIncomingCall = requireView().findViewById(R.id.not_in_contact_switch)
        switchBlockAllIncomingCall.isChecked = prefs.isOnlyFromContact
        // Turning on requests whatever contacts access is missing and the screening role back to
        // back. Turning off clears the favorites switch. Either way the SMS mirror, the stored
        // flag and the status are updated.
        switchBlockAllIncomingCall.setOnCheckedChangeListener { _, checked: Boolean ->
            if (checked) {
                val correctPermissions: Array<String> =
                    permissionHelper.checkAllPermission(requireActivity(), permissionsList)
                        .toTypedArray()
                if (correctPermissions.isNotEmpty()) {
                    requestPermissions(correctPermissions, REQUEST_PERMISSIONS_ID)
                }
                // The role request is sent even when contacts access is already granted.
                launchCallService()
            } else {
                switchBlockNotInFavorites.isChecked = false
            }
            updateSmsPermissionIfNeed(R.id.mute_incoming_messages_switch, checked)
            prefs.isOnlyFromContact = checked
            bCanCheckAvailablePermission = true

            updateAppStatus()
            prefs.isGuiChanged = true
        }
        // Clicking the label toggles the switch, which runs the same change listener.
        requireView().findViewById<TextView>(R.id.not_in_contact_textview)
            .setOnClickListener { switchBlockAllIncomingCall.isChecked = !switchBlockAllIncomingCall.isChecked }

        switchBlockNotInFavorites.isChecked = prefs.isFilteredByFavoritesList
        // While the main switch is off the stored favorites flag is forced to false whatever the
        // switch shows, and the SMS mirror is skipped.
        switchBlockNotInFavorites.setOnCheckedChangeListener { _, checked ->
            val isAppTurnedOff = isAppTurnedOff()
            if (!isAppTurnedOff) {
                updateSmsPermissionIfNeed(R.id.mute_messages_not_in_favorites_switch, checked)
            }

            prefs.isFilteredByFavoritesList = if (isAppTurnedOff) false else checked
            prefs.isGuiChanged = true
        }

        // A click listener on a CompoundButton runs after the toggle, so this sees the new state
        // and warns only when the user has just turned the switch on while filtering is off.
        switchBlockNotInFavorites.setOnClickListener {
            if (isAppTurnedOff() && switchBlockNotInFavorites.isChecked) {
                Snackbar.make(view, R.string.app_turned_off, Snackbar.LENGTH_LONG).show()
            }
        }

        // This only warns: the drop-call switch still toggles and stores its value while the app
        // is off.
        binding.callDropSwitch.setOnClickListener {
            if (isAppTurnedOff()) {
                Snackbar.make(view, R.string.app_turned_off, Snackbar.LENGTH_LONG).show()
            }
        }

        // Warns whenever filtering is off, then toggles the favorites switch through its change
        // listener.
        requireView().findViewById<TextView>(R.id.block_call_not_int_favorites_textview)
            .setOnClickListener {
                if (isAppTurnedOff()) {
                    Snackbar.make(view, R.string.app_turned_off, Snackbar.LENGTH_LONG).show()
                }
                switchBlockNotInFavorites.isChecked = !switchBlockNotInFavorites.isChecked
            }

        // Pairs each title id in permArray with the description string the adapter shows under it.
        val descriptions = mapOf(
            R.string.title_access_to_contacts to R.string.description_access_to_contacts,
            R.string.title_default_caller_and_spam_app to R.string.describe_default_caller_and_spam_app,
        )

        // Restores the missing-permission rows stored by the grant callbacks. A permission that
        // currently offers no rationale is pre-marked as completely denied, so its next denial
        // goes straight to the dialog.
        if (prefs.isNeedShowMessageAboutPermissions) {
            val correctPermissions: Array<String> = permissionHelper.checkAllPermission(
                requireActivity(),
                permissionsList
            ).toTypedArray()
            for (s in correctPermissions) {
                if (!permArray.contains(title[s])) {
                    title[s]?.let { permArray.add(it) }
                }
                if (!shouldShowRequestPermissionRationale(s) && !permissionDeniedCompletely.contains(s)) {
                    permissionDeniedCompletely.add(s)
                }
            }
        }

        // The role row is restored from the stored flag; the live role state is rechecked in
        // onResume.
        if (prefs.isNeedShowMessageAboutDefaultCaller &&
            !permArray.contains(R.string.title_default_caller_and_spam_app)) {
            permArray.add(R.string.title_default_caller_and_spam_app)
        }
        textViewPermissionsDescription.visibility = if (permArray.isEmpty()) View.INVISIBLE else View.VISIBLE
        assignClickListenerForPrivacyURL()

        val permissionRecycler: RecyclerView = requireView().findViewById(R.id.permission)
        permissionRecycler.layoutManager = LinearLayoutManager(requireContext())

        arrayAdapter = CustomAdapter(requireActivity(), permArray, descriptions)
        permissionRecycler.adapter = arrayAdapter
        // Rows are identified by their title id: the contacts row requests READ_CONTACTS, and the
        // role row asks for the screening role.
        arrayAdapter.setOnItemClick { permission ->
            when (permission) {
                R.string.title_access_to_contacts -> {
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_PERMISSIONS_ID)
                }
                R.string.title_default_caller_and_spam_app -> {
                    launchCallService()
                }
            }
        }

        requireView().findViewById<ImageButton>(R.id.help_button_phone).setOnClickListener {
            val arr = arrayOf<CharSequence>(resources.getString(R.string.help_phone_message))
            val dialog = AlertDialog.Builder(requireActivity())
            dialog.setItems(arr) { _: DialogInterface?, _: Int -> }
            dialog.show()
        }

        // On Android 11 and later the header also carries the permission-limitation warning,
        // formatted as description (warning):.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            textViewPermissionsDescription.text = String.format(
                "%s (%s):",
                resources.getString(R.string.permissions_description),
                resources.getString(R.string.warning_permission_limitation)
            )
        }
        textViewPermissionsDescription.visibility = View.INVISIBLE
        textViewSingleCallerIdAllowWarning.visibility = View.GONE

        // updateAppStatus reads switchBlockAllIncomingCall and switchBlockNotInFavorites, so it
        // must run after they are assigned above.
        processIssueWithBlockView()
        updateAppStatus()
    }

    /**
     * Shows or hides the drop-call switch, its label and divider together.
     */
    private fun enableDropCallSwitch(enable: Boolean) {
        if (enable) {
            binding.callDropSwitch.visibility = View.VISIBLE
            binding.callDropTextview.visibility = View.VISIBLE
            binding.divider4.visibility = View.VISIBLE
            processDropCallView()
        } else {
            binding.callDropSwitch.visibility = View.GONE
            binding.callDropTextview.visibility = View.GONE
            binding.divider4.visibility = View.GONE
            // When the switch is hidden, its stored value is reset so that a hidden option does
            // not keep a value.
            prefs.resetDropCallValue()
        }
    }

    /**
     * Both the issue title and its description open the feedback URL.
     */
    private fun processIssueWithBlockView() {
        requireView().findViewById<TextView>(R.id.no_block_info_textview).setOnClickListener {
            UrlOpener.openUrl(requireContext(), resources.getString(R.string.url_feedback))
        }
        requireView().findViewById<TextView>(R.id.no_block_info_description_textview)
            .setOnClickListener {
                UrlOpener.openUrl(requireContext(), resources.getString(R.string.url_feedback))
            }
    }

    private fun processDropCallView() {
        // The switch is inverted against the stored value: checked means isDropCallEnable is
        // false, so a stored true shows as unchecked, and checking it stores false.
        binding.callDropSwitch.isChecked = !prefs.isDropCallEnable
        binding.callDropSwitch.setOnCheckedChangeListener { _, checked: Boolean ->
            prefs.isDropCallEnable = !checked
        }

        requireView().findViewById<TextView>(R.id.call_drop_textview)
            .setOnClickListener {
                binding.callDropSwitch.isChecked = !binding.callDropSwitch.isChecked
            }
    }

    /**
     * Derives the status from the current switch and grant state; callers that already know the
     * status, such as checkLostPermissionsAndRole, use the overload instead.
     */
    private fun updateAppStatus() {
        updateAppStatus(getAppStatus())
    }

    @SuppressLint("SetTextI18n")
    private fun updateAppStatus(appStatus: AppStatus) {
        val status: TextView = requireView().findViewById(R.id.app_status)
        val statusDescription: TextView = requireView().findViewById(R.id.app_status_description)
        statusDescription.visibility = View.GONE
        textViewSingleCallerIdAllowWarning.visibility = View.GONE

        when (appStatus) {
            AppStatus.ACTIVE_SMS_ONLY -> {
                status.text = resources.getString(R.string.app_status_active_sms_only)
                status.setTextColor(requireContext().getColor(R.color.activeStatus))
            }
            AppStatus.ACTIVE -> {
                status.text = resources.getString(R.string.app_status_active)
                status.setTextColor(requireContext().getColor(R.color.activeStatus))
                // The other switches get the header color only while the main switch is on.
                if (switchBlockAllIncomingCall.isChecked) {
                    val enabledTextColor = requireContext().getColor(R.color.colorHeaderText)
                    switchBlockNotInFavorites.setTextColor(enabledTextColor)
                    binding.callDropSwitch.setTextColor(enabledTextColor)
                }

                // Shows the one-allowed-caller reminder while fewer than 7 days have passed since
                // setPermissionsReceivedTimestamp, for example on day 3 but not on day 7.
                if (prefs.daysFromReceivingPermissions < DAYS_OF_PERMISSIONS_REMINDER) {
                    textViewSingleCallerIdAllowWarning.visibility = View.VISIBLE
                    textViewSingleCallerIdAllowWarning.text = getString(R.string.reminder_one_allowed_caller_id)
                }
            }
            AppStatus.INACTIVE -> {
                // Before any user change the inactive status uses the error color and the
                // first-start text; after a change it uses the inactive color.
                val statusColor = if (prefs.isGuiChanged) R.color.inactiveStatus else R.color.errorStatus
                val descriptionIndex = if (prefs.isGuiChanged) {
                    R.string.no_action_description
                } else {
                    R.string.no_action_description_first_start
                }

                statusDescription.visibility = View.VISIBLE
                var description = resources.getString(descriptionIndex)
                val warning = getWarningTextAboutLostPermissions()
                if (warning.isNotEmpty()) {
                    description += " $warning"
                }

                status.setTextColor(requireContext().getColor(statusColor))
                statusDescription.text = description
                status.text = resources.getString(R.string.app_status_inactive)

                // Grays the dependent switches only when the main switch is off.
                if (!switchBlockAllIncomingCall.isChecked) {
                    val disabledTextColor = requireContext().getColor(R.color.inactiveStatus)
                    switchBlockNotInFavorites.setTextColor(disabledTextColor)
                    binding.callDropSwitch.setTextColor(disabledTextColor)
                }
            }
            // Shows the lost-grant text only when something was actually held before and is now
            // missing.
            AppStatus.ERROR -> {
                status.text = resources.getString(R.string.app_status_error_permission)
                status.setTextColor(requireContext().getColor(R.color.errorStatus))
                val warning = getWarningTextAboutLostPermissions()
                if (warning.isNotEmpty()) {
                    statusDescription.text = warning
                    statusDescription.visibility = View.VISIBLE
                }
                if (!switchBlockAllIncomingCall.isChecked) {
                    switchBlockNotInFavorites.setTextColor(requireContext().getColor(R.color.inactiveStatus))
                }
            }
        }
    }

    /**
     * Builds text for grants that were recorded as held but are now missing: the role text, the
     * contacts text, or both joined by a space.
     */
    private fun getWarningTextAboutLostPermissions(): String {
        var warning = ""
        if (isScreeningServiceRoleLost()) {
            warning = getString(R.string.lost_screening_role)
        }

        if (isPermissionsLost()) {
            return "$warning ${getString(R.string.lost_read_contact_permission)}"
        }
        return warning
    }

    /**
     * True only when the role was recorded as held and is no longer held.
     */
    private fun isScreeningServiceRoleLost(): Boolean =
        prefs.hasRoleScreeningService() && !isRoleCallScreeningHeld()

    /**
     * True only when contacts access was recorded as granted and READ_CONTACTS is now missing.
     */
    private fun isPermissionsLost(): Boolean =
        prefs.hasReadContactsPermission() && permissionHelper.checkAllPermission(
            requireActivity(),
            permissionsList
        ).isNotEmpty()

    /**
     * An enabled main switch means ACTIVE without checking grants, since
     * checkLostPermissionsAndRole turns the switch off on lost grants. When the switch is off,
     * once the user has acted, all contacts permissions denied or the role not held gives ERROR.
     * Otherwise muting incoming messages gives ACTIVE_SMS_ONLY, and anything else is INACTIVE.
     */
    private fun getAppStatus(): AppStatus {
        if (!isAppTurnedOff()) {
            return AppStatus.ACTIVE
        }

        if (bCanCheckAvailablePermission) {
            if (permissionHelper.isAllPermissionDenied(requireActivity(), permissionsList)
                || !isRoleCallScreeningHeld()
            ) {
                return AppStatus.ERROR
            }
        }
        return if (prefs.isNeedMuteIncomingMessages) {
            AppStatus.ACTIVE_SMS_ONLY
        } else {
            AppStatus.INACTIVE
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateWarning() = lifecycleScope.launch {
        // The coroutine can outlive the view. IllegalStateException, which requireActivity throws
        // once the fragment is detached, is caught before the broader RuntimeException catch,
        // which restores the default texts when the content queries fail.
        try {
            val notInContactTextView: TextView =
                requireActivity().findViewById(R.id.not_in_contact_textview)
            val notInFavoritesTextView: TextView =
                requireActivity().findViewById(R.id.block_call_not_int_favorites_textview)

            val contentResolver = requireActivity().contentResolver
            // An empty contact list appends a warning under the description, separated by a blank
            // line through warningsTemplate; the favorites check below does the same.
            if (contactsWorker.isContactListEmpty(contentResolver)) {
                val warning: String = String.format(
                    warningsTemplate,
                    resources.getString(R.string.block_if_not_in_contacts_description),
                    resources.getString(R.string.warning_have_not_contacts)
                )
                notInContactTextView.text = warning
            } else {
                notInContactTextView.text =
                    resources.getString(R.string.block_if_not_in_contacts_description)
            }
            if (contactsWorker.isFavoritesContactListEmpty(contentResolver)) {
                val warning: String = String.format(
                    warningsTemplate,
                    resources.getString(R.string.description_favorites),
                    resources.getString(R.string.warning_empty_favorites_list)
                )
                notInFavoritesTextView.text = warning
            } else {
                notInFavoritesTextView.text = resources.getString(R.string.description_favorites)
            }
        } catch (e: IllegalStateException) {
            //  This exception is may appear into rare occasions
            //  when fragment view is already destroyed while coroutine updateWarning is running
        } catch (e: RuntimeException) {
            // Unable to get data from Content Provider, show default descriptions
            if (isAdded) {
                // Safe calls are used because the views may already be gone, and isAdded guards
                // the resources lookup.
                activity?.findViewById<TextView?>(R.id.not_in_contact_textview)?.text =
                    resources.getString(R.string.block_if_not_in_contacts_description)
                activity?.findViewById<TextView?>(R.id.block_call_not_int_favorites_textview)?.text =
                    resources.getString(R.string.description_favorites)
            }
        }
    }

    /**
     * Copies a call switch value into the matching SMS setting only when prefs says call settings
     * apply to SMS; any other control id is ignored.
     */
    private fun updateSmsPermissionIfNeed(controlId: Int, value: Boolean) {
        if (!prefs.isNeedApplyCallSettingsToSms())
            return
        when (controlId) {
            R.id.mute_incoming_messages_switch -> {
                prefs.isNeedMuteIncomingMessages = value
            }
            R.id.mute_messages_not_in_favorites_switch -> {
                prefs.isNeedMuteMessagesNotFromFavoritesList = value
            }
        }
    }

    /**
     * Callers run this after every visibility change of the header, so the privacy link is active
     * only while the header is visible.
     */
    private fun assignClickListenerForPrivacyURL() {
        if (textViewPermissionsDescription.visibility == View.VISIBLE) {
            textViewPermissionsDescription.setOnClickListener {
                UrlOpener.openUrl(requireContext(), getString(R.string.url_privacy))
            }
        } else {
            // Replaces the earlier listener with one that does nothing.
            textViewPermissionsDescription.setOnClickListener { }
        }
    }

    enum class AppStatus {
        ACTIVE,
        ACTIVE_SMS_ONLY,
        INACTIVE,
        ERROR
    }

    companion object {
        /**
         * Compared against daysFromReceivingPermissions to decide whether the ACTIVE status shows
         * the reminder.
         */
        private const val DAYS_OF_PERMISSIONS_REMINDER = 7
        /**
         * The only request code handled in onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSIONS_ID = 1

        /**
         * A map key for the screening-role row in title; it is never passed to requestPermissions.
         */
        private const val SET_AS_DEFAULT_APP_FOR_CALL = "set_as_default_app_for_call"
    }

}
