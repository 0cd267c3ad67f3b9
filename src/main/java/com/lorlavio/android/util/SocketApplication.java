/*
 * Holds one Socket.IO client connection to a fixed server and tracks whether it is connected and
 * whether callers consider it in a room. The constructor creates the socket and seven listeners;
 * setSocketListeners attaches them under their event names and then connects, and
 * removeSocketListeners disconnects and detaches the same instances. Each listener posts its work
 * to the given activity's UI thread before touching isConnected or logging, so the flag is written
 * only from that thread. isInRoom changes only through setInRoom, not through the join or leave
 * events.
 */
package com.lorlavio.android.util;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

public class SocketApplication extends Application {
    private Socket socket;
    /**
     * Starts true, so a first successful connect changes nothing and logs nothing; it turns false
     * only after a disconnect, error, connect error or timeout event.
     */
    private boolean isConnected = true;
    private boolean isInRoom = false;

    //Define Socket Listeners
    private Emitter.Listener onConnect;
    /**
     * Each listener is kept in a field so removeSocketListeners can pass off the exact instance
     * that on received.
     */
    private Emitter.Listener onDisconnect;
    private Emitter.Listener onError;
    private Emitter.Listener onConnectError;
    private Emitter.Listener onTimeoutError;
    private Emitter.Listener onJoin;
    private Emitter.Listener onLeave;

    private Activity activity;

    /**
     * The listeners capture the activity parameter, not the field, so they work even though the
     * field is assigned only at the end.
     */
    public SocketApplication(Activity activity) {
        try {
            // A URISyntaxException is only printed, which leaves socket null for getSocket and the
            // listener methods.
            socket = IO.socket("https://socket.sample-service.example");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        onConnect = new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                // Socket.IO calls listeners on its own event thread, so the state change is posted
                // to the UI thread instead of being done here.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The guard means only a connect that follows a disconnect or error logs,
                        // while a connect with the flag already true is silent.
                        if (!isConnected) {
                            isConnected = true;
                            Log.i("SOCKET", "connected");
                        }
                    }
                });
            }
        };

        onDisconnect = new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isConnected = false;
                        Log.i("SOCKET", "disconnected");
                    }
                });
            }
        };

        onError = new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isConnected = false;
                        Log.i("SOCKET", "error");
                    }
                });
            }
        };

        onConnectError = new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isConnected = false;
                        Log.i("SOCKET", "connection error");
                    }
                });
            }
        };

        onTimeoutError = new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isConnected = false;
                        Log.i("SOCKET", "timeout error");
                    }
                });
            }
        };

        onJoin = new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first event argument is logged through toString; when it is null
                        // nothing is logged.
                        if (objects[0] != null) {
                            Log.i("SOCKET", "joined room: "+objects[0].toString());
                        }
                    }
                });
            }
        };

        onLeave = new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (objects[0] != null) {
                            Log.i("SOCKET", "left room: "+objects[0].toString());
                        }
                    }
                });
            }
        };

        this.activity = activity;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Reflects only the last event already run on the UI thread, so it can lag the socket's real
     * state while a posted update is still queued.
     */
    public boolean isConnected() {
        return isConnected;
    }

    ////////////Working with Socket Listeners////////////
    public void setSocketListeners() {
        // Listeners are registered before connect is called so the connect event, or an immediate
        // connect error or timeout, is not missed.
        socket.on("connect", onConnect);
        socket.on("disconnect", onDisconnect);
        socket.on("error", onError);
        socket.on("connect_error", onConnectError);
        socket.on("connect_timeout", onTimeoutError);
        socket.on("join:room", onJoin);
        socket.on("leave:room", onLeave);
        socket.connect();
    }

    public void removeSocketListeners() {
        // Disconnects first, then removes each listener by the instance that was registered under
        // the same event name.
        socket.disconnect();
        socket.off("connect", onConnect);
        socket.off("disconnect", onDisconnect);
        socket.off("error", onError);
        socket.off("connect_error", onConnectError);
        socket.off("connect_timeout", onTimeoutError);
        socket.off("join:room", onJoin);
        socket.off("leave:room", onLeave);
    }

    public boolean isInRoom() {
        return isInRoom;
    }

    /**
     * Plain flag for callers; the join:room and leave:room handlers only log and leave it
     * unchanged.
     */
    public void setInRoom(boolean inRoom) {
        isInRoom = inRoom;
    }
}
