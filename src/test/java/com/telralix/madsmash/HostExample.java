/*
 * Runs as one Robolectric test that plays the device, FCM, the shade and the scripts in order, and
 * prints each result to standard output; it makes no assertions. It first sets the permission,
 * Play services and the partner value. It then delivers the payload file as one FCM message, waits
 * for a post, and prints and taps the first notification. Last, it calls the three plug-in entry
 * points and waits for their Unity messages. Every step works on the same application, taken from
 * the running game.
 */
package com.telralix.madsmash;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvivo.app.PreferencesProvider;
import com.dorvivo.notifications.NotificationDisplayer;
import com.dorvivo.notifications.unity.JpFirebaseMessagingService;
import com.dorvivo.notifications.unity.JpUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.quanelix.gaidgetterplugin.ContentReader;
import com.quanelix.gaidgetterplugin.GaidGetter;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the hosts that are not here (the device, FCM, the notification shade and the game's
 * scripts) around the project's code under Robolectric, and prints what each job gave back.
 * Inputs: -Dpayload (a payload JSON file), -DgameObject, -Dvalue (the partner app's key.userId).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Read from system properties when the test instance is made; a relative path resolves against
     * the working directory.
     */
    private final String payloadFile = System.getProperty("payload", "src/test/resources/example-payload.json");
    private final String gameObject = System.getProperty("gameObject", "DorvivoBridge");
    /**
     * Stored under key.userId and expected back through ReadUserId.
     */
    private final String partnerValue = System.getProperty("value", "player-7f3a");

    @Test
    public void run() throws Exception {
        // The device: the game is launched, the user allows notifications, Play services and the
        // partner app are installed.
        ActivityController<JpUnityPlayerActivity> game = Robolectric.buildActivity(JpUnityPlayerActivity.class).setup();
        // Taken from the running game, so the permission, package and preferences below apply to
        // the application the plug-in sees.
        Application app = game.get().getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // ContentReader can find the partner provider only after this; the value goes, committed
        // synchronously, into the SharedPreferences that PreferencesProvider.query reads.
        Robolectric.setupContentProvider(PreferencesProvider.class, PreferencesProvider.AUTHORITY);
        app.getSharedPreferences(PreferencesProvider.PREFS_NAME, 0).edit().putString("key.userId", partnerValue).commit();

        // FCM delivers a data message.
        String payload = Files.readString(Path.of(payloadFile));
        // The whole file becomes the value under PAYLOAD_KEY, the key payloadJson prefers.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(Map.of(JpFirebaseMessagingService.PAYLOAD_KEY, payload)).build();
        Robolectric.buildService(JpFirebaseMessagingService.class).create().get().onMessageReceived(message);

        // The notification shade shows what was posted; the user taps it.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        StatusBarNotification[] posted = manager.getActiveNotifications();
        // Posting ends after onMessageReceived returns, so this polls up to 300 times at 10 ms,
        // about three seconds.
        for (int i = 0; i < 300 && posted.length == 0; i++) {
            Thread.sleep(10);
            posted = manager.getActiveNotifications();
        }
        // With nothing posted, the tap is skipped, but the id calls below still run.
        if (posted.length == 0) {
            System.out.println("Nothing was posted for " + payloadFile);
        } else {
            // Only the first active notification is printed and tapped.
            Notification notification = posted[0].getNotification();
            System.out.println("Posted notification " + posted[0].getId() + " on channel " + notification.getChannelId());
            System.out.println("  title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println("  text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            List<String> texts = new ArrayList<>();
            // The expanded custom layout is inflated, and its visible non-empty texts are
            // collected in layout order.
            collectTexts(notification.bigContentView.apply(app, new FrameLayout(app)), texts);
            System.out.println("  expanded view: " + texts);

            notification.contentIntent.send();
            // The tap's intent is handed to the running game as a new intent, as when the player
            // taps while the game is open.
            Intent tap = shadowOf(app).getNextStartedActivity();
            game.newIntent(tap);
            Intent received = game.get().getIntent();
            System.out.println("Tap reached " + received.getComponent().getShortClassName());
            System.out.println("  " + NotificationDisplayer.EXTRA_NOTIFICATION_ACTION + ": "
                    + received.getStringExtra(NotificationDisplayer.EXTRA_NOTIFICATION_ACTION));
            // -1 is printed when the tap carries no cancel id.
            System.out.println("  " + NotificationDisplayer.EXTRA_NOTIFICATION_CANCEL_ID + ": "
                    + received.getIntExtra(NotificationDisplayer.EXTRA_NOTIFICATION_CANCEL_ID, -1));
        }

        // The game's scripts ask the plug-in for the three ids.
        ShadowLog.clear();
        // GAID and app-set id answer later through the main looper; the loop below idles it until
        // all three messages are logged or about three seconds pass.
        GaidGetter.GetGaid(game.get(), gameObject);
        GaidGetter.GetAppSetId(game.get(), gameObject);
        ContentReader.ReadUserId(game.get(), gameObject);
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag(UnityPlayer.TAG).size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity received: " + item.msg);
        }
    }

    /**
     * Depth-first: a hidden view hides its whole subtree, and every TextView with text adds it, so
     * button labels are included too.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
