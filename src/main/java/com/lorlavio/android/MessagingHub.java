/*
 * Opens a SignalR connection to the "Messaging" hub and identifies the user by guid, group guids
 * and profile image URL read through HelperFunctions. The constructor builds the connection,
 * subscribes the given provider to the hub proxy and starts it. Once the start succeeds, it
 * invokes the hub's OnConnect method. The connect, error and close callbacks only log when
 * Constants.DEBUG is set. The activity goes into a static field shared by every instance, and
 * disconnectFromHub stops the connection.
 */
package com.lorlavio.android;

import android.util.Log;

import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.util.Constants;
import com.lorlavio.android.util.HelperFunctions;
import com.google.gson.JsonElement;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

public class MessagingHub {
    private final String tagSignalR = "SIGNALR", hubName="Messaging";
    private final boolean signalRDebug = false;
    private HubConnection hubConn;
    /**
     * Static, so each new MessagingHub replaces the activity seen by all code reading this field.
     */
    public static MainActivity mActivity;
    private HubProxy hubProxy;
    public HubProxy getHubProxy(){
        return  hubProxy;
    }

    public MessagingHub(Object provider, final MainActivity activity) {
        // Discards every library log message whatever its level.
        Logger logger = new Logger() { public void log(String msg, LogLevel level) { } };
        mActivity = activity;
        // The values go into the query string as stored, e.g.
        // "userGuid=<guid>&groupGuids=<groups>&profileImageUrl=<url>".
        String queryString = "userGuid=" + HelperFunctions.getValue(mActivity, "user_guid") + "&groupGuids=" + HelperFunctions.getValue(mActivity,"userGroupGuids") + "&profileImageUrl=" + HelperFunctions.getValue(activity, "profile_img_url");
        hubConn = new HubConnection("https://api4-socket.service.example", queryString, true, logger);
        hubProxy =  hubConn.createHubProxy(hubName);
        if (hubProxy == null && Constants.DEBUG) Log.e(tagSignalR, "Specified Hub not found - " + hubName);
        // Registers the provider object so that calls from the hub are dispatched to its methods.
        hubProxy.subscribe(provider);

        // OnConnect is invoked only after start() completes, so the server sees it on a live
        // connection.
        hubConn.start().done(new Action<Void>() {
            @Override
            public void run(Void aVoid) throws Exception {
                if (Constants.DEBUG) Log.e(tagSignalR, "CONNECTION SUCCESS");
                getHubProxy().invoke("OnConnect").done(new Action<Void>() {
                    public void run(Void obj) throws Exception {
                        if (Constants.DEBUG) Log.e(tagSignalR, "OnConnect Called");
                    }
                });
            } });

        hubConn.connected(new Runnable() {
            @Override
            public void run() {
                if (Constants.DEBUG) Log.e(tagSignalR, "CONNECTION IS UP AND RUNNING"); }
        });

        // Raw messages are ignored here; hub calls reach the subscribed provider instead.
        hubConn.received(new MessageReceivedHandler() {
            @Override
            public void onMessageReceived(JsonElement json) {
            }
        });

        // Client-side errors
        hubConn.error(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                if (Constants.DEBUG) Log.e(tagSignalR, "ERROR CALLBACK : " + error.toString());
            }
        });

        hubConn.closed(new Runnable() {
            @Override
            public void run() { if (Constants.DEBUG) Log.e(tagSignalR, "DISCONNECTED"); }
        });
    }


    /**
     * Only stops the connection; the proxy and the static activity stay set.
     */
    public void disconnectFromHub() {
        if(hubConn != null) {
            hubConn.stop();
        }
    }
}
