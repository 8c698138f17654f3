package com.zenlalin.knowncalls

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class PermissionHelper {
    /**
     * Returns the permissions of the array that are not granted yet, that is, those still to
     * request.
     */
    fun checkAllPermission(activity: Activity, permissions: Array<String>): List<String> =
        permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }

    fun isAllPermissionDenied(activity: Activity, permissions: Array<String>): Boolean =
        checkAllPermission(activity, permissions).size == permissions.size
}
