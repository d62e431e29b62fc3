/*
 * Checks the parsing rules of PushNotification, NotificationSize, NotificationAction and
 * AdditionalFields on hand-written JSON, with no message delivered.
 */
package com.dorvivo.notifications

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsing rules the notification jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PayloadRulesTest {

    @Test
    fun idAndTitleAreRequired() {
        // A missing id, a missing title and a non-numeric id must each throw JSONException. The
        // AssertionError is not a JSONException, so it escapes the catch and fails the test.
        for (json in listOf("""{"title":"t"}""", """{"id":1}""", """{"id":"x","title":"t"}""")) {
            try {
                PushNotification.parse(json)
                throw AssertionError("parsed $json")
            } catch (expected: JSONException) {
            }
        }
    }

    @Test
    fun optionalFieldsTakeTheirDefaults() {
        // The empty icon becomes null and the unknown size "huge" becomes MEDIUM; notificationId
        // falls back to "unknown-id" even though id is 3.
        val p = PushNotification.parse("""{"id":3,"title":"t","icon":"","size":"huge"}""")
        assertEquals("unknown-id", p.notificationId)
        assertNull(p.icon)
        assertEquals(NotificationSize.MEDIUM, p.size)
        assertTrue(p.vibrationEnabled && p.soundEnabled)
        assertFalse(p.androidBackgroundOnly)
        assertNull(p.onClickAction)
        assertNull(p.additionalFields)
    }

    @Test
    fun atMostTwoNamedButtonsAreKept() {
        // The 5 and the nameless object are skipped before the cap of two applies, so A and B are
        // kept and C is dropped.
        val p = PushNotification.parse(
            """{"id":1,"title":"t","actionButtons":[5,{"textColor":"#000"},{"name":"A"},{"name":"B"},{"name":"C"}]}"""
        )
        assertEquals(listOf("A", "B"), p.actionButtons.map { it.name })
    }

    @Test
    fun sizeParsesTrimmedAnyCaseAndFallsBackToMedium() {
        assertEquals(NotificationSize.LARGE, NotificationSize.parse(" Large "))
        assertEquals(NotificationSize.COMPACT, NotificationSize.parse("compact"))
        assertEquals(NotificationSize.MEDIUM, NotificationSize.parse(null))
        assertEquals(NotificationSize.MEDIUM, NotificationSize.parse("xl"))
    }

    @Test
    fun actionDropsEmptyParametersAndRecognisesDiscard() {
        // The name matches discard after trimming and ignoring case, and the empty string among
        // the parameters is dropped.
        val action = NotificationAction.parse(JSONObject("""{"name":" discard_notification ","parameters":["a","","b"]}"""))!!
        assertEquals(listOf("a", "b"), action.parameters)
        assertTrue(action.isDiscardOnly())
        // An action with no name still parses but isn't discard-only.
        assertFalse(NotificationAction.parse(JSONObject("""{"parameters":[]}"""))!!.isDiscardOnly())
        assertEquals("""{"name":"OPEN","parameters":["x"]}""", NotificationAction("OPEN", listOf("x")).toJson())
    }

    @Test
    fun gifNeedsTheTypeAndAUrl() {
        assertTrue(AdditionalFields.parse(JSONObject("""{"type":"ANIMATED_GIF","gifUrl":"u"}"""))!!.isAnimatedGif)
        // ANIMATED_GIF without a gifUrl still parses, yet isn't treated as a GIF.
        assertFalse(AdditionalFields.parse(JSONObject("""{"type":"ANIMATED_GIF"}"""))!!.isAnimatedGif)
    }
}
