package com.zenlalin.knowncalls

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Telephony

/**
 * Mutes the notification of an incoming SMS that the SMS tab's settings filter out: it switches
 * Do-Not-Disturb to silence and restores the previous filter after kMuteDurationMs. Without
 * Do-Not-Disturb access it changes nothing.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val sender = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            ?.firstOrNull()?.originatingAddress ?: return
        if (!isNeedMute(context, sender)) return

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!notificationManager.isNotificationPolicyAccessGranted) return

        // A message that comes while an earlier one is muted keeps the filter saved by the first,
        // and the last of them restores it.
        if (activeMutes++ == 0) {
            previousFilter = notificationManager.currentInterruptionFilter
        }
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        // Keeps the receiver alive until the filter is restored.
        val pendingResult = goAsync()
        Handler(Looper.getMainLooper()).postDelayed({
            if (--activeMutes == 0) {
                notificationManager.setInterruptionFilter(previousFilter)
            }
            pendingResult.finish()
        }, kMuteDurationMs)
    }

    private fun isNeedMute(context: Context, sender: String): Boolean {
        val prefs = BlockerPreference(context)
        val contactsWorker = ContactsWorker()
        val contentResolver = context.contentResolver
        return (prefs.isNeedMuteIncomingMessages &&
                !contactsWorker.isNumberInContacts(contentResolver, sender)) ||
                (prefs.isNeedMuteMessagesNotFromFavoritesList &&
                        !contactsWorker.isFavoriteContacts(contentResolver, sender))
    }

    companion object {
        private const val kMuteDurationMs = 5000L

        // Touched only on the main thread, where receivers run.
        private var activeMutes = 0
        private var previousFilter = NotificationManager.INTERRUPTION_FILTER_ALL
    }
}
