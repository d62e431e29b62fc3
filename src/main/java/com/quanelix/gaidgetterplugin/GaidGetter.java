package com.quanelix.gaidgetterplugin;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GaidGetter {
    /**
     * This is set before each lookup and read when the result arrives, so a later call redirects
     * the results of earlier pending lookups.
     */
    private static String gameObjectName;
    /**
     * getAdvertisingIdInfo blocks and must not run on the main thread. A single thread runs the
     * lookups one at a time, in call order.
     */
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Use GMS AppSet to fetch appSetId in the context of a Unity activity.
     *
     * @deprecated since 1.3.
     *
     * @param activity The Unity activity.
     * @param gameObjectName The name of the game scene GameObject to receive messages from the plugin.
     */
    @Deprecated(since = "1.3")
    public static void GetAppSetId(final Activity activity, final String gameObjectName) {
        AppSetIdProvider.fetch(activity, gameObjectName);
    }

    /**
    * Fetch the GAID on a background thread in the context of a Unity activity.
    *
    * @param activity The Unity activity.
    * @param gameObjectName The name of the game scene GameObject to receive messages from the plugin.
    */
    public static void GetGaid(final Activity activity, final String gameObjectName) {
        Log.i("GAIDGet", "GetGaid called by: " + gameObjectName);
        AppCache.instantiate(activity);
        GaidGetter.gameObjectName = gameObjectName;
        RetrieveGaid(activity);
    }

    private static void RetrieveGaid(final Activity activity) {
        backgroundExecutor.execute(
                () -> {
                    try {
                        final var adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                        Log.i("GAIDGet", "GAID retrieved.");
                        SendGaidToApp(adInfo.getId());
                    } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                        Log.i("GAIDGet", "GAID retrieve ERROR.");
                        SendGaidErrorToApp(e.getMessage());
                    }
                });
    }

    private static boolean IsGameObjectNameValid() {
        if (gameObjectName == null || gameObjectName.isEmpty()) {
            Log.w("GAIDGet", "Cannot find gameObject");
            return false;
        }
        return true;
    }

    private static void SendToUnity(String function, String value) {
        try {
            UnityPlayer.UnitySendMessage(gameObjectName, function, value);
        } catch (Exception e) {
            Log.w("GAIDGet", "Fail to send data to Unity. Is game already closed?");
        }
    }

    private static void SendGaidToApp(String value) {
        if (IsGameObjectNameValid()) {
            Log.i("GAIDGet", "Submit Gaid " + gameObjectName);
            SendToUnity("SubmitGaid", value);
        }
    }

    private static void SendGaidErrorToApp(String errorMessage) {
        if (IsGameObjectNameValid()) {
            Log.w("GAIDGet", "Send GaidError to App " + gameObjectName);
            SendToUnity("SubmitGaidError", errorMessage);
        }
    }
}
