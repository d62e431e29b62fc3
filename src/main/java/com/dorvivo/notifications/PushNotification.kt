/*
 * Turns a JSON push payload into an immutable notification record. The id and title are required:
 * getInt and getString throw JSONException when either is missing or has the wrong type. Optional
 * strings pass through optString and ifEmpty, so absent and empty values both become null. Size,
 * click action, additional fields and action buttons are handed to their own parsers.
 */
package com.dorvivo.notifications

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Push notification payload parsed from JSON.
 */
internal data class PushNotification(
    val id: Int,
    val notificationId: String,
    val title: String,
    val icon: String?,
    val image: String?,
    val backgroundColor: String?,
    val textColor: String?,
    val size: NotificationSize,
    val shortDescription: String?,
    val longDescription: String?,
    val countdownTimerTarget: String?,
    val vibrationEnabled: Boolean,
    val soundEnabled: Boolean,
    val onClickAction: NotificationAction?,
    val actionButtons: List<ActionButton>,
    val androidBackgroundOnly: Boolean,
    val additionalFields: AdditionalFields?,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): PushNotification {
            // Malformed JSON text makes the JSONObject constructor throw JSONException before any
            // field is read.
            val o = JSONObject(json)
            // Vibration and sound default to on and androidBackgroundOnly to off when the keys are
            // absent, and a missing or empty notificationId becomes "unknown-id".
            return PushNotification(
                id = o.getInt("id"),
                notificationId = o.optString("notificationId").ifEmpty { "unknown-id" },
                title = o.getString("title"),
                icon = o.optString("icon").ifEmpty { null },
                image = o.optString("image").ifEmpty { null },
                backgroundColor = o.optString("backgroundColor").ifEmpty { null },
                textColor = o.optString("textColor").ifEmpty { null },
                size = NotificationSize.parse(o.optString("size")),
                shortDescription = o.optString("shortDescription").ifEmpty { null },
                longDescription = o.optString("longDescription").ifEmpty { null },
                countdownTimerTarget = o.optString("countdownTimerTarget").ifEmpty { null },
                vibrationEnabled = o.optBoolean("vibrationEnabled", true),
                soundEnabled = o.optBoolean("soundEnabled", true),
                onClickAction = NotificationAction.parse(o.optJSONObject("onClickAction")),
                actionButtons = parseActionButtons(o.optJSONArray("actionButtons")),
                androidBackgroundOnly = o.optBoolean("androidBackgroundOnly", false),
                additionalFields = AdditionalFields.parse(o.optJSONObject("additionalFields")),
            )
        }

        private const val MAX_ACTION_BUTTONS = 2

        /**
         * Parse up to 2 action buttons. Drops entries missing a `name`.
         */
        private fun parseActionButtons(array: JSONArray?): List<ActionButton> {
            if (array == null) return emptyList()
            val result = ArrayList<ActionButton>()
            var i = 0
            // The loop stops at the end of the array or once two buttons are kept. For example,
            // [non-object, {name:"A"}, {name:"B"}, {name:"C"}] yields A and B, and C is never
            // read.
            while (i < array.length() && result.size < MAX_ACTION_BUTTONS) {
                val b = array.optJSONObject(i)
                // The index advances before either continue, so skipped entries cannot stall the
                // loop.
                i++
                if (b == null) continue
                // Entries with a missing or empty name are dropped and do not count toward the
                // cap.
                val name = b.optString("name").ifEmpty { null } ?: continue
                result.add(
                    ActionButton(
                        name = name,
                        textColor = b.optString("textColor").ifEmpty { null },
                        background = b.optString("background").ifEmpty { null },
                        action = NotificationAction.parse(b.optJSONObject("action")),
                    )
                )
            }
            return result
        }
    }
}
