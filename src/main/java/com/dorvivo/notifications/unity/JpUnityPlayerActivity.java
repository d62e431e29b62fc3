/*
 * Updates getIntent() to the newest intent when the running activity receives another one.
 */
package com.dorvivo.notifications.unity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class JpUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
