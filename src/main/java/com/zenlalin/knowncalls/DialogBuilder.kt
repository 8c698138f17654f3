/*
 * Builds and shows two alert dialogs that send the user to system settings: one to the screen for
 * unused-app restrictions, the other to this app's details page, where permissions are granted.
 * Each dialog is created, given a listener that recolours its positive button once shown, and then
 * shown at once. The button action starts an activity only when the context is a MainActivity; for
 * any other context, tapping it just closes the dialog.
 */
package com.zenlalin.knowncalls

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

class DialogBuilder(
    private val context: Context
) {
    fun buildUnusedAppRestrictionsAlertDialog() {
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.title_unused_app_restrictions))
            .setPositiveButton(R.string.btn_goto_settings) { _, _ ->
                val intent = IntentCompat.createManageUnusedAppRestrictionsIntent(
                    context,
                    context.packageName
                )
                (context as? MainActivity)?.startActivityForResult(intent, 1001)
            }
            .setMessage(R.string.message_unused_app_restrictions)
            .create()

        dialog.setCanceledOnTouchOutside(true)
        // The button exists only after the dialog is shown, so the recolouring has to wait for the
        // show listener rather than run right after create.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(context, R.color.colorHeaderText)
            )
        }
        dialog.show()
    }

    fun buildPermissionsAlertDialog() {
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.title_need_permission))
            .setPositiveButton(R.string.btn_goto_settings) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The details screen needs a package URI naming the app to show, and here that is
                // this app's own package name.
                val uri = Uri.fromParts("package", context.packageName, null)
                intent.data = uri
                (context as? MainActivity)?.startActivity(intent)
            }
            .setMessage(R.string.message_goto_settings)
            .create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(context, R.color.colorHeaderText)
            )
        }
        dialog.show()
    }
}
