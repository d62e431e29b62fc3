/*
 * Receives Firebase Cloud Messaging messages, turns their data map into a rich notification, and
 * still hands every message to the base listener afterwards. onMessageReceived asks payloadJson
 * for a JSON payload, taken from the dedicated data key or from the first data value that looks
 * like a payload. addLaunchAnalyticsMetadata then parses that payload and adds a marker string
 * holding the campaign id and tags. addMarkerToAction attaches the marker to the click action and
 * to each action button's action, and the result goes to NotificationDisplayer.
 */
package com.dorvivo.notifications.unity;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.dorvivo.notifications.NotificationDisplayer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JpFirebaseMessagingService extends ListenerService {
    public static final String PAYLOAD_KEY = "jp_notification";
    public static final String CAMPAIGN_ID_KEY = "jp_campaign_id";
    public static final String TAGS_KEY = "jp_tags";
    public static final String TAGS_FALLBACK_KEY = "tags";
    public static final String SYNTHETIC_ACTION_NAME = "__JP_NOTIFICATION_OPENED__";
    public static final String ANALYTICS_MARKER_PREFIX = "__jp_launch_analytics__:";
    private static final String TAG = "JpFcm";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Any failure while extracting or showing the notification is logged and swallowed, so
        // super.onMessageReceived still runs for every message.
        try {
            String payloadJson = payloadJson(message);
            if (payloadJson != null) {
                NotificationDisplayer.show(getApplicationContext(), payloadJson);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to show rich notification", e);
        }
        super.onMessageReceived(message);
    }

    /**
     * Returns null for a null message, an empty data map, or when no payload is found; otherwise
     * it returns the payload with the analytics marker added.
     */
    static String payloadJson(RemoteMessage message) {
        if (message == null) {
            return null;
        }

        Map<String, String> data = message.getData();
        if (data == null || data.isEmpty()) {
            return null;
        }

        String payloadJson = data.get(PAYLOAD_KEY);
        if (payloadJson == null || payloadJson.isEmpty()) {
            // Fall back to the first data value that looks like a notification payload
            for (String value : data.values()) {
                if (looksLikePayload(value)) {
                    payloadJson = value;
                    break;
                }
            }
        }

        if (payloadJson == null || payloadJson.isEmpty()) {
            return null;
        }
        return addLaunchAnalyticsMetadata(payloadJson, data);
    }

    /**
     * Payloads flagged androidBackgroundOnly come back unchanged, and any exception, such as text
     * that is not valid JSON, also returns the original string.
     */
    static String addLaunchAnalyticsMetadata(String payloadJson, Map<String, String> data) {
        try {
            JSONObject payload = new JSONObject(payloadJson);
            if (isAndroidBackgroundOnly(payload)) {
                return payloadJson;
            }

            JSONObject analytics = new JSONObject();
            // A value in the data map wins over the payload field; optString gives "" for a
            // missing field, so the result is "" when neither side has one. Example: no
            // jp_campaign_id in the data map and "c1" in the payload gives "c1".
            analytics.put("campaign_id", firstNonEmpty(data.get(CAMPAIGN_ID_KEY), payload.optString(CAMPAIGN_ID_KEY)));
            analytics.put("tags", firstNonEmpty(
                    data.get(TAGS_KEY),
                    data.get(TAGS_FALLBACK_KEY),
                    payload.optString(TAGS_KEY),
                    payload.optString(TAGS_FALLBACK_KEY)));

            // The marker is the prefix followed by the JSON text of the analytics object, with its
            // campaign_id and tags fields.
            String marker = ANALYTICS_MARKER_PREFIX + analytics;
            // The same marker goes on the main click action and on every button object in
            // actionButtons, while non-object entries are skipped.
            addMarkerToAction(payload, "onClickAction", marker);

            JSONArray buttons = payload.optJSONArray("actionButtons");
            if (buttons != null) {
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject button = buttons.optJSONObject(i);
                    if (button != null) {
                        addMarkerToAction(button, "action", marker);
                    }
                }
            }

            return payload.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to add launch analytics metadata", e);
            return payloadJson;
        }
    }

    /**
     * If the owner has no action object under the key, one is created with the synthetic name, so
     * a tap still carries the marker. The marker is appended after any existing parameters, and a
     * parameters array is created if it is missing.
     */
    private static void addMarkerToAction(JSONObject owner, String key, String marker) throws Exception {
        JSONObject action = owner.optJSONObject(key);
        if (action == null) {
            action = new JSONObject();
            action.put("name", SYNTHETIC_ACTION_NAME);
            owner.put(key, action);
        }

        JSONArray parameters = action.optJSONArray("parameters");
        if (parameters == null) {
            parameters = new JSONArray();
            action.put("parameters", parameters);
        }
        parameters.put(marker);
    }

    /**
     * True when the field is boolean true or the text "true" in any letter case.
     */
    private static boolean isAndroidBackgroundOnly(JSONObject payload) {
        return payload.optBoolean("androidBackgroundOnly")
                || Boolean.parseBoolean(payload.optString("androidBackgroundOnly"));
    }

    /**
     * Returns the first value that is neither null nor empty, checked left to right, or "" if
     * there is none.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * This is a text check, not a parse: after trimming, the value must start with "{" and contain
     * the quoted keys "id" and "title" anywhere.
     */
    private static boolean looksLikePayload(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        return trimmed.startsWith("{") && trimmed.contains("\"id\"") && trimmed.contains("\"title\"");
    }
}
