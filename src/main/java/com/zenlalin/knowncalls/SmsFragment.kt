/*
 * Lets the user set SMS muting options: mute all incoming messages, mute those not from favorites,
 * or copy the call filter settings. It stores each choice in BlockerPreference and lists the
 * missing permissions in a RecyclerView. permArray holds the title string ids of those missing
 * permissions and is the same list CustomAdapter shows, so each change to it is followed by
 * notifyDataSetChanged. Turning a switch on requests RECEIVE_SMS and READ_CONTACTS. The result
 * handler then updates the list, clears the switches on any denial and moves on to Do Not Disturb
 * access. When the user comes back from the system DND screen, smsResultLauncher calls
 * checkSmsPermissions to check everything again.
 */
package com.zenlalin.knowncalls

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SmsFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sms, container, false)
    }

    /**
     * onStart runs initMain each time the fragment starts, so views, listeners, the adapter and
     * permArray are built again from scratch whenever the fragment returns to the foreground.
     */
    override fun onStart() {
        super.onStart()
        initMain()
    }

    /**
     * prefs must be set here because initMain, which runs later from onStart, reads it, and the
     * lateinit field would throw if read before it was set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        prefs = BlockerPreference(context)
    }


    /**
     * initMain has already run in onStart, so this refresh only happens when something was listed
     * as missing. The list is rebuilt from the permissions checkAllPermission reports as not
     * granted, plus the DND entry. For example, with SMS granted but contacts and DND missing, the
     * list becomes [contacts title, DND title].
     */
    override fun onResume() {
        super.onResume()
        if (permArray.isNotEmpty()) {
            permArray.clear()
            permissionHelper.checkAllPermission(requireActivity(), smsPermissionsList).forEach {
                if (!permArray.contains(title[it]))
                    title[it]?.let { permArray.add(it) }
            }
            if (!isDndPermission()) {
                permArray.add(R.string.title_access_to_dnd_mode)
            }


            arrayAdapter.notifyDataSetChanged()

            // The description is shown only while something is missing; its click listener is
            // reassigned because that listener depends on the visibility just set.
            textViewPermissionsDescription.visibility = if (permArray.isEmpty()) View.INVISIBLE else View.VISIBLE

            assignClickListenerForPrivacyURL()
        } else {
            checkUnusedAppRestrictionsStatus()
        }
    }

    private fun initMain() {
        permArray.clear()


        switchMuteIncomingMessages = requireView().findViewById(R.id.mute_incoming_messages_switch)
        switchMuteIncomingMessages.isChecked = prefs.isNeedMuteIncomingMessages
        // Turning the switch on asks for any missing SMS permissions, whose result may later force
        // it back off. Turning it off also unchecks the favorites switch, whose own listener then
        // stores false.
        switchMuteIncomingMessages.setOnCheckedChangeListener { _, b ->
            if (b)
                requestSmsPermission()
            else
                switchMuteNotInFavorites.isChecked = false
            prefs.isNeedMuteIncomingMessages = b
        }

        muteIncomingMessagesText = requireView().findViewById(R.id.mute_incoming_messages_descr)
        muteIncomingMessagesText.setOnClickListener {
            switchMuteIncomingMessages.isChecked = !switchMuteIncomingMessages.isChecked
        }

        dividerSms1 = requireView().findViewById(R.id.divider_sms_1)

        switchMuteNotInFavorites = requireView().findViewById(R.id.mute_messages_not_in_favorites_switch)
        switchMuteNotInFavorites.isChecked = prefs.isNeedMuteMessagesNotFromFavoritesList
        switchMuteNotInFavorites.setOnCheckedChangeListener { _, b ->
            prefs.isNeedMuteMessagesNotFromFavoritesList = b
        }
        // The click listener runs after the check change, so this toast appears when the favorites
        // option is turned on while muting is off; the new state is still kept and stored.
        switchMuteNotInFavorites.setOnClickListener {
            if(!switchMuteIncomingMessages.isChecked){
                if (switchMuteNotInFavorites.isChecked)
                    Toast.makeText(requireActivity(), R.string.sms_turned_off, Toast.LENGTH_SHORT).show()
            }
        }

        muteNotInFavoritesText = requireView().findViewById(R.id.mute_messages_not_in_favorites_descr)
        muteNotInFavoritesText.setOnClickListener {
            switchMuteNotInFavorites.isChecked = !switchMuteNotInFavorites.isChecked
        }

        dividerSms2 = requireView().findViewById(R.id.divider_sms_2)

        // The DND entry is listed at startup only if checkSmsPermissions earlier recorded that DND
        // access was missing and access is still absent; the contains check avoids a duplicate
        // entry.
        if (prefs.isNeedShowMessageDefaultSmsApp) {
            if (!isDndPermission() && !permArray.contains(R.string.title_access_to_dnd_mode)) {
                permArray.add(R.string.title_access_to_dnd_mode)
            }
        }

        permissionHelper.checkAllPermission(requireActivity(), smsPermissionsList).forEach {
            if (title[it] != null && !permArray.contains(title[it])) {
                title[it]?.let { it1 -> permArray.add(it1) }
            }
            // shouldShowRequestPermissionRationale is false both before a permission is first
            // requested and after a permanent denial. So any missing permission without a
            // rationale is recorded here, and onRequestPermissionsResult uses this record to
            // decide when to show its dialog.
            if (!shouldShowRequestPermissionRationale(it)) {
                if (!permissionDeniedCompletely.contains(it))
                    permissionDeniedCompletely.add(it)
            }
        }

        textViewPermissionsDescription = requireView().findViewById(R.id.sms_permissions_textview)
        textViewPermissionsDescription.visibility = if (permArray.isEmpty()) View.INVISIBLE else View.VISIBLE

        assignClickListenerForPrivacyURL()

        val rv = requireView().findViewById<RecyclerView>(R.id.sms_permission).apply {
            layoutManager = LinearLayoutManager(requireContext())
        }

        // The adapter gets the permArray reference itself rather than a copy built here, so later
        // add and remove calls on permArray reach the list once notifyDataSetChanged is called.
        // The map pairs each title with its description.
        arrayAdapter = CustomAdapter(
            requireActivity(),
            permArray,
            mapOf(
                R.string.title_access_to_contacts to R.string.description_access_to_contacts_sms,
                R.string.title_access_to_dnd_mode to R.string.description_dnd_mode,
                R.string.title_access_to_sms to R.string.description_access_to_sms
            )
        )
        rv.adapter = arrayAdapter

        // The SMS and contacts rows each request only their own permission, using the same request
        // code so that onRequestPermissionsResult handles them. The DND row opens the system
        // settings screen instead.
        arrayAdapter.setOnItemClick { permission ->

            when (permission) {
                R.string.title_access_to_sms -> {
                    val perm = arrayOf(Manifest.permission.RECEIVE_SMS)
                    requestPermissions(perm, REQUEST_MUTE_INCOMING_MESSAGES_ID)
                }
                R.string.title_access_to_contacts -> {
                    val perm = arrayOf(Manifest.permission.READ_CONTACTS)
                    requestPermissions(perm, REQUEST_MUTE_INCOMING_MESSAGES_ID)
                }
                R.string.title_access_to_dnd_mode -> {
                    requestDndPermission()
                }
            }
        }

        switchApplySettingsFromCalls = requireView().findViewById(R.id.apply_calls_settings_to_sms_switch)
        switchApplySettingsFromCalls.isChecked = prefs.isNeedApplyCallSettingsToSms()
        // When checked, the SMS controls are hidden and the call filter is copied: filtering by
        // favorites turns both switches on; only-from-contacts turns muting on and favorites off;
        // otherwise both go off. Setting isChecked fires those switches' own listeners, and then
        // the final switch states are written to prefs again.
        switchApplySettingsFromCalls.setOnCheckedChangeListener { _, isChecked ->
            changeSmsControlsVisibility(!isChecked)
            if (isChecked) {
                val isCallsSettingFilterByFavoritesList = prefs.isFilteredByFavoritesList
                val isCallsSettingFilterOnlyFromContact = prefs.isOnlyFromContact
                if (isCallsSettingFilterByFavoritesList) {
                    switchMuteIncomingMessages.isChecked = true
                    switchMuteNotInFavorites.isChecked = true
                    requestSmsPermission()
                } else if (isCallsSettingFilterOnlyFromContact) {
                    switchMuteIncomingMessages.isChecked = true
                    switchMuteNotInFavorites.isChecked = false
                    requestSmsPermission()
                } else {
                    switchMuteIncomingMessages.isChecked = false
                    switchMuteNotInFavorites.isChecked = false
                }
            }

            prefs.setApplyCallSettingsToSms(isChecked)
            prefs.isNeedMuteIncomingMessages = switchMuteIncomingMessages.isChecked
            prefs.isNeedMuteMessagesNotFromFavoritesList = switchMuteNotInFavorites.isChecked
        }

        requireView().findViewById<TextView>(R.id.apply_calls_settings_to_sms_descr).setOnClickListener {
            switchApplySettingsFromCalls.isChecked = !switchApplySettingsFromCalls.isChecked
        }


        // The help dialog lists one text item; choosing it does nothing except close the dialog.
        helpBtn = requireView().findViewById(R.id.help_button_sms)
        helpBtn.setOnClickListener {
            val items = arrayOf<CharSequence>(
                resources.getString(R.string.help_sms_mute)
            )
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            builder.setItems(items) { _, _ -> }
            builder.show()
        }
        // Controls start hidden when the stored setting says call settings apply to SMS.
        changeSmsControlsVisibility(!prefs.isNeedApplyCallSettingsToSms())
        // On Android 11 (API 30) and above, a limitation warning is added in brackets, giving
        // "description (warning):".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            textViewPermissionsDescription.text = String.format("%s (%s):",
                resources.getString(R.string.permissions_description),
                resources.getString(R.string.warning_permission_limitation))
        }
    }

    /**
     * Each denied result adds its title to the list. If no rationale is allowed, a permission seen
     * for the first time is recorded; one already recorded (here or in initMain) shows the
     * permissions dialog instead. A granted result removes the title and the record; remove
     * returns true only if the title was listed, so the adapter is notified only then. Any denial
     * turns all three switches off. The DND step follows every request made with this code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var isDenied = false
        if (requestCode == REQUEST_MUTE_INCOMING_MESSAGES_ID) {
            grantResults.forEachIndexed { index, value ->
                if (value == PackageManager.PERMISSION_DENIED) {
                    if (!permArray.contains(title[permissions[index]])) {
                        title[permissions[index]]?.let { permArray.add(it) }
                        arrayAdapter.notifyDataSetChanged()
                    }
                    if (!shouldShowRequestPermissionRationale(permissions[index])) {
                        if (!permissionDeniedCompletely.contains(permissions[index])) {
                            permissionDeniedCompletely.add(permissions[index])
                        } else {
                            dialogBuilder.buildPermissionsAlertDialog()
                        }
                    }
                    isDenied = true
                } else if (title[permissions[index]]?.let { permArray.remove(it) } == true) {
                    arrayAdapter.notifyDataSetChanged()
                    permissionDeniedCompletely.remove(permissions[index])
                }
            }

            if (isDenied) {
                switchMuteIncomingMessages.isChecked = false
                switchMuteNotInFavorites.isChecked = false
                switchApplySettingsFromCalls.isChecked = false
            }
            requestDndPermission()
        }
        textViewPermissionsDescription.visibility = if (permArray.isEmpty()) View.INVISIBLE else View.VISIBLE

        assignClickListenerForPrivacyURL()

        prefs.isNeedShowMessageAboutSmsPermissions = permArray.isNotEmpty()
    }

    /**
     * Reads NotificationManager.isNotificationPolicyAccessGranted, which is true once the user has
     * allowed this app to change Do Not Disturb settings.
     */
    private fun isDndPermission(): Boolean {
        val notificationManager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return notificationManager.isNotificationPolicyAccessGranted
    }

    /**
     * Requests only the permissions still missing. When none are missing, no request is made and
     * no result callback follows.
     */
    private fun requestSmsPermission() {
        val smsPers =
            permissionHelper.checkAllPermission(requireActivity(), smsPermissionsList).toTypedArray()
        if (smsPers.isNotEmpty()) {
            requestPermissions(smsPers, REQUEST_MUTE_INCOMING_MESSAGES_ID)
        }
    }

    /**
     * Opens the DND access settings screen when access is missing, and smsResultLauncher then
     * calls checkSmsPermissions on return. When access is already granted, it checks at once.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private fun requestDndPermission() {
        if (!isDndPermission()) {
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            smsResultLauncher.launch(intent)
        } else {
            checkSmsPermissions()
        }
    }

    /**
     * Syncs the DND entry and its stored flag. The flag is set to true only when the entry is
     * newly added, and cleared once access exists. Only the DND entry is rebuilt here; the runtime
     * permission titles are left as they are.
     */
    private fun checkSmsPermissions() {
        val isDndPermission = isDndPermission()
        if (!isDndPermission) {
            if (!permArray.contains(R.string.title_access_to_dnd_mode)) {
                permArray.add(R.string.title_access_to_dnd_mode)
                prefs.isNeedShowMessageDefaultSmsApp = true
            }
        } else {
            permArray.remove(R.string.title_access_to_dnd_mode)
            prefs.isNeedShowMessageDefaultSmsApp = false
        }

        // The name mentions contacts, but the check covers both SMS and contacts, since
        // smsPermissionsList holds both.
        val isContactsPermission = permissionHelper.checkAllPermission(requireActivity(), smsPermissionsList).isEmpty()

        val isAllPermission = isDndPermission && isContactsPermission
        // If DND access or either runtime permission is missing, both mute switches go off, and
        // their listeners store false.
        if (!isAllPermission) {
            switchMuteIncomingMessages.isChecked = false
            switchMuteNotInFavorites.isChecked = false
        }
        prefs.isNeedShowMessageAboutSmsPermissions = !isAllPermission

        textViewPermissionsDescription.visibility = if (isAllPermission) View.INVISIBLE else View.VISIBLE

        assignClickListenerForPrivacyURL()

        arrayAdapter.notifyDataSetChanged()
    }

    /**
     * GONE rather than INVISIBLE, so the layout closes up around the hidden controls. The
     * call-settings switch itself always stays visible.
     */
    private fun changeSmsControlsVisibility(isVisible: Boolean) {
        switchMuteIncomingMessages.visibility = if (isVisible) View.VISIBLE else View.GONE
        switchMuteNotInFavorites.visibility = if (isVisible) View.VISIBLE else View.GONE
        muteIncomingMessagesText.visibility = if (isVisible) View.VISIBLE else View.GONE
        muteNotInFavoritesText.visibility = if (isVisible) View.VISIBLE else View.GONE
        dividerSms1.visibility = if (isVisible) View.VISIBLE else View.GONE
        dividerSms2.visibility = if (isVisible) View.VISIBLE else View.GONE
        helpBtn.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The description opens the privacy URL only while it is visible; otherwise an empty listener
     * replaces any earlier one.
     */
    private fun assignClickListenerForPrivacyURL() {
        if (textViewPermissionsDescription.visibility == View.VISIBLE) {
            textViewPermissionsDescription.setOnClickListener {
                UrlOpener.openUrl(requireContext(), getString(R.string.url_privacy))
            }
        } else textViewPermissionsDescription.setOnClickListener {}
    }

    //init

    private var permArray: MutableList<Int> = mutableListOf()
    private lateinit var prefs: BlockerPreference

    private lateinit var textViewPermissionsDescription: TextView
    private lateinit var arrayAdapter: CustomAdapter

    private lateinit var muteIncomingMessagesText: TextView
    private lateinit var muteNotInFavoritesText: TextView

    private lateinit var dividerSms1: View
    private lateinit var dividerSms2: View

    private lateinit var switchMuteIncomingMessages: SwitchCompat
    private lateinit var switchMuteNotInFavorites: SwitchCompat

    private lateinit var switchApplySettingsFromCalls: SwitchCompat

    private val smsPermissionsList = arrayOf(
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_CONTACTS
    )
    /**
     * Maps each permission to the title id shown in the list. The DND key is a local string, not a
     * platform permission, and is never passed to requestPermissions here.
     */
    private val title = mapOf(
        Manifest.permission.RECEIVE_SMS to R.string.title_access_to_sms,
        Manifest.permission.READ_CONTACTS to R.string.title_access_to_contacts,
        DO_NOT_DISTURB_PERMISSION to R.string.title_access_to_dnd_mode
    )

    /**
     * Permissions found missing while no rationale was allowed, with no duplicates. An entry is
     * removed once that permission is granted.
     */
    private var permissionDeniedCompletely: MutableList<String> = mutableListOf()

    private lateinit var helpBtn: ImageButton

    private val permissionHelper = PermissionHelper()

    private lateinit var smsResultLauncher : ActivityResultLauncher<Intent>
    /**
     * registerForActivityResult must be called before the fragment is created, so registering here
     * in the constructor meets that rule.
     */
    init {
        smsResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            checkSmsPermissions()
        }
    }

    companion object {
        /**
         * One request code is shared by every permission request in this fragment, so all their
         * results go through the same handler.
         */
        private const val REQUEST_MUTE_INCOMING_MESSAGES_ID = 5
        private const val DO_NOT_DISTURB_PERMISSION = "dnd_permission"
    }
}
