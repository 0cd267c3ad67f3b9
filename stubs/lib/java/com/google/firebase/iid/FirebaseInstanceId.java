package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for FirebaseInstanceId of Firebase Cloud Messaging (firebase-iid), which no registry
 * here serves and whose client needs Google's servers and Play services. The token is made on the
 * device: a random UUID-based string, made on the app's first run and kept in Firebase's own
 * preferences. When the token is new, the app's instance-id service is told (INSTANCE_ID_EVENT).
 */
public class FirebaseInstanceId {
    static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static FirebaseInstanceId sInstance;
    private String mToken;

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) sInstance = new FirebaseInstanceId();
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }

    /** Called as the app starts (FirebaseInitProvider). */
    public void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        mToken = prefs.getString("token", null);
        if (mToken == null) {
            mToken = "device-" + UUID.randomUUID();
            prefs.edit().putString("token", mToken).commit();
            context.startService(new Intent(INSTANCE_ID_EVENT).setPackage(context.getPackageName()));
        }
    }
}
