package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not part of this project: it logs each message
 * that the plug-in sends to a GameObject, so a run shows what Unity received.
 */
public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String value) {
        // Only logs; Unity's UnitySendMessage calls the named method on the named GameObject.
        Log.i(TAG, gameObject + "." + method + "(" + value + ")");
    }
}
