package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stub backend: sign-in (with the licence stand-in, which always refuses), password reset, EULA, the user's own
 * profile and picture, notification settings, security PIN, logout and push registration.
 */
public class AccountApi {
    private static final String[] PROFILE_FIELDS = {"screen_name", "interests", "music", "tv_shows", "movies", "books", "quotes"};
    private static final String[] SETTINGS = {"New_Red_Pins", "Beacon_Press", "Upcoming_Appointments", "Messages", "User_Approvals"};

    public static void register(Backend b) {
        b.router.on("POST", "/v1/token/companion", req -> {
            JsonObject body = body(req);
            JsonObject c = b.clinician();
            int counter = c.get("password_counter").getAsInt();
            JsonObject out = new JsonObject();
            if (counter < 5 && str(body, "agency").equalsIgnoreCase(str(c, "agency"))
                    && str(body, "username").equalsIgnoreCase(str(c, "username")) && str(body, "password").equals(str(c, "password"))) {
                c.addProperty("password_counter", 0);
                if (c.get("change_password").getAsBoolean()) {
                    // A password the clinician must change first: the app opens its change-password screen.
                    out.addProperty("token_type", "CPW");
                    out.addProperty("user_guid", str(c, "guid"));
                } else {
                    // The licence server's word: this stand-in never finds a licence.
                    out.addProperty("is_companion", false);
                }
            } else {
                c.addProperty("password_counter", counter + 1);
                out.addProperty("password_counter", counter + 1);
            }
            return out;
        });
        b.router.on("POST", "/v1/token/clinician_reset", req -> {
            b.list("reset_requests").add(body(req));
            return Backend.status(true);
        });
        b.router.on("POST", "/v1/token/reset", req -> {
            JsonObject body = body(req);
            JsonObject c = b.clinician();
            boolean ok = str(body, "agency").equalsIgnoreCase(str(c, "agency")) && str(body, "user_guid").equals(str(c, "guid"))
                    && str(body, "oldpassword").equals(str(c, "password")) && !str(body, "newpassword").isEmpty();
            if (ok) {
                c.addProperty("password", str(body, "newpassword"));
                c.addProperty("change_password", false);
            }
            return Backend.status(ok);
        });

        b.router.on("GET", "/v1/users/{me}/eula", req -> {
            JsonObject out = new JsonObject();
            out.add("accepted_eula", b.clinician().get("accepted_eula"));
            return out;
        });
        b.router.on("PUT", "/v1/users/{me}/eula", req -> {
            b.clinician().addProperty("accepted_eula", true);
            return Backend.status(true);
        });

        b.router.on("GET", "/v1/users/{user}/profile", req -> {
            JsonObject c = b.clinician();
            JsonObject p = new JsonObject();
            if (req.param("user").equals(str(c, "guid"))) {
                for (String k : new String[]{"full_name", "screen_name", "role", "profile_image_url", "interests", "music", "tv_shows", "movies", "books", "quotes"}) {
                    p.addProperty(k, str(c, k));
                }
            } else {
                JsonObject patient = Backend.find(b.list("patients"), "guid", req.param("user"));
                if (patient == null) {
                    return null;
                }
                p.addProperty("full_name", str(patient, "full_name"));
                p.addProperty("screen_name", str(patient, "screen_name"));
                p.addProperty("role", "Participant");
                p.addProperty("profile_image_url", str(patient, "picture"));
            }
            JsonObject out = new JsonObject();
            out.add("profile", p);
            return out;
        });
        b.router.on("PUT", "/v1/users/{me}/profile", req -> {
            JsonObject body = body(req);
            for (String k : PROFILE_FIELDS) {
                if (body.has(k)) {
                    b.clinician().addProperty(k, str(body, k));
                }
            }
            return Backend.status(true);
        });
        b.router.on("POST", "/v1/users/{me}/profile_image", req -> {
            String ext = str(body(req), "file_extension");
            String key = "profiles/" + str(b.clinician(), "guid") + "-" + System.currentTimeMillis() + (ext.isEmpty() ? ".jpg" : ext);
            b.clinician().addProperty("profile_image_url", key);
            JsonObject out = new JsonObject();
            out.addProperty("image_url", key);
            return out;
        });

        Router.Route settings = req -> {
            JsonObject body = body(req);
            JsonObject s = b.clinician().getAsJsonObject("settings");
            for (String k : SETTINGS) {
                if (body.has(k)) {
                    s.addProperty(k, Boolean.parseBoolean(str(body, k)));
                }
            }
            JsonObject out = new JsonObject();
            out.add("New_Red_Pins", s.get("New_Red_Pins"));
            out.add("Beacon_Press", s.get("Beacon_Press"));
            out.add("Upcoming_Appointments", s.get("Upcoming_Appointments"));
            out.add("New_Messages", s.get("Messages"));
            out.add("User_Approvals", s.get("User_Approvals"));
            return out;
        };
        b.router.on("PUT", "/v1/users/{me}/clinician/settings", settings);
        b.router.on("POST", "/v1/users/{me}/clinician/settings", settings);

        b.router.on("GET", "/v1/users/{me}/clinician/pin/exists", req -> {
            JsonObject out = new JsonObject();
            out.addProperty("needs_new_pin", b.clinician().get("pin").isJsonNull());
            return out;
        });
        b.router.on("PUT", "/v1/users/{me}/clinician/newpin", req -> {
            String pin = str(body(req), "pin");
            if (!pin.isEmpty()) {
                b.clinician().addProperty("pin", pin);
            }
            return Backend.status(!pin.isEmpty());
        });
        b.router.on("POST", "/v1/users/{me}/clinician/pin", req -> {
            JsonElement pin = b.clinician().get("pin");
            return Backend.status(!pin.isJsonNull() && pin.getAsString().equals(str(body(req), "pin")));
        });
        b.router.on("PUT", "/v1/users/{me}/clinician/pin/reset", req -> {
            b.clinician().add("pin", com.google.gson.JsonNull.INSTANCE);
            return Backend.status(true);
        });

        b.router.on("PUT", "/v1/users/{me}/clinician/logout", req -> {
            if (!req.param("me").equals(str(b.clinician(), "guid"))) {
                return null;
            }
            JsonObject out = Backend.status(true);
            out.addProperty("provider_code", str(b.clinician(), "provider_code"));
            return out;
        });
        b.router.on("POST", "/v1/users/{me}/push_notification", req -> {
            b.list("devices").add(body(req));
            return Backend.status(true);
        });
    }

    /** The body as a JSON object, or its form fields when it is not JSON. */
    static JsonObject body(Request req) {
        JsonObject body = req.json();
        if (body.size() == 0) {
            req.form().forEach(body::addProperty);
        }
        return body;
    }

    /** The value as text; "" when absent or null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
