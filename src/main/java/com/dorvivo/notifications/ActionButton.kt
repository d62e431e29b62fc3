package com.dorvivo.notifications

/**
 * A single action button attached to a notification.
 */
internal data class ActionButton(
    val name: String,
    val textColor: String?,
    val background: String?,
    val action: NotificationAction?
)
