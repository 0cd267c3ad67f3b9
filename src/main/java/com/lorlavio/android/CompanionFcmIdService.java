/*
 * Handles Firebase token refreshes by storing the current instance-ID token in the app's default
 * shared preferences under "fcm_token", where other code can read it later.
 */
package com.lorlavio.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Called whenever FCM assigns this app a new token
 */
public class CompanionFcmIdService extends FirebaseInstanceIdService {
    private static final String TAG = "FCMInstanceIdService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "Refreshed token: " + refreshedToken);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putString("fcm_token", refreshedToken);
        // commit() writes to disk synchronously, so the token is saved before this callback
        // returns.
        prefEditor.commit();
    }
}
