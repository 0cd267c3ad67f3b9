package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Stub backend: one HTTP request as the handlers see it. */
public class Request {
    public String method;
    public String host;
    public String path;
    public Map<String, String> query = new HashMap<>();
    public Map<String, String> params = new HashMap<>();
    public String bodyText = "";
    public byte[] bodyBytes = new byte[0];
    public Map<String, String> headers = new HashMap<>();

    /** The body as a JSON object; {} when it is empty or not a JSON object. */
    public JsonObject json() {
        try {
            return JsonParser.parseString(bodyText).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** The body as form fields (a=1&b=2). */
    public Map<String, String> form() {
        return decode(bodyText);
    }

    public String param(String name) {
        return params.get(name);
    }

    public String q(String name) {
        return query.get(name);
    }

    static Map<String, String> decode(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
