package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for FirebaseInstanceId of Firebase Cloud Messaging (firebase-iid), which no registry
 * here serves and whose client needs Google's servers and Play services. The token is made on the
 * device: a random UUID-based string, created once per process.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;
    private final String mToken = "device-" + UUID.randomUUID();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) sInstance = new FirebaseInstanceId();
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }
}
