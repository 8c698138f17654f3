/*
 * Hosts the app's main screen. A bottom navigation bar swaps four fragments into one container,
 * and the options menu appears only on the call log tab. There it filters blocked calls and trims
 * or clears the call log database behind a confirmation dialog. Contact changes are caught by a
 * content observer and debounced into a cache refresh on the ContactsWorker shared with the main
 * and call log fragments. Lifecycle callbacks record when the password unlock started and, on
 * resume, clear the unlock once the timeout is exceeded; the selected tab is saved in onPause and
 * restored at the end of onCreate.
 */
package com.zenlalin.knowncalls

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Handed to fragmentMain and fragmentCallLog through init in onCreate, so both read the same
     * contacts cache that the observer refreshes.
     */
    private val contactsWorker = ContactsWorker()
    private lateinit var callLogDatabaseWorker: CallLogDatabaseWorker
    private lateinit var prefs: BlockerPreference
    private lateinit var contactObserver: ContactContentObserver
    private val fragmentMain = MainFragment()
    private val fragmentSms = SmsFragment()
    private val fragmentInfo = InfoFragment()
    private val fragmentCallLog = CallManagementFragment()
    private val fragmentCallLogSettings = CallLogSettings()
    private val fragmentSetPassword = SetPasswordFragment()
    /**
     * True means the all_calls item is shown and only_blocked_calls is hidden; it mirrors
     * prefs.isNeedShowOnlyBlockedCalls, so true also means only blocked calls are listed.
     */
    private var allCallsMenuItemVisible = false
    private var countNumberInCallLog = 0
    /**
     * Starts true, so the options menu stays empty until the call log tab is selected.
     */
    private var bNeedHideMainMenu = true

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted on the main-looper handler, so this refresh runs on the main thread, unlike the
     * initial load in onCreate, which runs on the IO dispatcher.
     */
    private val refreshRunnable = Runnable {
        contactsWorker.updateCache(contentResolver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending refreshes are dropped as well, so no debounced update runs after the activity is
        // destroyed.
        contentResolver.unregisterContentObserver(contactObserver)
        handler.removeCallbacks(refreshRunnable)
        // Records the timeout start on destruction too, so a later onResume measures from this
        // point.
        setPasswordTimeoutStart()
    }

    private fun hasReadContactsPermission(): Boolean {
        return checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    }

    fun registerContactContentObserver() {
        // Without READ_CONTACTS the observer is not registered, so contact edits trigger no
        // refresh; passing true also reports changes on URIs below Contacts.CONTENT_URI.
        if(hasReadContactsPermission()) {
            contentResolver.registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI,
                true,
                contactObserver
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // The tab id saved here is read back at the end of onCreate to reopen the same tab.
        prefs.setCurrentTabId(findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        setPasswordTimeoutStart()
    }

    fun loadProvidersDBAsync() {
        lifecycleScope.launch(Dispatchers.IO) {
            // The parse runs each time the activity reaches STARTED and is cancelled when it drops
            // below that state, so returning to the app repeats the read.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                PhoneNumberInfoHelper.readAndParseDB(this@MainActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The unlock flag is cleared first, so the app counts as locked even when the password
        // screen is not launched.
        if(isPasswordTimeoutExpired()) {
            prefs.isUnlockedByPassword = false
            if(showWholeAppPassword()) {
                val intent = Intent(this, PasswordActivity::class.java)
                intent.putExtra("wholeApp", true)
                startActivity(intent)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        setPasswordTimeoutStart()
    }

    private fun showWholeAppPassword(): Boolean {
        return isPasswordSet() && (prefs.isProtectWholeAppWithPassword && isPasswordFeatureEnabled())
    }

    private fun setPasswordTimeoutStart() {
        // Only a session that has a password set and is unlocked gets a new start time; onPause,
        // onStop and onDestroy can each overwrite it in turn.
        if(isPasswordSet() && prefs.isUnlockedByPassword) {
            prefs.setPasswordTimeoutStart()
        }
    }

    private fun isPasswordTimeoutExpired(): Boolean {
        // The check is strictly greater than kPasswordTimeoutMinutes: a value of 16 expires, 15
        // does not. Without a password it never expires.
        return isPasswordSet() && prefs.passwordTimeoutMinutes > kPasswordTimeoutMinutes
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = BlockerPreference(applicationContext)

        setContentView(R.layout.activity_main)
        // Restores the menu toggle so the matching item shows when the call log tab opens.
        allCallsMenuItemVisible = prefs.isNeedShowOnlyBlockedCalls
        supportActionBar?.subtitle =  resources.getString(R.string.header_app_name)

        // Each contact change cancels the pending refresh and schedules a new one 5000 ms later,
        // so a burst of changes yields a single cache update 5 seconds after the last one.
        contactObserver = ContactContentObserver(handler) {
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, 5000)
        }

        registerContactContentObserver()
        if(hasReadContactsPermission()) {
            lifecycleScope.launch(Dispatchers.IO) {
                contactsWorker.updateCache(contentResolver)  // init cache
            }
        }
        callLogDatabaseWorker = CallLogDatabaseWorker(applicationContext)

        // The fragments get the worker before any tab is selected, because the restore at the end
        // of onCreate may already display them.
        fragmentMain.init(contactsWorker)
        fragmentCallLog.init(contactsWorker)

        // setup bottom navigation
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Only the call log tab shows the options menu; every other tab hides it before swapping
        // the fragment.
        bottomNavigation.setOnItemSelectedListener { item ->
            when(item.itemId) {
                R.id.call -> {
                    hideMainMenu()
                    replaceFragment(fragmentMain)
                    true
                }
                R.id.sms -> {
                    hideMainMenu()
                    replaceFragment(fragmentSms)
                    true
                }
                R.id.information -> {
                    hideMainMenu()
                    replaceFragment(fragmentInfo)
                    true
                }
                R.id.call_log -> {
                    showMainMenu()
                    replaceFragment(fragmentCallLog)
                    true
                }
                else -> { false }
            }
        }

        // Setting selectedItemId fires the listener above, so the saved tab, or the call tab by
        // default, is both highlighted and loaded.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = prefs.getCurrentTabId(R.id.call)
    }

    private fun isPasswordSet(): Boolean {
        // Null and empty stored passwords both count as no password.
        return !prefs.getAppPassword().isNullOrEmpty()
    }

    fun isSilentModeFeatureEnabled(): Boolean {
        return false
    }

    private fun isRegionAndProviderFeatureEnabled(): Boolean {
        return false
    }

    private fun isPasswordFeatureEnabled(): Boolean {
        return false
    }

    fun replaceFragment(fragment: Fragment) {
        // Skips the transaction when the fragment is already showing, so repeated taps on the same
        // tab do nothing.
        if (!fragment.isVisible) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragmentContainerView, fragment)
            transaction.setReorderingAllowed(true)
            transaction.commit()
        }
    }

    fun showSetPasswordFragment() {
        replaceFragment(fragmentSetPassword)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.call_log_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (bNeedHideMainMenu) {
            // Clearing here leaves an empty menu; invalidateOptionsMenu later recreates it through
            // onCreateOptionsMenu, so it can be shown again.
            menu.clear()
        } else {
            menu.findItem(R.id.only_blocked_calls).setVisible(!allCallsMenuItemVisible)
            menu.findItem(R.id.all_calls).setVisible(allCallsMenuItemVisible)

            updateVisibleMenuItem(menu)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    private fun updateVisibleMenuItem(menu: Menu) {
        // Queries the database on every menu preparation, so the keep items follow the current log
        // size.
        countNumberInCallLog = callLogDatabaseWorker.getSizeCallLog()
        // Each keep item appears only when the log holds more rows than that item keeps. With 150
        // entries keep_100 and keep_10 show and keep_1000 does not; with exactly 100 only keep_10
        // shows.
        val needVisibleMcl1000 = (countNumberInCallLog > 1000)
        val needVisibleMcl100 = (countNumberInCallLog > 100)
        val needVisibleMcl10 = (countNumberInCallLog > 10)

        menu.findItem(R.id.keep_1000).setVisible(needVisibleMcl1000)
        menu.findItem(R.id.keep_100).setVisible(needVisibleMcl100)
        menu.findItem(R.id.keep_10).setVisible(needVisibleMcl10)
    }

    private fun hideMainMenu() {
        bNeedHideMainMenu = true
        invalidateOptionsMenu()
    }

    private fun showMainMenu() {
        bNeedHideMainMenu = false
        invalidateOptionsMenu()
    }

    private fun showConfirmationDialog(idButton: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.title_accept_delete_dialog)
        builder.setMessage(R.string.message_accept_delete_dialog)
        builder.setPositiveButton(R.string.delete_button_in_delete_dialog) { dialog, _ ->
            processDelete(idButton)
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.cancel_button_in_delete_dialog) { dialog, _ ->
            dialog.dismiss()
        }
        // Not cancelable, so only the two buttons close the dialog; back presses and outside taps
        // do not.
        builder.setCancelable(false)
        builder.show()
    }

    private fun processDelete(idButton: Int) {
        when(idButton) {
            R.id.delete_all -> {
                // Clearing all data also resets isUnlockedByFSPhone; the keep options leave that
                // flag untouched.
                prefs.isUnlockedByFSPhone = false
                callLogDatabaseWorker.deleteAllData()
            }
            R.id.keep_1000 -> callLogDatabaseWorker.deleteExceptLast(1000)
            R.id.keep_100 -> callLogDatabaseWorker.deleteExceptLast(100)
            R.id.keep_10 -> callLogDatabaseWorker.deleteExceptLast(10)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // All four deletion items go through the confirmation dialog, which hands the same
            // item id to processDelete.
            R.id.delete_all,
            R.id.keep_1000,
            R.id.keep_100,
            R.id.keep_10 -> {
                showConfirmationDialog(item.itemId)
                true
            }
            R.id.only_blocked_calls -> {
                processCallLogVisible(true)
                true
            }
            R.id.all_calls -> {
                processCallLogVisible(false)
                true
            }
            R.id.settings_call_log -> {
                replaceFragment(fragmentCallLogSettings)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun processCallLogVisible(allCallVisible: Boolean) {
        // The call log fragment is shown before the filter is applied. If it is displaying another
        // view, openCallLogFragment switches it back to the log.
        replaceFragment(fragmentCallLog)
        allCallsMenuItemVisible = allCallVisible
        // The flag is persisted for the next onCreate and passed to the fragment;
        // invalidateOptionsMenu then swaps which toggle item is visible.
        prefs.isNeedShowOnlyBlockedCalls = allCallVisible
        fragmentCallLog.setNeedShowOnlyBlockedCalls(allCallVisible)
        if (!fragmentCallLog.isCallLogFragment()) {
            fragmentCallLog.openCallLogFragment()
        }
        invalidateOptionsMenu()
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Threshold used by isPasswordTimeoutExpired.
         */
        private const val kPasswordTimeoutMinutes = 15
    }
}
