/*
 * Keeps one static Context set by instantiate; the synchronized method and null check mean the
 * first of repeated or concurrent calls wins.
 */
package com.quanelix.gaidgetterplugin;

import android.app.Activity;
import android.content.Context;

/** App-wide cache, made once from the first caller's application context. */
public final class AppCache {
    private AppCache() {}

    private static Context appContext;

    /**
     * Later calls keep the first cache; only the application context is held, so no activity leaks.
     */
    public static synchronized void instantiate(Activity activity) {
        if (appContext == null) {
            appContext = activity.getApplicationContext();
        }
    }
}
