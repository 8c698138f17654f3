/*
 * Base fragment that warns about unused-app restrictions. On Android 12 and later, when the app
 * holds the call-screening role, it asks the package manager for the restriction status and shows
 * an alert dialog if restrictions are active. The dialog builder is created in onAttach and used
 * by the result handler, so the check must be called only after attachment.
 */
package com.zenlalin.knowncalls

import android.app.role.RoleManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.PackageManagerCompat
import androidx.core.content.UnusedAppRestrictionsConstants.API_30
import androidx.core.content.UnusedAppRestrictionsConstants.API_30_BACKPORT
import androidx.core.content.UnusedAppRestrictionsConstants.API_31
import androidx.fragment.app.Fragment
import com.google.common.util.concurrent.ListenableFuture

open class BaseFragment : Fragment() {
    /**
     * Set to false once the dialog is shown, so later checks by this same instance skip the query.
     */
    private var bCanShowMessage = true
    protected lateinit var dialogBuilder: DialogBuilder

    override fun onAttach(context: Context) {
        super.onAttach(context)
        dialogBuilder = DialogBuilder(requireContext())
    }
    protected fun isRoleCallScreeningHeld(): Boolean {
        val roleManager = requireActivity().getSystemService(Context.ROLE_SERVICE) as RoleManager
        return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    protected fun checkUnusedAppRestrictionsStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (bCanShowMessage && isRoleCallScreeningHeld()) {
                try {
                    // The status arrives asynchronously, and the listener is posted to the main
                    // executor, so onResult runs on the main thread.
                    val future: ListenableFuture<Int> = PackageManagerCompat.getUnusedAppRestrictionsStatus(requireContext())
                    future.addListener({
                        onResult(future.get())
                    }, ContextCompat.getMainExecutor(requireContext()))
                } catch (e: Exception) {
                    // Only failures raised while starting the request are caught here, because the
                    // listener runs later and outside this try.
                    Log.e("TAG", "Error: " + e.message)
                }
            }
        }
    }

    private fun onResult(appRestrictionsStatus: Int) {
        when (appRestrictionsStatus) {
            // Statuses meaning the unused-app restrictions are active
            API_30_BACKPORT, API_30, API_31 -> {
                dialogBuilder.buildUnusedAppRestrictionsAlertDialog()
                bCanShowMessage = false
            }
        }
    }
}
