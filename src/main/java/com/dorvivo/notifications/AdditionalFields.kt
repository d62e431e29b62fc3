/*
 * Holds an optional type and GIF URL read from JSON; isAnimatedGif needs both the exact type and a
 * non-empty URL.
 */
package com.dorvivo.notifications

import org.json.JSONObject

/**
 * Container for optional notification fields such as animated GIF config.
 */
internal data class AdditionalFields(
    val type: String?,
    val gifUrl: String?
) {
    val isAnimatedGif: Boolean
        get() = type == "ANIMATED_GIF" && !gifUrl.isNullOrEmpty()

    companion object {
        fun parse(obj: JSONObject?): AdditionalFields? {
            if (obj == null) return null
            // Missing or empty values become null, so parse never yields empty strings.
            val type = obj.optString("type").ifEmpty { null }
            val gifUrl = obj.optString("gifUrl").ifEmpty { null }
            return AdditionalFields(type, gifUrl)
        }
    }
}
