package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stub backend: maps a method and a path pattern ("{x}" = one segment) to a handler. Any host; first match wins.
 */
public class Router {
    public interface Route {
        Object handle(Request req) throws Exception;
    }

    private static class Entry {
        String method;
        Pattern pattern;
        List<String> names = new ArrayList<>();
        Route route;
    }

    private final List<Entry> entries = new ArrayList<>();

    public void on(String method, String pattern, Route route) {
        Entry e = new Entry();
        e.method = method;
        e.route = route;
        StringBuilder re = new StringBuilder();
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(pattern);
        int last = 0;
        while (m.find()) {
            re.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/]+)");
            e.names.add(m.group(1));
            last = m.end();
        }
        re.append(Pattern.quote(pattern.substring(last))).append("/?");
        e.pattern = Pattern.compile(re.toString());
        entries.add(e);
    }

    /** The route for req (its params filled in), or null. */
    public Route find(Request req) {
        for (Entry e : entries) {
            Matcher m = e.pattern.matcher(req.path);
            if (e.method.equalsIgnoreCase(req.method) && m.matches()) {
                req.params = new HashMap<>();
                for (int i = 0; i < e.names.size(); i++) {
                    req.params.put(e.names.get(i), m.group(i + 1));
                }
                return e.route;
            }
        }
        return null;
    }
}
