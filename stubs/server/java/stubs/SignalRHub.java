package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SignalR hub stand-in: the server side of the SignalR client stand-in in stubs/lib/java
 * (microsoft.aspnet.signalr.client.hubs.HubConnection, which documents the protocol). The app's
 * MessagingHub connects to https://api4-socket.service.example/signalr; Backend mounts this
 * handler at "/signalr". The hub records who connected and who invoked OnConnect, and
 * callClient() sends a hub-to-client call to a user's connections through their polls.
 */
public class SignalRHub implements HttpHandler {
    /** One connection, from its connect query string (userGuid, groupGuids, profileImageUrl). */
    public record Client(String connectionId, String hub, String userGuid, List<String> groupGuids, String profileImageUrl) { }

    /**
     * A poll is held for at most 20 s here. The ASP.NET SignalR server holds a long poll open
     * until its connection timeout, which is 110 s by default, and its poll answers also carry a
     * message cursor, which this stub leaves out.
     */
    private static final long POLL_MILLIS = 20000;

    /** The connections that invoked OnConnect, in order. */
    public final List<Client> onConnectCalls = new CopyOnWriteArrayList<>();
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> queues = new HashMap<>();
    private final ExecutorService polls = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "signalr-poll");
        thread.setDaemon(true);
        return thread;
    });
    private final Gson gson = new Gson();
    private int nextId;

    public synchronized List<Client> connections() {
        return new ArrayList<>(clients.values());
    }

    /** Queues the call for every connection of the user; returns how many there are. */
    public synchronized int callClient(String userGuid, String method, Object... args) {
        int count = 0;
        for (Client client : clients.values()) {
            if (!client.userGuid().equals(userGuid)) continue;
            JsonObject call = new JsonObject();
            call.addProperty("H", client.hub());
            call.addProperty("M", method);
            call.add("A", gson.toJsonTree(args));
            queues.get(client.connectionId()).add(call);
            count++;
        }
        notifyAll();
        return count;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = query.get("connectionId");
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "connect" -> reply(exchange, 200, connect(query));
            case "send" -> {
                Client client = client(id);
                if (client == null) reply(exchange, 404, error("Unknown connection"));
                else reply(exchange, 200, invoke(client, JsonParser.parseString(body).getAsJsonObject()));
            }
            // Held on a thread of its own, so the server's thread is free for other requests.
            case "poll" -> {
                if (client(id) == null) reply(exchange, 404, error("Unknown connection"));
                else polls.execute(() -> reply(exchange, 200, poll(id)));
            }
            case "abort" -> {
                abort(id);
                reply(exchange, 200, new JsonObject());
            }
            default -> reply(exchange, 404, error("Not found"));
        }
    }

    /**
     * Gives out the connection id as the answer to connect itself. The ASP.NET SignalR server
     * hands out the connection id and a connection token from a separate negotiate request, and it
     * answers connect with an init message rather than with the id.
     */
    private synchronized JsonObject connect(Map<String, String> query) {
        String hub = JsonParser.parseString(query.getOrDefault("connectionData", "[{\"name\":\"\"}]"))
                .getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString();
        String groups = query.getOrDefault("groupGuids", "");
        Client client = new Client("conn-" + (++nextId), hub, query.getOrDefault("userGuid", ""),
                groups.isEmpty() ? List.of() : Arrays.asList(groups.split(",")), query.get("profileImageUrl"));
        clients.put(client.connectionId(), client);
        queues.put(client.connectionId(), new ArrayList<>());
        JsonObject answer = new JsonObject();
        answer.addProperty("ConnectionId", client.connectionId());
        return answer;
    }

    private JsonObject invoke(Client client, JsonObject call) {
        JsonObject answer = new JsonObject();
        answer.add("I", call.get("I"));
        String method = call.get("M").getAsString();
        if (method.equalsIgnoreCase("OnConnect")) onConnectCalls.add(client);
        else answer.addProperty("E", "Hub method '" + call.get("H").getAsString() + "." + method + "' could not be resolved.");
        return answer;
    }

    private synchronized JsonObject poll(String id) {
        long end = System.currentTimeMillis() + POLL_MILLIS;
        try {
            while (queues.containsKey(id) && queues.get(id).isEmpty() && System.currentTimeMillis() < end) {
                wait(end - System.currentTimeMillis());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        JsonArray messages = new JsonArray();
        List<JsonObject> queue = queues.get(id);
        if (queue != null) {
            queue.forEach(messages::add);
            queue.clear();
        }
        JsonObject answer = new JsonObject();
        answer.add("M", messages);
        return answer;
    }

    private synchronized void abort(String id) {
        clients.remove(id);
        queues.remove(id);
        notifyAll();
    }

    private synchronized Client client(String id) {
        return id == null ? null : clients.get(id);
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            exchange.close();
        }
    }
}
