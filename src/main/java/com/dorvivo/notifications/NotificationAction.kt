/*
 * Models an action name with string parameters, parsed from JSON and serialized back to a JSON
 * string; isDiscardOnly flags the discard action.
 */
package com.dorvivo.notifications

import org.json.JSONArray
import org.json.JSONObject

/**
 * Notification action: a name plus its string parameters.
 */
internal data class NotificationAction(
    val name: String?,
    val parameters: List<String>
) {
    fun toJson(): String {
        return JSONObject().apply {
            // A null name leaves the key out, since org.json removes a key put with null.
            put("name", name)
            put("parameters", JSONArray(parameters))
        }.toString()
    }

    fun isDiscardOnly(): Boolean {
        // Trims and ignores case, so " discard_notification " matches; a null name gives false.
        return name?.trim()?.equals(DISCARD_NOTIFICATION, ignoreCase = true) == true
    }

    companion object {
        private const val DISCARD_NOTIFICATION = "DISCARD_NOTIFICATION"

        fun parse(obj: JSONObject?): NotificationAction? {
            if (obj == null) return null
            val nameValue = obj.optString("name").ifEmpty { null }
            val parametersJson = obj.optJSONArray("parameters")
            val parameters = mutableListOf<String>()
            if (parametersJson != null) {
                for (i in 0 until parametersJson.length()) {
                    val value = parametersJson.optString(i)
                    // Empty entries are dropped, so ["a", "", "b"] yields [a, b].
                    if (value.isNotEmpty()) {
                        parameters.add(value)
                    }
                }
            }
            return NotificationAction(nameValue, parameters)
        }
    }
}
