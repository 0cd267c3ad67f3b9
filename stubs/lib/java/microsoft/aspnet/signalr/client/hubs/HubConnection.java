package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * Stand-in for HubConnection of the old ASP.NET SignalR Java client, which no registry here
 * serves. It speaks a small long-polling protocol of its own, JSON over HTTP(S), under
 * url + "/signalr" (useDefaultUrl) or url:
 *   POST connect?queryString&connectionData=[{"name":hub},..] -> {"ConnectionId":id}
 *   POST send?connectionId=id  body {"H":hub,"M":method,"A":[args],"I":"n"} -> {"I":"n"} or {"I":"n","E":error}
 *   GET  poll?connectionId=id  -> {"M":[{"H":hub,"M":method,"A":[args]},..]}, held open until there is a message
 *   POST abort?connectionId=id -> {}
 * Connect and invocations run in order on one background thread, polling on another. Each message
 * polled goes to received() and to the hub proxy's subscribed methods. The stub backend's
 * stubs.SignalRHub is the server side.
 */
public class HubConnection {
    private static final ThreadFactory DAEMONS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SignalR");
            thread.setDaemon(true);
            return thread;
        }
    };

    private final String mUrl, mQueryString;
    private final Logger mLogger;
    private final Gson mGson = new Gson();
    private final Map<String, HubProxy> mProxies = new LinkedHashMap<>();
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(DAEMONS);
    private final ErrorCallback mErrorRelay = new ErrorCallback() {
        @Override
        public void onError(Throwable error) {
            reportError(error);
        }
    };
    private volatile String mConnectionId;
    private volatile boolean mStopped;
    private volatile Runnable mConnected, mClosed;
    private volatile MessageReceivedHandler mReceived;
    private volatile ErrorCallback mError;
    private int mInvocationId;

    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        mUrl = useDefaultUrl ? url + "/signalr" : url;
        mQueryString = queryString;
        mLogger = logger;
    }

    public HubProxy createHubProxy(String hubName) {
        HubProxy proxy = new HubProxy(this, hubName, mGson);
        mProxies.put(hubName.toLowerCase(Locale.US), proxy);
        return proxy;
    }

    public SignalRFuture<Void> start() {
        final SignalRFuture<Void> future = new SignalRFuture<>(mErrorRelay);
        execute(new Runnable() {
            @Override
            public void run() {
                if (mStopped) return;
                try {
                    JsonArray hubs = new JsonArray();
                    for (HubProxy proxy : mProxies.values()) {
                        JsonObject hub = new JsonObject();
                        hub.addProperty("name", proxy.getName());
                        hubs.add(hub);
                    }
                    String query = (mQueryString == null || mQueryString.isEmpty() ? "" : mQueryString + "&")
                            + "connectionData=" + URLEncoder.encode(hubs.toString(), "UTF-8");
                    mConnectionId = request("POST", "connect?" + query, null).getAsJsonObject().get("ConnectionId").getAsString();
                } catch (Exception e) {
                    // A failed connect goes only to the error handler, and the future returned by
                    // start() is never completed, so its done actions never run; the real client
                    // fails the returned future with the error instead.
                    reportError(e);
                    return;
                }
                mLogger.log("Connected: " + mConnectionId, LogLevel.Information);
                Thread poller = DAEMONS.newThread(new Runnable() {
                    @Override
                    public void run() {
                        poll();
                    }
                });
                poller.start();
                Runnable connected = mConnected;
                if (connected != null) connected.run();
                future.setResult(null);
            }
        });
        return future;
    }

    public void connected(Runnable handler) {
        mConnected = handler;
    }

    public void received(MessageReceivedHandler handler) {
        mReceived = handler;
    }

    public void error(ErrorCallback handler) {
        mError = handler;
    }

    public void closed(Runnable handler) {
        mClosed = handler;
    }

    /** Tells the hub the connection ends, stops polling and then runs the closed handler. */
    public void stop() {
        if (mStopped) return;
        mStopped = true;
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mConnectionId != null) request("POST", "abort?connectionId=" + mConnectionId, null);
                } catch (Exception e) {
                    mLogger.log("Abort failed: " + e, LogLevel.Critical);
                }
                Runnable closed = mClosed;
                if (closed != null) closed.run();
            }
        });
        // Once stopped, mStopped stays set and the sender is shut down, so a later start() or
        // invoke() only reports "Connection stopped" to the error handler; the real client's
        // connection returns to disconnected after stop and can be started again.
        mSender.shutdown();
    }

    SignalRFuture<Void> invoke(final String hub, final String method, final Object[] args) {
        final SignalRFuture<Void> future = new SignalRFuture<>(mErrorRelay);
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mConnectionId == null) throw new IOException("Not connected");
                    JsonObject call = new JsonObject();
                    call.addProperty("H", hub);
                    call.addProperty("M", method);
                    call.add("A", mGson.toJsonTree(args));
                    call.addProperty("I", String.valueOf(mInvocationId++));
                    JsonObject reply = request("POST", "send?connectionId=" + mConnectionId, call.toString()).getAsJsonObject();
                    if (reply.has("E")) throw new Exception(reply.get("E").getAsString());
                } catch (Exception e) {
                    // A failed send or an "E" reply from the hub is likewise only reported to the
                    // error handler, and the future from HubProxy.invoke never completes; the real
                    // client fails that future with the error.
                    reportError(e);
                    return;
                }
                future.setResult(null);
            }
        });
        return future;
    }

    private void poll() {
        while (!mStopped) {
            JsonArray messages;
            try {
                messages = request("GET", "poll?connectionId=" + mConnectionId, null).getAsJsonObject().getAsJsonArray("M");
            } catch (Exception e) {
                if (!mStopped) {
                    reportError(e);
                    // A poll that fails ends the connection for good here: it stops and the closed
                    // handler runs with no attempt to reconnect, whereas the real client has
                    // reconnecting and reconnected handlers and tries to reconnect first.
                    stop();
                }
                return;
            }
            for (JsonElement message : messages) {
                try {
                    MessageReceivedHandler received = mReceived;
                    if (received != null) received.onMessageReceived(message);
                    JsonObject m = message.getAsJsonObject();
                    HubProxy proxy = mProxies.get(m.get("H").getAsString().toLowerCase(Locale.US));
                    if (proxy != null) proxy.dispatch(m.get("M").getAsString(), m.getAsJsonArray("A"));
                } catch (Exception e) {
                    reportError(e);
                }
            }
        }
    }

    private JsonElement request(String method, String path, String body) throws IOException {
        mLogger.log(method + " " + mUrl + "/" + path, LogLevel.Verbose);
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl + "/" + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", Platform.getUserAgent());
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + " " + path + ": HTTP " + conn.getResponseCode());
            }
            try (Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
                return JsonParser.parseReader(in);
            }
        } finally {
            conn.disconnect();
        }
    }

    private void execute(Runnable task) {
        try {
            mSender.execute(task);
        } catch (RejectedExecutionException e) {
            reportError(new IOException("Connection stopped"));
        }
    }

    private void reportError(Throwable error) {
        mLogger.log("Error: " + error, LogLevel.Critical);
        ErrorCallback callback = mError;
        if (callback != null) callback.onError(error);
    }
}
