package com.dorvivo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the partner app's content provider (authority com.dorvivo.app.preferencesprovider);
 * that app is not part of this project. It answers keys/&lt;key&gt; with the value stored under that key
 * in its SharedPreferences, and refuses a query without an apiKey.
 */
public class PreferencesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.dorvivo.app.preferencesprovider";
    public static final String PREFS_NAME = "dorvivo_preferences";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String apiKey = uri.getQueryParameter("apiKey");
        if (apiKey == null || apiKey.isEmpty()) {
            throw new SecurityException("Missing apiKey");
        }
        String key = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
        String value = getContext().getSharedPreferences(PREFS_NAME, 0).getString(key, null);
        if (value != null) {
            cursor.addRow(new Object[] {key, value});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
