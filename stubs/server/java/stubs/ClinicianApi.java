package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Stub backend: the clinician's patient list, home and menu counts, red pins and help-button presses, sign-up
 * approvals and the discussion groups.
 */
public class ClinicianApi {
    private static final String LOCAL = "yyyy-MM-dd'T'HH:mm:ss";

    public static void register(Backend b) {
        b.router.on("GET", "/v1/users/{me}/clinician/patients", req -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : b.list("patients")) {
                JsonObject p = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.add("patient_guid", p.get("guid"));
                o.add("id", p.get("id"));
                o.add("patient_picture", p.get("picture"));
                o.add("patient_code_name", p.get("screen_name"));
                o.add("full_name", p.get("full_name"));
                o.add("weekly_done", p.get("weekly_done"));
                o.add("is_inactive", p.get("is_inactive"));
                list.add(o);
            }
            JsonObject patients = new JsonObject();
            patients.add("patient", list);
            JsonObject out = new JsonObject();
            out.add("patients", patients);
            return out;
        });

        b.router.on("GET", "/v1/users/{me}/clinician/home", req -> {
            JsonObject h = new JsonObject();
            h.addProperty("weekly_count", count(b, "weekly_done"));
            h.addProperty("daily_count", count(b, "daily_done"));
            h.addProperty("Patient_Count", b.list("patients").size());
            h.addProperty("login_count", count(b, "logged_in_today"));
            h.addProperty("message_count", b.unreadMessages.getAsInt());
            h.addProperty("pin_count", pins(b, "red_pins", true).size() + pins(b, "beacon_presses", false).size());
            h.addProperty("inactive_count", count(b, "is_inactive"));
            h.add("companion_approvals", b.clinician().get("companion_approvals"));
            h.addProperty("last_login", Backend.ago(b.clinician().get("last_login_days_ago").getAsDouble(), "yyyy-MM-dd'T'HH:mm:ss.SSS", true));
            JsonObject out = new JsonObject();
            out.add("homescreen", h);
            return out;
        });
        b.router.on("GET", "/v1/users/{me}/clinician/menu/counts", req -> {
            JsonObject out = new JsonObject();
            out.addProperty("message_count", b.unreadMessages.getAsInt());
            out.addProperty("unapproved_count", signups(b).size());
            return out;
        });

        b.router.on("GET", "/v1/users/{me}/clinician", req -> {
            JsonObject out = new JsonObject();
            out.add("red_pins", pins(b, "red_pins", true));
            out.add("beacon_presses", pins(b, "beacon_presses", false));
            return out;
        });
        b.router.on("POST", "/v1/users/{me}/clinician/hidepin/{pin}", req -> hide(b, "red_pins", req.param("pin")));
        b.router.on("POST", "/v1/users/{me}/clinician/hidebeacon/{pin}", req -> hide(b, "beacon_presses", req.param("pin")));
        b.router.on("POST", "/v1/users/{me}/clinician/clearall", req -> {
            boolean red = Boolean.parseBoolean(AccountApi.str(AccountApi.body(req), "isRedPin"));
            b.state.add(red ? "red_pins" : "beacon_presses", new JsonArray());
            return Backend.status(true);
        });

        b.router.on("GET", "/v1/users/{me}/clinician/unapproved", req -> signups(b));
        b.router.on("DELETE", "/v1/users/{me}/clinician/unapproved", req -> {
            JsonObject s = Backend.find(b.list("signups"), "SignUp_ID", AccountApi.str(AccountApi.body(req), "signup_id"));
            b.list("signups").remove(s);
            return Backend.status(s != null);
        });
        b.router.on("GET", "/v1/users/{me}/clinician/etherapyinfo", req -> b.state.get("etherapy"));
        b.router.on("POST", "/v1/users/{me}/clinician/approve", req -> {
            JsonObject body = AccountApi.body(req);
            JsonObject s = Backend.find(b.list("signups"), "SignUp_ID", AccountApi.str(body, "signup_id"));
            if (s == null) {
                return new Reply(404, Backend.status(false));
            }
            b.list("signups").remove(s);
            int id = 100;
            for (JsonElement e : b.list("patients")) {
                id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
            }
            JsonObject p = new JsonObject();
            p.addProperty("guid", UUID.randomUUID().toString());
            p.addProperty("id", String.valueOf(id + 1));
            p.addProperty("full_name", AccountApi.str(s, "First_Name") + " " + AccountApi.str(s, "Last_Name"));
            p.addProperty("screen_name", AccountApi.str(s, "Username"));
            p.addProperty("email", AccountApi.str(s, "Email"));
            p.addProperty("picture", "https://sample-media-bucket.s3.us-west-2.amazonaws.com/patients/default.png");
            p.addProperty("weekly_done", 0);
            p.addProperty("daily_done", 0);
            p.addProperty("is_inactive", 0);
            p.addProperty("logged_in_today", 0);
            p.addProperty("etherapy_program", body.has("etherapy_program") ? body.get("etherapy_program").getAsInt() : 0);
            b.list("patients").add(p);
            JsonObject out = Backend.status(true);
            out.add("user_guid", p.get("guid"));
            return out;
        });

        b.router.on("GET", "/v1/users/{me}/groups", req -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : b.list("groups")) {
                JsonObject g = e.getAsJsonObject();
                JsonArray members = new JsonArray();
                for (JsonElement m : g.has("members") ? g.getAsJsonArray("members") : new JsonArray()) {
                    JsonObject p = Backend.find(b.list("patients"), "guid", m.getAsString());
                    JsonObject o = new JsonObject();
                    o.add("user_guid", m);
                    o.addProperty("screen_name", p == null ? "" : AccountApi.str(p, "screen_name"));
                    members.add(o);
                }
                JsonObject memberObj = new JsonObject();
                memberObj.add("member", members);
                JsonObject o = new JsonObject();
                o.add("group_guid", g.get("guid"));
                o.add("name", g.get("name"));
                if (g.has("members")) o.add("members", memberObj);
                o.addProperty("is_unread_flag", unread(g, AccountApi.str(b.clinician(), "guid")) ? "y" : "n");
                list.add(o);
            }
            JsonObject groups = new JsonObject();
            groups.add("group", list);
            JsonObject out = new JsonObject();
            out.add("groups", groups);
            return out;
        });
    }

    /** Whether a topic of the group holds a message from someone else that the clinician has not read. */
    private static boolean unread(JsonObject group, String me) {
        for (JsonElement t : group.getAsJsonArray("topics")) {
            JsonArray messages = t.getAsJsonObject().getAsJsonArray("messages");
            for (JsonElement m : messages == null ? new JsonArray() : messages) {
                JsonObject o = m.getAsJsonObject();
                if (o.has("read") && !o.get("read").getAsBoolean() && !me.equals(AccountApi.str(o, "from"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int count(Backend b, String field) {
        int n = 0;
        for (JsonElement e : b.list("patients")) {
            n += e.getAsJsonObject().has(field) ? e.getAsJsonObject().get(field).getAsInt() : 0;
        }
        return n;
    }

    /** The stored pins of the last 30 days with the patient's name and picture; red pins also carry type and text. */
    private static JsonArray pins(Backend b, String key, boolean red) {
        JsonArray out = new JsonArray();
        for (JsonElement e : b.list(key)) {
            JsonObject pin = e.getAsJsonObject();
            double days = pin.get("days_ago").getAsDouble();
            JsonObject p = Backend.find(b.list("patients"), "id", AccountApi.str(pin, "user_id"));
            if (days >= 30 || p == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.add("pin_id", pin.get("pin_id"));
            o.add("user_id", pin.get("user_id"));
            o.add("Screen_Name", p.get("screen_name"));
            o.add("File_Name", p.get("picture"));
            o.addProperty("event_date", Backend.ago(days, LOCAL, false));
            if (red) {
                o.add("description", pin.get("description"));
                o.add("Data_Type", pin.get("Data_Type"));
            }
            out.add(o);
        }
        return out;
    }

    private static JsonObject hide(Backend b, String key, String pinId) {
        JsonObject pin = Backend.find(b.list(key), "pin_id", pinId);
        b.list(key).remove(pin);
        return Backend.status(pin != null);
    }

    /** The sign-ups of the last 30 days, as the approval list wants them. */
    private static JsonArray signups(Backend b) {
        JsonArray out = new JsonArray();
        for (JsonElement e : b.list("signups")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            double days = s.remove("days_ago").getAsDouble();
            if (days < 30) {
                s.addProperty("Create_Date", Backend.ago(days, LOCAL, false));
                out.add(s);
            }
        }
        return out;
    }
}
