package com.dorvivo.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Manages the notification channel required on API 26+.
 */
object NotificationService {

    const val CHANNEL_ID = "dorvivo_rich_push"
    private const val CHANNEL_NAME = "DorviVo Notifications"
    private const val CHANNEL_DESCRIPTION = "Rich push notifications from DorviVo"

    /**
     * Creates the notification channel, or updates it if it already exists.
     * Safe to call multiple times.
     */
    fun ensureChannel(context: Context) {
        // Channels exist only on API 26+; older versions have nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
            description = CHANNEL_DESCRIPTION
            enableVibration(true)
            enableLights(true)
        }
        // For an existing id the platform updates only name and description; importance and other
        // settings stay as first created.
        manager.createNotificationChannel(channel)
    }
}
