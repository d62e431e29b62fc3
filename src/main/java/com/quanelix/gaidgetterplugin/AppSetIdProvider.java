/*
 * Gets the app set ID asynchronously from the Play services AppSet client and reports it to a
 * named Unity GameObject. The success callback logs the ID's scope and sends the ID through
 * UnitySendMessage to SubmitAppSetId. If the callback throws a RuntimeException, the exception
 * message goes to SubmitAppSetIdError instead. Only a success listener is attached to the task.
 */
package com.quanelix.gaidgetterplugin;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;

/** Retrieves the appSetId from AppSet. */
public final class AppSetIdProvider {
    private AppSetIdProvider() {}
    private static final String LOG_TAG = "GAIDGet";

    /**
     * Returns at once, and the result arrives later in the callback. The GameObject name is
     * captured per call, not stored in a shared field, so each call reports to its own object.
     */
    public static void fetch(final Activity activity, final String gameObjectName) {
        Log.i(LOG_TAG, "Retrieve AppSetId...");
        final var appSetIdClient = AppSet.getClient(activity);
        appSetIdClient
                .getAppSetIdInfo()
                .addOnSuccessListener(
                        new OnSuccessListener<AppSetIdInfo>() {
                            @Override
                            public void onSuccess(AppSetIdInfo appSetIdInfo) {
                                try {
                                    final var scope = appSetIdInfo.getScope();
                                    var scopeText = "scope unknown";
                                    // The scope is mapped to a name only for the log line, and any
                                    // other value is logged as "scope unknown" along with the raw
                                    // number.
                                    if (scope == AppSetIdInfo.SCOPE_APP) {
                                        scopeText = "SCOPE_APP";
                                    } else if (scope == AppSetIdInfo.SCOPE_DEVELOPER) {
                                        scopeText = "SCOPE_DEVELOPER";
                                    }
                                    Log.i(LOG_TAG, "AppSetId retrieved. Scope is: " + scopeText + '(' + scope + ')');
                                    sendAppSetIdToApp(gameObjectName, appSetIdInfo.getId());
                                } catch (RuntimeException e) {
                                    Log.w(LOG_TAG, "AppSetId retrieve ERROR.");
                                    sendAppSetIdErrorToApp(gameObjectName, e.getMessage());
                                }
                            }
                        });
    }

    /**
     * A null or empty name makes both senders skip the message and log a warning.
     */
    private static boolean isGameObjectNameValid(String gameObjectName) {
        if (gameObjectName == null || gameObjectName.isEmpty()) {
            Log.w(LOG_TAG, "Cannot find gameObject");
            return false;
        }
        return true;
    }

    /**
     * Exceptions from UnitySendMessage are logged and not rethrown, so a closed game does not
     * crash the callback.
     */
    private static void sendToUnity(String name, String function, String value) {
        try {
            UnityPlayer.UnitySendMessage(name, function, value);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Fail to send data to Unity. Is game already closed?");
        }
    }

    private static void sendAppSetIdToApp(String gameObjectName, String value) {
        if (isGameObjectNameValid(gameObjectName)) {
            Log.i(LOG_TAG, "Submit AppSetId " + gameObjectName);
            sendToUnity(gameObjectName, "SubmitAppSetId", value);
        }
    }

    private static void sendAppSetIdErrorToApp(String gameObjectName, String errorMessage) {
        if (isGameObjectNameValid(gameObjectName)) {
            Log.w(LOG_TAG, "Send AppSetIdError to App " + gameObjectName);
            sendToUnity(gameObjectName, "SubmitAppSetIdError", errorMessage);
        }
    }
}
