package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.IntSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stub backend that stands in for every server the app calls (not part of the app).
 * HTTPS on 127.0.0.1:443 serves the REST API of all the app's hosts (routes registered by the *Api classes), the S3
 * bucket sample-media-bucket (any *.amazonaws.com host, virtual-host or path style) and the SignalR hub at /signalr.
 * socket.io (netty-socketio, TLS) listens on 127.0.0.2:443 for socket.sample-service.example.
 * State: stubs/seed.json loaded into {@link #state}; handlers read and change it, so a change shows in the next read.
 *
 * The TLS files in stubs/tls were made once with:
 *   keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -startdate "2020/01/01 00:00:00" -validity 36500
 *       -dname "CN=stubs.example" -ext "SAN=dns:localhost,dns:(each host name in stubs/hosts),ip:127.0.0.1,ip:127.0.0.2"
 *       -keystore stubs.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 *   keytool -exportcert -alias stubs -keystore stubs.p12 -storepass changeit -rfc -file stubs.pem
 *   keytool -importcert -noprompt -alias stubs -file stubs.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit
 */
public class Backend {
    private static final String BUCKET = "sample-media-bucket";
    private static Backend instance;

    public JsonObject state;
    public final SignalRHub hub = new SignalRHub();
    public final Router router = new Router();
    /** Unread messages for the clinician (home and menu counts); MessagingApi may replace it. */
    public IntSupplier unreadMessages = () -> 0;
    public SocketIOServer io;
    private final File dir = new File(System.getProperty("stubs.dir", System.getProperty("user.dir") + "/stubs"));

    public static synchronized Backend start() {
        if (instance == null) {
            try {
                Backend b = new Backend();
                b.listen();
                instance = b;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    public static Backend get() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private Backend() {
        reset();
        AccountApi.register(this);
        ClinicianApi.register(this);
        PatientApi.register(this);
        MessagingApi.register(this);
    }

    public synchronized void reset() {
        try {
            state = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (io != null) {
            // Socket.io sessions of an earlier run end too: each open one holds one of the client library's few
            // connections per host, so left open they would keep later clients from connecting.
            io.getAllClients().forEach(c -> c.disconnect());
        }
    }

    public JsonObject clinician() {
        return state.getAsJsonObject("clinician");
    }

    /** The top-level array under key, created empty when missing. */
    public JsonArray list(String key) {
        if (!state.has(key)) {
            state.add(key, new JsonArray());
        }
        return state.getAsJsonArray(key);
    }

    /** The element of array whose field equals value, or null. */
    public static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().has(field) && e.getAsJsonObject().get(field).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The time "days" days before now in the given format, in UTC or the local time zone. */
    public static String ago(double days, String format, boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        if (utc) {
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return f.format(new Date(System.currentTimeMillis() - (long) (days * 86400000L)));
    }

    /** How many socket.io clients are in the room (tests run in a sandbox that cannot touch netty's types). */
    public int inRoom(String room) {
        return io.getRoomOperations(room).getClients().size();
    }

    /** {"status":{"success":"y"|"n"}} */
    public static JsonObject status(boolean ok) {
        JsonObject s = new JsonObject();
        s.addProperty("success", ok ? "y" : "n");
        JsonObject o = new JsonObject();
        o.add("status", s);
        return o;
    }

    private SSLContext ssl() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "tls/stubs.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now, before Robolectric puts Conscrypt first among the security providers:
        // built later, they would take EC parameters from Conscrypt, which cannot make all of them.
        ctx.createSSLEngine();
        return ctx;
    }

    private void listen() throws Exception {
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        http.createContext("/", this::serve);
        http.createContext("/signalr", hub);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();

        if (System.getProperty("slf4j.internal.verbosity") == null) {
            // netty-socketio logs through SLF4J; without a provider SLF4J would print a warning at start.
            System.setProperty("slf4j.internal.verbosity", "ERROR");
        }
        if (System.getProperty("io.netty.machineId") == null) {
            // Netty warns when the machine has no hardware address to take its id from.
            System.setProperty("io.netty.machineId", "02:00:00:00:00:01");
        }
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.2");
        cfg.setPort(443);
        cfg.setKeyStoreFormat("PKCS12");
        cfg.setKeyStore(new FileInputStream(new File(dir, "tls/stubs.p12")));
        cfg.setKeyStorePassword("changeit");
        // Long polling only: with no upgrade offered, no send waits behind a polling-to-websocket switch, which
        // on a busy machine can hold it past the ping timeout.
        cfg.setTransports(Transport.POLLING);
        io = new SocketIOServer(cfg);
        io.addEventListener("join:room", String.class, (client, room, ack) -> client.joinRoom(room));
        io.addEventListener("leave:room", String.class, (client, room, ack) -> client.leaveRoom(room));
        io.addEventListener("send:message", Map.class, (client, msg, ack) -> {
            Object room = msg.get("Conversation_GUID");
            for (String r : room != null ? List.of(room.toString()) : client.getAllRooms()) {
                if (!r.isEmpty()) {
                    io.getRoomOperations(r).sendEvent("send:message", client, msg);
                }
            }
        });
        io.start();
    }

    private void serve(HttpExchange ex) {
        try {
            Request req = new Request();
            req.method = ex.getRequestMethod().toUpperCase();
            String host = ex.getRequestHeaders().getFirst("Host");
            req.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            req.path = ex.getRequestURI().getPath();
            req.query = Request.decode(ex.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            req.bodyBytes = ex.getRequestBody().readAllBytes();
            req.bodyText = new String(req.bodyBytes, StandardCharsets.UTF_8);
            Object out;
            if (req.host.endsWith("amazonaws.com")) {
                out = s3(req, ex);
            } else {
                Router.Route route = router.find(req);
                synchronized (this) {
                    out = route == null ? null : route.handle(req);
                }
            }
            int code = 200;
            if (out instanceof Reply) {
                code = ((Reply) out).status;
                out = ((Reply) out).body;
            } else if (out == null) {
                code = 404;
                out = status(false);
            }
            byte[] bytes;
            String type;
            if (out instanceof byte[]) {
                bytes = (byte[]) out;
                type = "application/octet-stream";
            } else if (out instanceof JsonElement) {
                bytes = out.toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else {
                bytes = out == null ? new byte[0] : out.toString().getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
            if (!ex.getResponseHeaders().containsKey("Content-Type")) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            boolean empty = bytes.length == 0 || req.method.equals("HEAD");
            ex.sendResponseHeaders(code, empty ? -1 : bytes.length);
            if (!empty) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** S3 object GET/HEAD/PUT in the bucket; the key comes from the path (after the bucket in path style). */
    private Object s3(Request req, HttpExchange ex) throws Exception {
        String path = req.path.substring(1);
        String key = req.host.startsWith(BUCKET + ".") ? path : path.substring(path.indexOf('/') + 1);
        synchronized (this) {
            JsonObject s3 = state.getAsJsonObject("s3");
            if (req.method.equals("PUT")) {
                byte[] data = req.bodyBytes;
                if (req.headers.containsKey("x-amz-decoded-content-length") || req.headers.getOrDefault("content-encoding", "").contains("aws-chunked")) {
                    data = unchunk(data);
                }
                s3.addProperty(key, Base64.getEncoder().encodeToString(data));
                ex.getResponseHeaders().set("ETag", etag(data));
                return "";
            }
            if (!s3.has(key)) {
                ex.getResponseHeaders().set("Content-Type", "application/xml");
                return new Reply(404, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Key>" + key + "</Key></Error>");
            }
            byte[] data = Base64.getDecoder().decode(s3.get(key).getAsString());
            String k = key.toLowerCase();
            ex.getResponseHeaders().set("Content-Type", k.endsWith(".png") ? "image/png" : k.endsWith(".jpg") || k.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream");
            ex.getResponseHeaders().set("ETag", etag(data));
            return data;
        }
    }

    /** Decodes aws-chunked: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with a 0-size chunk. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) {
                eol++;
            }
            String header = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String etag(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.append('"').toString();
    }
}
