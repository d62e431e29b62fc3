/*
 * Calls the service's static helpers directly. payloadJson picks the payload out of a message's
 * data, and addLaunchAnalyticsMetadata rewrites a payload string so that it carries the analytics
 * marker.
 */
package com.dorvivo.notifications.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Which data value becomes the payload, and how the launch-analytics marker is added to it. */
@RunWith(RobolectricTestRunner.class)
public class JpFirebaseMessagingServiceTest {
    private static final String PAYLOAD = "{\"id\":1,\"title\":\"t\"}";

    private static RemoteMessage message(Map<String, String> data) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    /**
     * The marker goes after existing parameters, so it is read from the last place.
     */
    private static String lastParameter(JSONObject action) throws Exception {
        return action.getJSONArray("parameters").getString(action.getJSONArray("parameters").length() - 1);
    }

    @Test
    public void payloadKeyWinsThenTheFirstValueThatLooksLikeAPayload() throws Exception {
        // Map.of gives no iteration order, so the keyed value must win whichever order the data is
        // read in.
        String keyed = JpFirebaseMessagingService.payloadJson(message(Map.of(
                "jp_notification", "{\"id\":2,\"title\":\"keyed\"}", "other", PAYLOAD)));
        assertEquals("keyed", new JSONObject(keyed).getString("title"));

        // "plain" doesn't look like a payload, so the scan goes on to b.
        String found = JpFirebaseMessagingService.payloadJson(message(Map.of("a", "plain", "b", PAYLOAD)));
        assertEquals(1, new JSONObject(found).getInt("id"));

        // A value with an id but no title isn't taken, nor is an empty value under
        // jp_notification, so the result is null.
        assertNull(JpFirebaseMessagingService.payloadJson(message(Map.of("a", "{\"id\":1}", "jp_notification", ""))));
        assertNull(JpFirebaseMessagingService.payloadJson(message(Map.of())));
    }

    @Test
    public void markerTakesMessageDataBeforePayloadFields() throws Exception {
        String payload = "{\"id\":1,\"title\":\"t\",\"jp_campaign_id\":\"inner\",\"tags\":\"inner-tags\","
                + "\"onClickAction\":{\"name\":\"OPEN\",\"parameters\":[\"p\"]},\"actionButtons\":[{\"name\":\"B\"}]}";
        JSONObject result = new JSONObject(JpFirebaseMessagingService.addLaunchAnalyticsMetadata(
                payload, Map.of("jp_campaign_id", "outer")));

        // The message data's campaign_id "outer" beats the payload's "inner", while tags, absent
        // from the data, come from the payload.
        String expected = JpFirebaseMessagingService.ANALYTICS_MARKER_PREFIX
                + "{\"campaign_id\":\"outer\",\"tags\":\"inner-tags\"}";
        JSONObject click = result.getJSONObject("onClickAction");
        // The existing parameter p keeps its place ahead of the marker.
        assertEquals("p", click.getJSONArray("parameters").getString(0));
        assertEquals(expected, lastParameter(click));
        // Button B had no action, so it gets the synthetic one, carrying the same marker.
        JSONObject synthetic = result.getJSONArray("actionButtons").getJSONObject(0).getJSONObject("action");
        assertEquals(JpFirebaseMessagingService.SYNTHETIC_ACTION_NAME, synthetic.getString("name"));
        assertEquals(expected, lastParameter(synthetic));
    }

    @Test
    public void backgroundOnlyAndUnparsablePayloadsAreLeftUnchanged() {
        // The string "TRUE" counts as background-only, so the payload comes back unchanged.
        String background = "{\"id\":1,\"title\":\"t\",\"androidBackgroundOnly\":\"TRUE\"}";
        assertEquals(background, JpFirebaseMessagingService.addLaunchAnalyticsMetadata(background, Map.of()));
        // Unparsable JSON is returned as given instead of throwing.
        assertEquals("{broken", JpFirebaseMessagingService.addLaunchAnalyticsMetadata("{broken", Map.of()));
    }
}
