package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stub backend routes of the patient profile: survey graph, notes, patient details, the edit options and the edit PUT.
 * Seed keys: "graph" (per patient guid: surveys, daily_checkin, redpins), "notes", "patient_info" (per patient guid:
 * care, support, primary, payer ids, e-therapy), "teams", "counselors", "levels_of_care", "payer_names", "payer_types",
 * "etherapy"; discussion groups ("groups") with a "Group_ID" count as the patient's groups.
 * A seeded time is "days_ago" (or "start_days_ago"...), a time written at run time is "at" (epoch ms).
 */
public class PatientApi {
    static final long DAY = 86400000L;

    public static void register(Backend b) {
        String c = "/v1/users/{me}/clinician/";
        b.router.on("GET", c + "{patient}/graph", q -> graph(b.state, q.param("patient")));
        b.router.on("GET", c + "notes/{patient}/getall", q -> notes(b.state, q.param("patient")));
        b.router.on("POST", c + "notes/{patient}/add", q -> saveNote(b.state, q, null));
        b.router.on("POST", c + "notes/{patient}/update", q -> saveNote(b.state, q, str(AccountApi.body(q), "note_id")));
        b.router.on("DELETE", c + "notes/{patient}/{note}", q -> {
            JsonArray notes = b.state.getAsJsonArray("notes");
            for (int i = 0; i < notes.size(); i++) {
                if (q.param("note").equals(str(notes.get(i).getAsJsonObject(), "Notes_ID"))) notes.remove(i--);
            }
            return ok();
        });
        b.router.on("GET", c + "patientinfo/{patient}/edit", q -> editOptions(b.state, q.param("patient")));
        b.router.on("GET", c + "patientinfo/{patient}", q -> details(b.state, q.param("patient")));
        b.router.on("PUT", c + "patientinfo/{patient}", q -> applyEdit(b.state, q.param("patient"), AccountApi.body(q)));
    }

    static JsonObject graph(JsonObject s, String guid) {
        JsonObject g = s.getAsJsonObject("graph").getAsJsonObject(guid), o = new JsonObject();
        if (g == null) g = new JsonObject();
        for (JsonObject c : each(info(s, guid).getAsJsonArray("care"))) {
            if (c.get("current").getAsBoolean()) {
                JsonObject loc = new JsonObject();
                loc.addProperty("Is_Current", true);
                loc.addProperty("Level_Of_Care", levelName(s, c.get("level").getAsInt()));
                loc.addProperty("Start_Date", day(time(c, "start_")));
                o.add("current_loc", loc);
            }
        }
        String[][] lists = {{"surveys", "Posted_On"}, {"daily_checkin", "Posted_On"}, {"redpins", "Missed_Date"}};
        for (String[] l : lists) {
            JsonArray out = new JsonArray();
            for (JsonObject e : sorted(g.getAsJsonArray(l[0]), "")) {
                JsonObject p = e.deepCopy();
                p.remove("days_ago");
                p.remove("at");
                p.addProperty(l[1], ts(time(e, "")));
                out.add(p);
            }
            o.add(l[0], out);
        }
        return o;
    }

    static JsonArray notes(JsonObject s, String guid) throws Exception {
        JsonArray out = new JsonArray();
        JsonObject p = patient(s, guid);
        for (JsonObject n : sorted(s.getAsJsonArray("notes"), "")) {
            if (!guid.equals(str(n, "patient"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("Notes", URLEncoder.encode(str(n, "text"), "UTF-8"));
            o.add("Notes_ID", n.get("Notes_ID"));
            o.addProperty("Patient_ID", p == null ? guid : str(p, "id"));
            o.add("Counselor_ID", n.get("Counselor_ID"));
            o.addProperty("Create_Date", ts(time(n, "")) + "Z");
            out.add(o);
        }
        return out;
    }

    static JsonObject saveNote(JsonObject s, Request q, String noteId) {
        JsonObject body = AccountApi.body(q);
        JsonArray notes = s.getAsJsonArray("notes");
        for (JsonObject n : each(notes)) {
            if (noteId != null && noteId.equals(str(n, "Notes_ID"))) n.addProperty("text", str(body, "text"));
        }
        if (noteId == null) {
            JsonObject n = new JsonObject();
            n.addProperty("Notes_ID", nextId(notes, "Notes_ID"));
            n.addProperty("patient", q.param("patient"));
            n.addProperty("Counselor_ID", userId(s, q.param("me")));
            n.addProperty("text", str(body, "text"));
            n.addProperty("at", System.currentTimeMillis());
            notes.add(n);
        }
        return ok();
    }

    static JsonObject details(JsonObject s, String guid) {
        JsonObject i = info(s, guid), o = new JsonObject();
        o.add("groups", groups(s, guid));
        JsonArray staff = new JsonArray();
        for (JsonObject c : each(s.getAsJsonArray("counselors"))) {
            JsonObject e = new JsonObject();
            e.add("Name", c.get("Name"));
            e.add("User_ID", c.get("User_ID"));
            e.addProperty("is_support_counselor", i.getAsJsonArray("support").contains(c.get("User_ID")));
            e.addProperty("is_primary_counselor", c.get("User_ID").equals(i.get("primary")));
            staff.add(e);
        }
        o.add("counselor_info", staff);
        JsonArray care = new JsonArray();
        for (JsonObject c : each(i.getAsJsonArray("care"))) {
            JsonObject e = new JsonObject();
            e.addProperty("Level_Of_Care", levelName(s, c.get("level").getAsInt()));
            e.add("ID", c.get("ID"));
            e.addProperty("Start_Date", day(time(c, "start_")));
            if (c.has("end_at") || c.has("end_days_ago")) e.addProperty("End_Date", day(time(c, "end_")));
            e.add("Is_Current", c.get("current"));
            care.add(e);
        }
        o.add("care_history", care);
        JsonArray payers = new JsonArray();
        String name = option(s, "payer_names", "Payer_Name_ID", i.get("payer_name_id"), "Payer_Name");
        String type = option(s, "payer_types", "Payer_Type_ID", i.get("payer_type_id"), "Payer_Type");
        if (name != null || type != null) {
            JsonObject e = new JsonObject();
            e.addProperty("Payer_Name", name == null ? "" : name);
            e.addProperty("Payer_Type", type == null ? "" : type);
            if (name != null) e.add("Payer_Name_ID", i.get("payer_name_id"));
            if (type != null) e.add("Payer_Type_ID", i.get("payer_type_id"));
            payers.add(e);
        }
        o.add("payer_info", payers);
        o.add("etherapy_client_id", i.get("etherapy_client_id"));
        o.add("etherapy_program", i.get("etherapy_program"));
        return o;
    }

    static JsonObject editOptions(JsonObject s, String guid) {
        JsonObject i = info(s, guid), o = new JsonObject();
        o.add("etherapy_programs", s.getAsJsonObject("etherapy").get("program_options"));
        o.add("default_program", s.getAsJsonObject("etherapy").get("default_program"));
        o.add("groups", groups(s, guid));
        JsonArray staff = new JsonArray();
        for (JsonObject c : each(s.getAsJsonArray("counselors"))) {
            JsonObject e = new JsonObject();
            e.add("Name", c.get("Name"));
            e.add("User_ID", c.get("User_ID"));
            e.add("is_support_counselor", c.get("can_be_primary"));
            staff.add(e);
        }
        o.add("counselor_info", staff);
        String[][] payers = {{"payer_names", "Payer_Name_ID", "Payer_Name", "payer_name_id"},
                {"payer_types", "Payer_Type_ID", "Payer_Type", "payer_type_id"}};
        for (String[] p : payers) {
            JsonArray out = new JsonArray();
            for (JsonObject e : each(s.getAsJsonArray(p[0]))) {
                JsonObject x = new JsonObject();
                x.add("Payer_Name", e.get(p[2]));
                x.add(p[1], e.get(p[1]));
                x.addProperty("Current_Value", e.get(p[1]).equals(i.get(p[3])));
                out.add(x);
            }
            o.add(p[0], out);
        }
        o.add("levels_of_care", s.get("levels_of_care"));
        return o;
    }

    static JsonObject applyEdit(JsonObject s, String guid, JsonObject body) throws Exception {
        JsonObject all = s.getAsJsonObject("patient_info"), i = info(s, guid);
        all.add(guid, i);
        i.add("etherapy_program", body.get("etherapy_program"));
        JsonArray support = i.getAsJsonArray("support");
        for (JsonObject e : each(body.getAsJsonArray("remove_clinician_ids"))) support.remove(e.get("ID"));
        for (JsonObject e : each(body.getAsJsonArray("add_clinician_ids"))) {
            if (!support.contains(e.get("ID"))) support.add(e.get("ID"));
        }
        if (body.get("primary_counselor").getAsInt() != -1) {
            i.add("primary", body.get("primary_counselor"));
            if (!support.contains(i.get("primary"))) support.add(i.get("primary"));
        }
        for (String k : new String[]{"payer_name_id", "payer_type_id"}) {
            if (body.get(k).getAsInt() != -1) i.add(k, body.get(k));
        }
        for (JsonObject g : groupEntries(s)) {
            JsonArray members = g.getAsJsonArray("members");
            for (JsonObject e : each(body.getAsJsonArray("remove_group_ids"))) {
                if (e.get("ID").equals(g.get("Group_ID"))) members.remove(new JsonPrimitive(guid));
            }
            for (JsonObject e : each(body.getAsJsonArray("add_group_ids"))) {
                if (e.get("ID").equals(g.get("Group_ID")) && !members.contains(new JsonPrimitive(guid))) members.add(guid);
            }
        }
        JsonArray care = i.getAsJsonArray("care");
        for (JsonObject e : each(body.getAsJsonArray("remove_care_ids"))) {
            for (int k = 0; k < care.size(); k++) {
                if (care.get(k).getAsJsonObject().get("ID").equals(e.get("id"))) care.remove(k--);
            }
        }
        SimpleDateFormat f = utc("yyyy-MM-dd");
        for (JsonObject e : each(body.getAsJsonArray("levels_of_care"))) {
            JsonObject c = null;
            for (JsonObject x : each(care)) if (x.get("ID").equals(e.get("id"))) c = x;
            if (c == null) {
                c = new JsonObject();
                c.addProperty("ID", nextCareId(s));
                c.addProperty("level", 1);
                care.add(c);
            }
            if (e.has("level_of_care")) c.add("level", e.get("level_of_care"));
            c.remove("start_days_ago");
            c.addProperty("start_at", f.parse(str(e, "start_date")).getTime() + DAY / 2);
            c.remove("end_days_ago");
            c.remove("end_at");
            if (str(e, "end_date") != null) c.addProperty("end_at", f.parse(str(e, "end_date")).getTime() + DAY / 2);
            c.add("current", e.get("is_current"));
        }
        return ok();
    }

    // Teams and discussion groups as the patient info answers list them.
    static JsonArray groups(JsonObject s, String guid) {
        JsonArray out = new JsonArray();
        for (JsonObject g : groupEntries(s)) {
            JsonObject e = new JsonObject();
            e.addProperty("in_group", g.getAsJsonArray("members").contains(new JsonPrimitive(guid)) ? 1 : 0);
            e.addProperty("group_type", s.getAsJsonArray("teams").contains(g) ? "team" : "group");
            e.add("Name", g.get("name"));
            e.add("Group_ID", g.get("Group_ID"));
            out.add(e);
        }
        return out;
    }

    static Iterable<JsonObject> groupEntries(JsonObject s) {
        List<JsonObject> l = new ArrayList<>(each(s.getAsJsonArray("teams")));
        for (JsonObject g : each(s.getAsJsonArray("groups"))) if (g.has("Group_ID")) l.add(g);
        return l;
    }

    // The patient's info entry, or a blank one (not stored) for a patient without one, e.g. one just approved.
    static JsonObject info(JsonObject s, String guid) {
        JsonObject i = s.getAsJsonObject("patient_info").getAsJsonObject(guid), p = patient(s, guid);
        if (i != null) return i;
        i = new JsonObject();
        for (String k : new String[]{"care", "support"}) i.add(k, new JsonArray());
        for (String k : new String[]{"primary", "payer_name_id", "payer_type_id"}) i.addProperty(k, 0);
        int program = p != null && p.has("etherapy_program") ? p.get("etherapy_program").getAsInt() : 0;
        i.addProperty("etherapy_program", program);
        i.add("etherapy_client_id", program == 0 ? new JsonPrimitive(0) : s.getAsJsonObject("etherapy").get("etherapy_client_id"));
        return i;
    }

    static String levelName(JsonObject s, int id) {
        return option(s, "levels_of_care", "ID", new JsonPrimitive(id), "Level_Of_Care");
    }

    static String option(JsonObject s, String list, String idKey, JsonElement id, String nameKey) {
        for (JsonObject e : each(s.getAsJsonArray(list))) if (e.get(idKey).equals(id)) return str(e, nameKey);
        return null;
    }

    static int nextCareId(JsonObject s) {
        int max = 0;
        for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("patient_info").entrySet()) {
            max = Math.max(max, nextId(e.getValue().getAsJsonObject().getAsJsonArray("care"), "ID") - 1);
        }
        return max + 1;
    }

    // Shared helpers (MessagingApi uses them too).

    static JsonObject patient(JsonObject s, String guid) {
        for (JsonObject p : each(s.getAsJsonArray("patients"))) if (guid.equals(str(p, "guid"))) return p;
        return null;
    }

    // A user's numeric id: a counselor's User_ID, or for a patient its numeric "id" (else 1000 + its index).
    static int userId(JsonObject s, String guid) {
        for (JsonObject c : each(s.getAsJsonArray("counselors"))) {
            if (guid.equals(str(c, "guid"))) return c.get("User_ID").getAsInt();
        }
        JsonArray patients = s.getAsJsonArray("patients");
        for (int i = 0; i < patients.size(); i++) {
            JsonObject p = patients.get(i).getAsJsonObject();
            if (guid.equals(str(p, "guid"))) return str(p, "id").matches("\\d+") ? p.get("id").getAsInt() : 1000 + i;
        }
        return 0;
    }

    static int nextId(JsonArray list, String key) {
        int max = 0;
        for (JsonObject e : each(list)) max = Math.max(max, e.get(key).getAsInt());
        return max + 1;
    }

    static long time(JsonObject o, String prefix) {
        if (o.has(prefix + "at")) return o.get(prefix + "at").getAsLong();
        return System.currentTimeMillis() - (long) (o.get(prefix + "days_ago").getAsDouble() * DAY);
    }

    // Oldest first.
    static List<JsonObject> sorted(JsonArray list, String prefix) {
        List<JsonObject> l = new ArrayList<>(each(list));
        l.sort((a, b) -> Long.compare(time(a, prefix), time(b, prefix)));
        return l;
    }

    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    // The server's timestamp form (UTC).
    static String ts(long t) {
        return utc("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(t));
    }

    // A calendar date, sent at noon UTC so that it reads as the same day in any time zone.
    static String day(long t) {
        return utc("yyyy-MM-dd").format(new Date(t)) + "T12:00:00.000";
    }

    static List<JsonObject> each(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        if (a != null) for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }
}
