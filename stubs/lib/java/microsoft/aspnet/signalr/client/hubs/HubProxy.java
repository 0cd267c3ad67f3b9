package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * Stand-in for HubProxy of the old ASP.NET SignalR Java client, which no registry here serves
 * (protocol in HubConnection). A call from the hub runs the public method of the same name
 * (any case) and argument count on each subscribed object, its JSON arguments read with Gson.
 */
public class HubProxy {
    private final HubConnection mConnection;
    private final String mName;
    private final Gson mGson;
    private final List<Object> mHandlers = new CopyOnWriteArrayList<>();

    HubProxy(HubConnection connection, String name, Gson gson) {
        mConnection = connection;
        mName = name;
        mGson = gson;
    }

    String getName() {
        return mName;
    }

    public void subscribe(Object handler) {
        mHandlers.add(handler);
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        return mConnection.invoke(mName, method, args);
    }

    void dispatch(String method, JsonArray args) throws Exception {
        for (Object handler : mHandlers) {
            for (Method m : handler.getClass().getMethods()) {
                if (m.getDeclaringClass() == Object.class || !m.getName().equalsIgnoreCase(method)
                        || m.getParameterTypes().length != args.size()) continue;
                Type[] types = m.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) values[i] = mGson.fromJson(args.get(i), types[i]);
                m.setAccessible(true);
                try {
                    m.invoke(handler, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
                break;
            }
        }
    }
}
