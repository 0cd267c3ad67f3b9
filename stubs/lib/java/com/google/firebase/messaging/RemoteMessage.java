package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for RemoteMessage of Firebase Cloud Messaging, which no registry here serves: a push
 * message built from its data map.
 */
public class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "RemoteMessage{data=" + mData + "}";
    }
}
