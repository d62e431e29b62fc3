/*
 * Broadcast receiver that cancels one notification by the integer id carried in its intent extra.
 */
package com.dorvivo.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/** Cancels the notification whose id is passed in [EXTRA_NOTIFICATION_ID]. */
internal class NotificationCancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
        // -1 is the default when the extra is missing, so such intents do nothing.
        if (notificationId == -1) return
        NotificationManagerCompat.from(context).cancel(notificationId)
    }

    companion object {
        const val EXTRA_NOTIFICATION_ID = "jp_notification_cancel_id"
    }
}
