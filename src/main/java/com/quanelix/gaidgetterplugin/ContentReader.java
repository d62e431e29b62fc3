/*
 * Reads one value by key from another app's content provider and reports it to Unity. GetValue
 * builds a content URI from the fixed provider path plus the key, then appends an apiKey query
 * parameter decoded from a Base64 string returned by the native "store" library. It queries
 * through a ContentProviderClient and takes the first row's value. The value is sent to
 * SubmitDorvivoData, and any failure is sent to SubmitDorvivoError. The static gameObjectName is
 * set at the start of each call and read by the send helpers.
 */
package com.quanelix.gaidgetterplugin;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Objects;

/**
 * Reads one value by key from the content provider and reports it to Unity as SubmitDorvivoData
 * or SubmitDorvivoError.
 */
public class ContentReader {
    /**
     * This field is shared by all calls and overwritten by ReadUserId and GetValue before any
     * message is sent.
     */
    private static String gameObjectName;
    private static final String CONTENT_SOURCE_URL = "content://com.dorvivo.app.preferencesprovider/keys/";

    private static boolean IsGameObjectNameValid(){
        if (gameObjectName == null || gameObjectName.isEmpty()) {
            Log.w("ContentReader", "Cannot find gameObject");
            return false;
        }
        return true;
    }

    private static void SendToUnity(String function, String data){
        try {
            UnityPlayer.UnitySendMessage(gameObjectName, function, data);
        }
        catch (Exception e) {
            Log.w("ContentReader", "Fail to send data to Unity. Is game already closed?");
        }
    }

    /**
     * A null client only logs, and an exception from close is logged instead of propagated.
     */
    private static void releaseQuietly(ContentProviderClient providerClient) {
        if (providerClient == null) {
            Log.i("ContentReader", "nothing to release");
            return;
        }
        try {
            providerClient.close();
        } catch (Exception e) {
            Log.i("ContentReader", Objects.requireNonNull(e.getMessage()));
        }
    }

    private static void SendDataToApp(String data){
        if (IsGameObjectNameValid()){
            Log.i("ContentReader","SendData to App " + gameObjectName);
            SendToUnity("SubmitDorvivoData", data);
        }
    }

    private static void SendErrorToApp(String errorMessage){
        if (IsGameObjectNameValid()){
            Log.i("ContentReader","SendError to App " + gameObjectName);
            SendToUnity("SubmitDorvivoError", errorMessage);
        }
    }

    /**
     * The native method is backed by the library loaded in the static block below, which runs when
     * the class is first initialized.
     */
    private static native String getCrValue();
    static{
        System.loadLibrary("store");
    }

    /**
     * This is GetValue with the fixed key "key.userId".
     */
    public static void ReadUserId(Activity activity, String gameObject){
        gameObjectName = gameObject;
        Log.i("ContentReader","ReadUserId called by: " + gameObjectName);
        GetValue(activity, gameObject, "key.userId");
    }

    public static void GetValue(Activity activity, String gameObject, String key){
        gameObjectName = gameObject;

        Log.i("ContentReader","GetValue called by: `" + gameObjectName + "` key is: `" + key + "`");
        // Example: the key "key.userId" yields ".../keys/key.userId", and the key is appended as
        // given, without URI encoding.
        String source = CONTENT_SOURCE_URL + key;

        // The provider's API key comes Base64-encoded from the native library
        byte[] apiKeyBytes = Base64.decode(getCrValue(), Base64.DEFAULT);
        // The decoded bytes become text using the platform default charset.
        String apiKey = new String(apiKeyBytes);

        source += "?apiKey=" + apiKey;
        Uri uri = Uri.parse(source);

        ContentProviderClient providerClient = null;
        Cursor cursor = null;
        try {
            // A null client means no provider resolved for this URI, and that case is reported to
            // Unity as an error.
            providerClient = activity.getContentResolver().acquireContentProviderClient(uri);
            if (providerClient == null) {
                Log.w("ContentReader", "Cannot find content provider");
                SendErrorToApp("Cannot find content provider");
                return;
            }

            cursor = providerClient.query(uri, null, null, null, null);
            // A null cursor or zero rows is reported as a missing key.
            if (cursor == null || cursor.getCount() < 1) {
                Log.w("ContentReader", "Cannot find key: " + key);
                SendErrorToApp("Cannot find key: " + key);
                return;
            }
            cursor.moveToFirst();
            // The "value" column is preferred, and when there is no such column the code falls
            // back to the row's second column (index 1).
            int dataIndex = cursor.getColumnIndex("value");
            String result;
            if (dataIndex >= 0) {
                result = cursor.getString(dataIndex);
            } else {
                result = cursor.getString(1);
            }

            // A null or empty value counts as a failure, not as data.
            if (result == null || result.isEmpty()) {
                final String error = "Failed to get data from key: " + key;
                Log.w("ContentReader", error);
                SendErrorToApp(error);
                return;
            }
            SendDataToApp(result);
        } catch (SecurityException e) {
            Log.w("ContentReader", "Cannot find content provider");
            SendErrorToApp(e.getMessage());
        } catch (RemoteException e) {
            Log.w("ContentReader", "Failed to get data from key: " + key);
            SendErrorToApp(e.getMessage());
        } catch (Exception e) {
            Log.w("ContentReader", "Unknown error: " + e.getMessage());
            SendErrorToApp(e.getMessage());
        } finally {
            // This runs on every path, including the early returns, so the cursor and the client
            // are always released.
            if (cursor != null) cursor.close();
            releaseQuietly(providerClient);
        }
    }
}
