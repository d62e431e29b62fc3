package com.dorvivo.notifications

/**
 * Notification display size, parsed from its wire value.
 */
enum class NotificationSize(private val wireValue: String) {
    SMALL("small"),
    COMPACT("compact"),
    MEDIUM("medium"),
    LARGE("large");

    companion object {
        /**
         * Trims and ignores case; null, blank or unrecognised values fall back to MEDIUM.
         */
        fun parse(value: String?): NotificationSize =
            entries.firstOrNull { it.wireValue.equals(value?.trim(), ignoreCase = true) } ?: MEDIUM
    }
}
