/*
 * Calls GaidGetter and ContentReader as the game's scripts would, from a running
 * JpUnityPlayerActivity, and reads what reached Unity back from UnityPlayer's log. GAID and
 * app-set id answers arrive later and need the main looper idled, while ContentReader answers
 * before it returns. Whether PreferencesProvider has been registered decides whether the partner
 * provider is found.
 */
package com.quanelix.gaidgetterplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorvivo.app.PreferencesProvider;
import com.dorvivo.notifications.unity.JpUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Jobs 6 to 8: what reaches a Unity GameObject when the game's scripts call the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityHelpersTest {
    private final Activity activity = Robolectric.buildActivity(JpUnityPlayerActivity.class).setup().get();

    /**
     * Each UnitySendMessage is logged as object.method(value), and the lines are read back here in
     * order.
     */
    private static List<String> sentToUnity() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Waits, idling the main looper, until something reached Unity. */
    private static String awaitUnityMessage() throws InterruptedException {
        for (int i = 0; i < 500 && sentToUnity().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The loop stops at the first message, and exactly one must have arrived.
        assertEquals(1, sentToUnity().size());
        return sentToUnity().get(0);
    }

    private void storePartnerValue(String key, String value) {
        // Registers PreferencesProvider under its authority; until then ContentReader finds no
        // provider, as the first call in the error test shows.
        Robolectric.setupContentProvider(PreferencesProvider.class, PreferencesProvider.AUTHORITY);
        // commit writes synchronously, so the provider's query sees the value at once.
        activity.getSharedPreferences(PreferencesProvider.PREFS_NAME, 0).edit().putString(key, value).commit();
    }

    @Test
    public void job6_gaidReachesTheGameObjectWhenPlayServicesIsInstalled() throws Exception {
        PackageInfo playServices = new PackageInfo();
        // getAdvertisingIdInfo fails unless a package with this name is installed.
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);

        GaidGetter.GetGaid(activity, "Go");
        // 36 characters of hex digits and dashes, the form of a UUID string.
        assertTrue(awaitUnityMessage().matches("Go\\.SubmitGaid\\([0-9a-f-]{36}\\)"));
    }

    @Test
    public void job6_missingPlayServicesSendsGaidError() throws Exception {
        GaidGetter.GetGaid(activity, "Go");
        assertTrue(awaitUnityMessage().startsWith("Go.SubmitGaidError("));
    }

    @Test
    public void job7_appSetIdReachesTheGameObject() throws Exception {
        GaidGetter.GetAppSetId(activity, "Go");
        assertTrue(awaitUnityMessage().matches("Go\\.SubmitAppSetId\\(.+\\)"));
    }

    @Test
    public void job8_partnerValueReachesTheGameObject() {
        storePartnerValue("key.userId", "user-42");
        ContentReader.ReadUserId(activity, "Go");
        assertEquals(List.of("Go.SubmitDorvivoData(user-42)"), sentToUnity());
    }

    @Test
    public void job8_missingKeyEmptyValueAndMissingProviderSendErrors() {
        ContentReader.GetValue(activity, "Go", "key.level");
        storePartnerValue("key.empty", "");
        // The provider is found now, but key.level was never stored.
        ContentReader.GetValue(activity, "Go", "key.level");
        // A stored empty string gives its own error, distinct from a missing key.
        ContentReader.GetValue(activity, "Go", "key.empty");
        assertEquals(List.of(
                "Go.SubmitDorvivoError(Cannot find content provider)",
                "Go.SubmitDorvivoError(Cannot find key: key.level)",
                "Go.SubmitDorvivoError(Failed to get data from key: key.empty)"), sentToUnity());
    }

    @Test
    public void job8_emptyGameObjectNameSendsNothing() {
        storePartnerValue("key.userId", "user-42");
        // An empty GameObject name sends nothing, not even an error.
        ContentReader.ReadUserId(activity, "");
        assertTrue(sentToUnity().isEmpty());
    }
}
