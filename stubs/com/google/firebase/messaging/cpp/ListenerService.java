package com.google.firebase.messaging.cpp;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Stand-in for the Firebase Unity SDK's ListenerService, which hands FCM messages on to the Unity side;
 * here it logs the message's data as handed on.
 */
public class ListenerService extends FirebaseMessagingService {
    public static final String TAG = "FirebaseUnity";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only logs; Firebase's ListenerService passes the message on to the Firebase C++ library.
        Log.i(TAG, "Message handed on to Unity: " + message.getData());
    }
}
