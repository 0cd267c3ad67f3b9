package com.lorlavio.android;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * This service is called when a message is received on the device
 */

public class CompanionFcmMessageService extends FirebaseMessagingService{
    private static final String TAG = "FCMMessageService";

    /**
     * Any field read below that is absent makes getString throw, which skips the broadcast and
     * only prints the trace.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            JSONObject data =  new JSONObject(remoteMessage.getData());

            System.out.println(data.getString("target1"));
            System.out.println(data.getString("titleAndroid"));
            System.out.println(data.getString("location"));
            System.out.println(data.getString("target2"));
            System.out.println(data.getString("target1"));

            Log.d(TAG, "Message received: " + remoteMessage.toString());
            // This app's receivers registered for "ACTION_MESSAGE" get the whole payload as a JSON
            // string in the "data" extra; no other app is sent it.
            Intent i = new Intent("ACTION_MESSAGE");
            i.setPackage(getPackageName());
            i.putExtra("data", data.toString());
            Log.d(TAG, data.toString());
            sendBroadcast(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
