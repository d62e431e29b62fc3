/*
 * Drives JpFirebaseMessagingService with FCM data messages under Robolectric. It then checks what
 * the plug-in posted, started or handed on, using the shadow NotificationManager, the shadow
 * application and the logs. A loopback HttpServer, made before and stopped after every test,
 * serves tiny PNG and GIF images, so downloads succeed without a network. Posting and activity
 * starts finish after onMessageReceived returns, so the await helpers poll. Taps are played by
 * sending the notification's PendingIntents or clicking views of its inflated expanded layout.
 */
package com.dorvivo.notifications

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dorvivo.notifications.unity.JpFirebaseMessagingService
import com.dorvivo.notifications.unity.JpUnityPlayerActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.cpp.ListenerService
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Jobs 1 to 5: an FCM message delivered to the service, through to the posted notification and its taps. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var server: HttpServer
    private lateinit var baseUrl: String

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Port 0 lets the system pick a free port, which baseUrl reads back after start; only
        // loopback is bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for (format in listOf("png", "gif")) {
            // An 8×8 RGB image is encoded once per format by ImageIO, and the same bytes are
            // served on every request to /image.png or /image.gif.
            val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()
            server.createContext("/image.$format") { exchange ->
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Plays FCM: a data-only RemoteMessage goes to onMessageReceived of a freshly created service,
     * so every call uses a new service instance.
     */
    private fun deliver(data: Map<String, String>) {
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build()
        Robolectric.buildService(JpFirebaseMessagingService::class.java).create().get().onMessageReceived(message)
    }

    /**
     * The id doubles as the notification id that awaitNotification looks up, as job1 shows with 7.
     */
    private fun payload(id: Int) = JSONObject().put("id", id).put("title", "Spin now").put("shortDescription", "Free coins")

    /**
     * Polls up to 500 times at 10 ms, about five seconds, because the notification is posted after
     * deliver returns; returning from inside let ends the loop early.
     */
    private fun awaitNotification(id: Int): Notification {
        repeat(500) {
            manager.getNotification(id)?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("notification $id was not posted")
    }

    /**
     * Same five-second poll; nextStartedActivity removes the intent it returns, so each started
     * activity is seen only once.
     */
    private fun awaitStartedActivity(): Intent {
        repeat(500) {
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no activity was started")
    }

    /**
     * ListenerService logs under its TAG when it receives a message, so any entry means the
     * message was passed on.
     */
    private fun handedOnToUnity() = ShadowLog.getLogsForTag(ListenerService.TAG).isNotEmpty()

    @Test
    fun job1_fcmMessageShowsRichNotificationAndIsHandedOn() {
        // The countdownTimerTarget "90000" must come back as a timeoutAfter of 90 000 ms; icon and
        // image both point at the local PNG.
        val json = payload(7).put("size", "large").put("countdownTimerTarget", "90000")
            .put("icon", "$baseUrl/image.png").put("image", "$baseUrl/image.png")
            .put("actionButtons", JSONArray().put(JSONObject().put("name", "Play")))
        deliver(mapOf(JpFirebaseMessagingService.PAYLOAD_KEY to json.toString()))

        val notification = awaitNotification(7)
        assertEquals(NotificationService.CHANNEL_ID, notification.channelId)
        assertEquals(90_000L, notification.timeoutAfter)
        // Inflates the expanded custom layout into a throwaway FrameLayout so its views can be
        // found by id.
        val expanded = notification.bigContentView.apply(app, FrameLayout(app))
        assertEquals("Spin now", expanded.requireViewById<TextView>(R.id.jp_notification_title).text.toString())
        assertEquals("Free coins", expanded.requireViewById<TextView>(R.id.jp_notification_body).text.toString())
        assertEquals("Play", expanded.requireViewById<TextView>(R.id.jp_notification_action_button1).text.toString())
        assertEquals(View.VISIBLE, expanded.requireViewById<View>(R.id.jp_notification_image).visibility)
        assertEquals(View.VISIBLE, expanded.requireViewById<View>(R.id.jp_notification_icon_container).visibility)
        assertTrue(handedOnToUnity())
    }

    @Test
    fun job1_payloadWithoutTitlePostsNothingButIsHandedOn() {
        // Without a title the payload doesn't parse (see PayloadRulesTest), so nothing is posted,
        // yet the message still goes on.
        deliver(mapOf(JpFirebaseMessagingService.PAYLOAD_KEY to payload(8).apply { remove("title") }.toString()))
        assertTrue(manager.allNotifications.isEmpty())
        assertTrue(handedOnToUnity())
    }

    @Test
    fun job1_withoutPermissionNothingIsPosted() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        deliver(mapOf(JpFirebaseMessagingService.PAYLOAD_KEY to payload(9).toString()))
        // The worker runs payloads in order: once this background-only one has started the activity,
        // the first one is done.
        deliver(mapOf(JpFirebaseMessagingService.PAYLOAD_KEY to payload(10).put("androidBackgroundOnly", true)
            .put("onClickAction", JSONObject().put("name", "OPEN")).toString()))
        // Without this wait the empty check below could run before payload 9 was processed and
        // pass for the wrong reason.
        awaitStartedActivity()
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun job2_animatedGifIsSharedThroughTheFileProvider() {
        // A three-day-old file in the cache dir; handling the GIF payload must delete it, as the
        // last check requires.
        val stale = File(app.cacheDir, "1_jp_notification.gif").apply {
            writeText("old")
            setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3))
        }
        val fields = JSONObject().put("type", "ANIMATED_GIF").put("gifUrl", "$baseUrl/image.gif")
        deliver(mapOf(JpFirebaseMessagingService.PAYLOAD_KEY to payload(20).put("additionalFields", fields).toString()))

        // The big picture must be a content Uri under the app's file-provider authority rather
        // than a bitmap, so the animated file itself is shared.
        val picture = awaitNotification(20).extras.getParcelable(Notification.EXTRA_PICTURE_ICON, Icon::class.java)
        assertNotNull(picture)
        assertEquals(Icon.TYPE_URI, picture!!.type)
        assertEquals("${app.packageName}.jp_notifications_fileprovider", picture.uri.authority)
        assertFalse(stale.exists())
    }

    @Test
    fun job3_backgroundOnlyPayloadStartsTheLaunchActivity() {
        val action = JSONObject().put("name", "OPEN_SHOP").put("parameters", JSONArray().put("gems"))
        deliver(mapOf(JpFirebaseMessagingService.PAYLOAD_KEY to
                payload(30).put("androidBackgroundOnly", true).put("onClickAction", action).toString()))

        // Background-only: nothing is posted and the launch activity starts at once, carrying the
        // action JSON and the payload id 30 as cancel id.
        val started = awaitStartedActivity()
        assertEquals(JpUnityPlayerActivity::class.java.name, started.component?.className)
        assertEquals("""{"name":"OPEN_SHOP","parameters":["gems"]}""", started.getStringExtra(NotificationDisplayer.EXTRA_NOTIFICATION_ACTION))
        assertEquals(30, started.getIntExtra(NotificationDisplayer.EXTRA_NOTIFICATION_CANCEL_ID, -1))
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun job4_tapReachesTheRunningGameWithTheAnalyticsMarker() {
        // CAMPAIGN_ID_KEY "c1" sits beside the payload in the message data and must appear as
        // campaign_id in the analytics marker.
        deliver(mapOf(JpFirebaseMessagingService.PAYLOAD_KEY to payload(40).toString(), JpFirebaseMessagingService.CAMPAIGN_ID_KEY to "c1"))
        // send() fires the content PendingIntent as a tap would; Robolectric records the activity
        // it starts.
        awaitNotification(40).contentIntent.send()

        val tap = shadowOf(app).nextStartedActivity
        assertEquals(JpUnityPlayerActivity::class.java.name, tap.component?.className)
        val action = JSONObject(tap.getStringExtra(NotificationDisplayer.EXTRA_NOTIFICATION_ACTION)!!)
        // The payload has no onClickAction, so the tap carries the synthetic action, whose first
        // parameter is the marker.
        assertEquals(JpFirebaseMessagingService.SYNTHETIC_ACTION_NAME, action.getString("name"))
        assertTrue(action.getJSONArray("parameters").getString(0).startsWith(JpFirebaseMessagingService.ANALYTICS_MARKER_PREFIX + """{"campaign_id":"c1""""))

        // The game is already running, so the tap arrives through onNewIntent; assertSame checks
        // the activity takes the new intent as its own.
        val game = Robolectric.buildActivity(JpUnityPlayerActivity::class.java).setup()
        game.newIntent(tap)
        assertSame(tap, game.get().intent)
    }

    @Test
    fun job5_discardButtonCancelsTheNotification() {
        val discard = JSONObject().put("name", "Close").put("action", JSONObject().put("name", "DISCARD_NOTIFICATION"))
        deliver(mapOf(JpFirebaseMessagingService.PAYLOAD_KEY to payload(50).put("actionButtons", JSONArray().put(discard)).toString()))
        val expanded = awaitNotification(50).bigContentView.apply(app, FrameLayout(app))

        expanded.requireViewById<View>(R.id.jp_notification_action_button1).performClick()
        // Runs the main-looper work queued by the click before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(manager.getNotification(50))
        // Discarding closes the notification without opening the game.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
