/*
 * Turns a JSON push payload into a posted notification, or, for background-only payloads, into an
 * immediate launch of the app's launch activity. show parses on the caller's thread, then hands
 * the work to one background thread. There, postNotification checks the permission, ensures the
 * channel exists and fetches the images. It then either builds a big-picture notification for
 * animated GIFs or fills collapsed and expanded custom RemoteViews through the apply* helpers.
 * Both paths end the same way: they attach PendingIntents whose request codes come from the
 * notification id, schedule the countdown expiry and call notify with the payload id.
 */
package com.dorvivo.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Icon
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.safedk.android.utils.Logger

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Builds and displays rich-push notifications in all 4 size variants
 * (Small, Compact, Medium, Large/Expanded) including countdown timer and action buttons.
 */
object NotificationDisplayer {

    private const val TAG = "NotificationDisplayer"
    private const val DEFAULT_BACKGROUND_COLOR = "#5262FB"
    private const val DEFAULT_TEXT_COLOR = "#FFFFFF"
    private const val DEFAULT_BUTTON_TEXT_COLOR = "#FFFFFF"
    private const val DEFAULT_BUTTON_BACKGROUND_COLOR = "#FFFFFF"
    /**
     * Used when countdownTimerTarget does not parse as a Long; the timer then counts down 60
     * seconds.
     */
    private const val DEFAULT_COUNTDOWN_MILLIS = 60_000L

    /**
     * Converted to pixels with the display density in roundCorners, so with a density of 2.0 the
     * radius becomes 32 px.
     */
    private const val IMAGE_CORNER_RADIUS_DP = 16

    /**
     * Extra key under which launchIntentWithAction stores the serialized NotificationAction.
     */
    const val EXTRA_NOTIFICATION_ACTION     = "jp_notification_action"
    /**
     * Extra key for the notification id, put both on launch intents and on broadcasts to
     * NotificationCancelReceiver.
     */
    const val EXTRA_NOTIFICATION_CANCEL_ID  = "jp_notification_cancel_id"

    /** Single background thread on which notifications are built, including image downloads. */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Parse failures are logged and dropped, so nothing is queued. The application context is
     * captured so the queued task holds no reference to the caller's context. Because the executor
     * has one thread, payloads are built and posted in arrival order, and a slow image download
     * delays every later payload.
     */
    @JvmStatic
    fun show(context: Context, payloadJson: String) {
        val notification = try {
            PushNotification.parse(payloadJson)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse notification payload", e)
            return
        }
        val appContext = context.applicationContext
        executor.execute { showInternal(appContext, notification) }
    }

    private fun showInternal(context: Context, payload: PushNotification) {
        // Background-only payloads never post a notification; their onClickAction is started right
        // away, and a null action means nothing happens at all.
        if (payload.androidBackgroundOnly) {
            dispatchActionImmediately(context, payload.id, payload.onClickAction)
            return
        }
        postNotification(context, payload)
    }

    private fun postNotification(context: Context, payload: PushNotification) {
        // Returns before creating the channel or downloading anything, so a denied permission
        // costs no network work.
        if (!hasPostNotificationsPermission(context)) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted, not showing notification")
            return
        }
        // Called on every post; on API 26+ notify needs the channel to exist, and recreating an
        // existing channel is harmless.
        NotificationService.ensureChannel(context)

        // A null additionalFields counts as not animated and takes the custom-view path below.
        if (payload.additionalFields?.isAnimatedGif == true) {
            postAnimatedGifNotification(context, payload)
            return
        }

        // Both downloads run on the executor thread; a failed fetch yields null, and the matching
        // view is later hidden instead of shown empty.
        val icon = payload.icon?.let { ImageLoader.fetch(it) }?.let { roundCorners(context, it) }
        val image = payload.image?.let { ImageLoader.fetch(it) }?.let { roundCorners(context, it) }

        // For LARGE on API 31+, the collapsed view is jp_notification_small and the expanded view
        // is jp_notification_expanded; below API 31 the collapsed view is jp_notification_medium.
        val collapsedLayout = collapsedLayoutRes(payload.size)
        val expandedLayout = bigLayoutRes(payload.size)

        val collapsedViews = buildRemoteView(context, collapsedLayout, payload, icon, image)
        // SMALL and COMPACT use the same layout for both states, so one RemoteViews instance is
        // reused instead of being built twice.
        val expandedViews = if (expandedLayout == collapsedLayout) {
            collapsedViews
        } else {
            buildRemoteView(context, expandedLayout, payload, icon, image)
        }

        // The body tap uses request-code slot 0; action buttons use slots 1 and 2, so the
        // PendingIntents stay distinct.
        val builder = NotificationCompat.Builder(context, NotificationService.CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(payload.title)
            .setContentText(payload.shortDescription)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(buildPendingIntent(context, payload.id, 0, payload.onClickAction))
            .setDefaults(notificationDefaults(payload))
            .setCustomContentView(collapsedViews)
            .setCustomBigContentView(expandedViews)

        // Must run before build(), because on API 26+ it sets the timeout on this builder.
        scheduleCountdownExpiry(context, builder, payload)

        // The payload id is the notification tag-less id, so a second payload with the same id
        // replaces the visible one.
        NotificationManagerCompat.from(context).notify(payload.id, builder.build())
    }

    private fun postAnimatedGifNotification(context: Context, payload: PushNotification) {
        // Without a gifUrl nothing is posted, not even a plain notification.
        val gifUrl = payload.additionalFields?.gifUrl ?: return
        cleanupOldGifCacheFiles(context)
        // The timestamp prefix keeps each download in its own file, and the suffix is what
        // cleanupOldGifCacheFiles matches on.
        val gifFile = File(context.cacheDir, "${System.currentTimeMillis()}_jp_notification.gif")
        val gifDownloaded = ImageLoader.fetchToFile(gifUrl, gifFile)

        val bigPictureStyle = NotificationCompat.BigPictureStyle()

        // Fallback order: the GIF file on API 34+, then the payload's static image, then the GIF's
        // first frame. If all three fail, the style carries no picture.
        if (gifDownloaded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34+: hand the GIF file to SystemUI through a content URI
            val gifUri = FileProvider.getUriForFile(
                context, "${context.packageName}.jp_notifications_fileprovider", gifFile
            )
            // SystemUI renders the notification in another process, so it needs read access to the
            // content URI before it can load the file.
            context.grantUriPermission("com.android.systemui", gifUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            bigPictureStyle.bigPicture(Icon.createWithContentUri(gifUri))
        } else if (payload.image != null) {
            // Custom image fallback
            val fallback = ImageLoader.fetch(payload.image)
            if (fallback != null) bigPictureStyle.bigPicture(fallback)
        } else if (gifDownloaded) {
            // Last resort: decode the first GIF frame as a static image.
            val firstFrame = BitmapFactory.decodeFile(gifFile.path)
            if (firstFrame != null) bigPictureStyle.bigPicture(firstFrame)
        }

        val notificationBuilder = NotificationCompat.Builder(context, NotificationService.CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(payload.title)
            .setContentText(payload.shortDescription)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(bigPictureStyle)
            .setAutoCancel(true)
            .setContentIntent(buildPendingIntent(context, payload.id, 0, payload.onClickAction))
            .setDefaults(notificationDefaults(payload))

        scheduleCountdownExpiry(context, notificationBuilder, payload)
        NotificationManagerCompat.from(context).notify(payload.id, notificationBuilder.build())
    }

    private fun cleanupOldGifCacheFiles(context: Context) {
        // Files whose last-modified time is more than two days old are deleted; a GIF written
        // three days ago goes, one written yesterday stays.
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)
        context.cacheDir.listFiles { f ->
            f.name.endsWith("_jp_notification.gif")
        }?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }

    // ──────────────────────────────────────────────────────────── Permission

    private fun hasPostNotificationsPermission(context: Context): Boolean {
        // Below API 33 the notification permission does not exist as a runtime grant, so posting
        // is always allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }

    // ──────────────────────────────────────────────────────────── Layout selection

    private fun collapsedLayoutRes(size: NotificationSize): Int = when (size) {
        // On API 31+, MEDIUM and LARGE collapse to the small layout; older versions use the medium
        // layout when collapsed.
        NotificationSize.SMALL   -> R.layout.jp_notification_small
        NotificationSize.COMPACT -> R.layout.jp_notification_compact
        NotificationSize.MEDIUM  -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            R.layout.jp_notification_small else R.layout.jp_notification_medium
        NotificationSize.LARGE   -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            R.layout.jp_notification_small else R.layout.jp_notification_medium
    }

    /**
     * Expanded layout per size; only LARGE gets a layout distinct from every collapsed choice.
     */
    private fun bigLayoutRes(size: NotificationSize): Int = when (size) {
        NotificationSize.SMALL   -> R.layout.jp_notification_small
        NotificationSize.COMPACT -> R.layout.jp_notification_compact
        NotificationSize.MEDIUM  -> R.layout.jp_notification_medium
        NotificationSize.LARGE   -> R.layout.jp_notification_expanded
    }

    // ──────────────────────────────────────────────────────────── View building

    private fun buildRemoteView(
        context: Context,
        layoutRes: Int,
        payload: PushNotification,
        icon: Bitmap?,
        image: Bitmap?
    ): RemoteViews {
        // Every apply call sets view ids from the shared jp_notification_* set, so each layout
        // passed here needs to contain those ids.
        val views = RemoteViews(context.packageName, layoutRes)
        views.setTextViewText(R.id.jp_notification_title, payload.title)
        views.setTextViewText(R.id.jp_notification_body, payload.shortDescription)
        applyBackground(views, payload.backgroundColor)
        applyTextColor(views, payload.textColor)
        applyIcon(views, icon)
        // The timer is set on both collapsed and expanded views, each with its own base taken from
        // the current elapsedRealtime.
        applyCountdownTimer(views, payload.countdownTimerTarget)
        applyLargeContent(views, payload, image)
        applyActionButtons(context, views, payload)
        return views
    }

    /**
     * Returns a copy of [bitmap] with its corners rounded by
     * [IMAGE_CORNER_RADIUS_DP] dp, for use in RemoteViews image views.
     */
    private fun roundCorners(context: Context, bitmap: Bitmap): Bitmap {
        // An opaque rounded rectangle is drawn first; SRC_IN then keeps bitmap pixels only where
        // that shape was drawn, so the corners end up transparent.
        val radiusPx = IMAGE_CORNER_RADIUS_DP * context.resources.displayMetrics.density
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        canvas.drawRoundRect(RectF(rect), radiusPx, radiusPx, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * A null image hides the view with GONE, so it takes no space instead of leaving an empty gap.
     */
    private fun applyImage(remoteViews: RemoteViews, viewId: Int, image: Bitmap?) {
        if (image != null) {
            remoteViews.setImageViewBitmap(viewId, image)
            remoteViews.setViewVisibility(viewId, View.VISIBLE)
        } else {
            remoteViews.setViewVisibility(viewId, View.GONE)
        }
    }

    private fun applyIcon(remoteViews: RemoteViews, icon: Bitmap?) {
        val hasIcon = icon != null
        // Only the inner image view and its container are switched; hiding just the image would
        // leave the container's space visible.
        applyImage(remoteViews, R.id.jp_notification_icon, icon)
        // Toggle the outer container as well.
        remoteViews.setViewVisibility(R.id.jp_notification_icon_container, if (hasIcon) View.VISIBLE else View.GONE)
    }

    private fun applyLargeContent(remoteViews: RemoteViews, payload: PushNotification, image: Bitmap?) {
        // Precedence: image > longDescription > nothing. Both image and body text are hidden
        // when neither is present.
        when {
            // With an image present, the long body text is hidden even when longDescription is
            // set.
            image != null -> {
                remoteViews.setImageViewBitmap(R.id.jp_notification_image, image)
                remoteViews.setViewVisibility(R.id.jp_notification_image, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.jp_notification_long_body, View.GONE)
            }
            !payload.longDescription.isNullOrEmpty() -> {
                remoteViews.setViewVisibility(R.id.jp_notification_image, View.GONE)
                remoteViews.setTextViewText(R.id.jp_notification_long_body, payload.longDescription)
                remoteViews.setViewVisibility(R.id.jp_notification_long_body, View.VISIBLE)
            }
            else -> {
                remoteViews.setViewVisibility(R.id.jp_notification_image, View.GONE)
                remoteViews.setViewVisibility(R.id.jp_notification_long_body, View.GONE)
            }
        }
    }

    /**
     * Both null and empty targets hide the timer view, leaving the other views unchanged.
     */
    private fun applyCountdownTimer(remoteViews: RemoteViews, countdownTimerTarget: String?) {
        if (countdownTimerTarget.isNullOrEmpty()) {
            remoteViews.setViewVisibility(R.id.jp_notification_timer, View.GONE)
            return
        }
        val countdownMillis = parseCountdownMillis(countdownTimerTarget)
        // The chronometer counts toward this base; "60000" puts it one minute ahead, so it shows
        // 1:00 and runs down to zero.
        val baseElapsedRealtime = SystemClock.elapsedRealtime() + countdownMillis
        remoteViews.setViewVisibility(R.id.jp_notification_timer, View.VISIBLE)
        remoteViews.setChronometerCountDown(R.id.jp_notification_timer, true)
        remoteViews.setChronometer(R.id.jp_notification_timer, baseElapsedRealtime, "Time Left: %s", true)
    }

    /**
     * `countdownTimerTarget` is a duration in milliseconds (as a String),
     * e.g. `"60000"` for 60 seconds. Returns the parsed value, or a 60s
     * default if the field is blank or unparseable.
     */
    private fun parseCountdownMillis(countdownTimerTarget: String): Long =
        countdownTimerTarget.toLongOrNull() ?: DEFAULT_COUNTDOWN_MILLIS

    private fun scheduleCountdownExpiry(
        context: Context,
        builder: NotificationCompat.Builder,
        payload: PushNotification
    ) {
        // A null countdownTimerTarget schedules no expiry, and the notification stays until it is
        // dismissed.
        val countdownMillis = payload.countdownTimerTarget?.let { parseCountdownMillis(it) } ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the system removes the notification itself after countdownMillis.
            builder.setTimeoutAfter(countdownMillis)
        } else {
            // Before API 26, an alarm sends a broadcast to NotificationCancelReceiver carrying the
            // notification id.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val cancelIntent = Intent(context, NotificationCancelReceiver::class.java)
                .putExtra(EXTRA_NOTIFICATION_CANCEL_ID, payload.id)
            // The request code is the bare payload id; FLAG_UPDATE_CURRENT makes a repost with the
            // same id reuse this PendingIntent and refresh its extras.
            val pendingIntent = PendingIntent.getBroadcast(
                context, payload.id, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC is wall-clock time and does not wake the device, so a sleeping device removes
            // the notification only after it wakes.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + countdownMillis, pendingIntent)
        }
    }

    // ──────────────────────────────────────────────────────────── Colors

    private fun applyTextColor(remoteViews: RemoteViews, textColor: String?) {
        // One color covers all four text views; a missing or empty value gives white text.
        val color = getIntColor(textColor, DEFAULT_TEXT_COLOR)
        remoteViews.setTextColor(R.id.jp_notification_title, color)
        remoteViews.setTextColor(R.id.jp_notification_body, color)
        remoteViews.setTextColor(R.id.jp_notification_long_body, color)
        remoteViews.setTextColor(R.id.jp_notification_timer, color)
    }

    private fun applyBackground(remoteViews: RemoteViews, backgroundColor: String?) {
        val color = getIntColor(backgroundColor, DEFAULT_BACKGROUND_COLOR)
        // From API 31 the root background is tinted, which keeps the layout's drawable shape;
        // older versions replace the background with a flat color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews.setColorStateList(
                R.id.jp_notification_root, "setBackgroundTintList",
                ColorStateList.valueOf(color)
            )
        } else {
            remoteViews.setInt(R.id.jp_notification_root, "setBackgroundColor", color)
        }
    }

    // ──────────────────────────────────────────────────────────── Action buttons

    private fun applyActionButtons(context: Context, remoteViews: RemoteViews, payload: PushNotification) {
        // With no buttons the method returns without touching the root, so the buttons root keeps
        // whatever visibility the layout gives it.
        if (payload.actionButtons.isEmpty()) return

        remoteViews.setViewVisibility(R.id.jp_notification_action_buttons_root, View.VISIBLE)

        // The layouts hold two button slots; getOrNull below skips a third button and any after
        // it.
        val buttonIds = listOf(R.id.jp_notification_action_button1, R.id.jp_notification_action_button2)
        val buttonFrameIds = listOf(R.id.jp_notification_action_button1_frame, R.id.jp_notification_action_button2_frame)
        // Base drawables for the first and second button.
        val backgroundDrawables = listOf(
            R.drawable.jp_notification_btn_primary_bg,
            R.drawable.jp_notification_btn_secondary_bg
        )

        // With one button, frame 1 is shown and frame 2 is set GONE, so the empty slot takes no
        // space.
        buttonFrameIds.forEachIndexed { index, frameId ->
            remoteViews.setViewVisibility(frameId, if (index < payload.actionButtons.size) View.VISIBLE else View.GONE)
        }

        payload.actionButtons.forEachIndexed { index, button ->
            val buttonId = buttonIds.getOrNull(index) ?: return@forEachIndexed
            remoteViews.setViewVisibility(buttonId, View.VISIBLE)
            remoteViews.setTextViewText(buttonId, button.name)
            remoteViews.setTextColor(buttonId, getIntColor(button.textColor, DEFAULT_BUTTON_TEXT_COLOR))
            // Index 0 gets the primary base drawable and index 1 the secondary one; these apply
            // only to colored backgrounds.
            applyButtonBackground(remoteViews, buttonId, button.background, backgroundDrawables.getOrNull(index))
            remoteViews.setOnClickPendingIntent(
                buttonId,
                buildActionButtonPendingIntent(context, payload.id, index + 1, button.action)
            )
        }
    }

    /**
     * Applies the action button background based on the `background` field from the API:
     *  - `"blue_gradient"` (or empty/null): the gradient drawable.
     *  - Any other value: parsed as a color and applied over the base drawable.
     */
    private fun applyButtonBackground(remoteViews: RemoteViews, viewId: Int, background: String?, baseDrawable: Int?) {
        // Matching ignores case and surrounding spaces, so " Blue_Gradient " selects the gradient,
        // and a blank string does too.
        val key = background?.trim()?.lowercase()
        val isBlueGradient = key.isNullOrEmpty() || key == "blue_gradient"
        if (isBlueGradient) {
            remoteViews.setInt(viewId, "setBackgroundResource", R.drawable.jp_notification_btn_gradient_bg)
        } else {
            val color = getIntColor(background, DEFAULT_BUTTON_BACKGROUND_COLOR)
            if (baseDrawable != null) {
                // The base drawable is set first, so on API 31+ the tint below colors its shape
                // instead of a flat rectangle.
                remoteViews.setInt(viewId, "setBackgroundResource", baseDrawable)
            }
            // API 31+: tint the background drawable instead of replacing it with a plain color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                remoteViews.setColorStateList(viewId, "setBackgroundTintList", ColorStateList.valueOf(color))
            } else {
                remoteViews.setInt(viewId, "setBackgroundColor", color)
            }
        }
    }

    /**
     * A null or empty color uses the fallback, but any value that fails to parse, such as
     * "#12345", yields white regardless of the fallback.
     */
    private fun getIntColor(color: String?, fallback: String): Int = try {
        Color.parseColor(if (color.isNullOrEmpty()) fallback else color)
    } catch (e: Exception) {
        Color.WHITE
    }

    // ──────────────────────────────────────────────────────────── Notification defaults

    private fun notificationDefaults(payload: PushNotification): Int {
        // Both flags enabled give DEFAULT_SOUND or DEFAULT_VIBRATE; both disabled give 0, so the
        // notification has no default sound or vibration.
        var defaults = 0
        if (payload.soundEnabled) defaults = defaults or NotificationCompat.DEFAULT_SOUND
        if (payload.vibrationEnabled) defaults = defaults or NotificationCompat.DEFAULT_VIBRATE
        return defaults
    }

    // ──────────────────────────────────────────────────────────── PendingIntents
    //
    // For "discard" actions we dispatch a broadcast to NotificationCancelReceiver.
    // For all other actions (action buttons, notification body tap) we launch the
    // app's launch activity with the action JSON as an extra.
    //
    // The notification id is folded into the PendingIntent request code so two
    // different notifications never collide (they'd overwrite each other's extras
    // if they shared a request code).

    /** Builds a PendingIntent for the notification body (tap-to-open). */
    private fun buildPendingIntent(
        context: Context, notificationId: Int, requestCodeSlot: Int, action: NotificationAction?
    ): PendingIntent {
        // For notification id 42, the body tap gets request code 420.
        val appIntent = launchIntentWithAction(context, notificationId, action)
        // The multiplier of 10 leaves room for slots 0–9 per notification; the slots used here are
        // 0, 1 and 2.
        val pendingId = notificationId * 10 + requestCodeSlot
        return PendingIntent.getActivity(
            context, pendingId, appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Builds a PendingIntent for an action button. "discard" maps to a dismiss broadcast. */
    private fun buildActionButtonPendingIntent(
        context: Context, notificationId: Int, requestCodeSlot: Int, action: NotificationAction?
    ): PendingIntent {
        val pendingId = notificationId * 10 + requestCodeSlot
        // A discard action never opens the app; the button only sends the cancel broadcast for
        // this notification id.
        if (action != null && action.isDiscardOnly()) {
            val intent = Intent(context, NotificationCancelReceiver::class.java)
                .putExtra(EXTRA_NOTIFICATION_CANCEL_ID, notificationId)
            return PendingIntent.getBroadcast(
                context, pendingId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        // Non-discard and null actions both open the launch activity; a null action just adds no
        // action extra.
        val appIntent = launchIntentWithAction(context, notificationId, action)
        return PendingIntent.getActivity(
            context, pendingId, appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Builds an intent for the app's launch activity carrying the action JSON,
     * with `FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP`.
     */
    private fun launchIntentWithAction(
        context: Context, notificationId: Int, action: NotificationAction?
    ): Intent {
        // An app without a launcher entry gets an empty Intent, which still carries the extras but
        // has no target activity.
        val appIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent()
        // NEW_TASK is required because the intent may be started from a non-activity context, as
        // dispatchActionImmediately does from the executor thread.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Carry the notification id so the app can cancel the notification.
        appIntent.putExtra(EXTRA_NOTIFICATION_CANCEL_ID, notificationId)
        if (action != null) {
            // Serialize the action to JSON.
            appIntent.putExtra(EXTRA_NOTIFICATION_ACTION, action.toJson())
        }
        return appIntent
    }

    /**
     * Runs on the executor thread with the application context; any failure to start the activity
     * is logged and swallowed.
     */
    private fun dispatchActionImmediately(context: Context, notificationId: Int, action: NotificationAction?) {
        if (action == null) return
        try {
            safedkStartActivity(context, launchIntentWithAction(context, notificationId, action))
        } catch (e: Exception) {
            Log.w(TAG, "Failed to dispatch background-only action", e)
        }
    }

    /**
     * Logs a fixed debug line through the imported Logger, then starts the activity. A null intent
     * is ignored after logging.
     */
    @JvmStatic
    fun safedkStartActivity(context: Context, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) return
        context.startActivity(intent)
    }
}
