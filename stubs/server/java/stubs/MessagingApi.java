package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static stubs.PatientApi.each;
import static stubs.PatientApi.ok;
import static stubs.PatientApi.sorted;
import static stubs.PatientApi.str;
import static stubs.PatientApi.time;
import static stubs.PatientApi.ts;

/**
 * Stub backend routes of messaging: private conversations, discussion group topics, messages to all patients and
 * the message look-up of notifications. Seed: "private_messages" [{guid, from, to, text, days_ago|at, read}] and, in
 * each "groups" entry, "topics" [{guid, title, closed, messages: [{guid, from, text, days_ago|at, read}]}].
 * "read" is the recipient's view of the message (for group messages: the clinician's). Texts are kept as sent
 * (the app sends them Uri-encoded).
 */
public class MessagingApi {

    public static void register(Backend b) {
        String u = "/v1/users/{me}/";
        b.router.on("GET", u + "messages/groups", q -> groupMessages(b.state));
        b.router.on("GET", u + "messages", q -> conversations(b.state, q.param("me")));
        b.router.on("GET", u + "messages/{guid}", q -> messageInfo(b.state, q.param("guid")));
        b.router.on("POST", u + "log/message/{guid}", q -> {
            for (JsonObject m : allMessages(b.state)) if (q.param("guid").equals(str(m, "guid"))) m.addProperty("read", true);
            syncUnread(b.state);
            return ok();
        });
        b.router.on("GET", "/messages/private", q -> privateThread(b.state, q.q("user_guid"), q.q("opposite_user_guid")));
        b.router.on("POST", "/messages/private", q -> {
            JsonObject body = AccountApi.body(q);
            return sent(send(b.state, str(body, "user_guid"), str(body, "to_user_guid"), str(body, "text")));
        });
        b.router.on("POST", u + "clinician/allparticipants", q -> {
            for (JsonObject p : each(b.state.getAsJsonArray("patients"))) {
                send(b.state, q.param("me"), str(p, "guid"), str(AccountApi.body(q), "text"));
            }
            return ok();
        });
        b.router.on("GET", "/messages/group", q -> topicThread(b.state, q.q("topic_guid")));
        b.router.on("POST", "/messages/group/{group}", q -> sendToGroup(b.state, q.param("group"), q.q("topic_guid"), AccountApi.body(q)));
        b.unreadMessages = () -> {
            String me = str(b.clinician(), "guid");
            int n = 0;
            for (JsonObject m : allMessages(b.state)) {
                if (!m.get("read").getAsBoolean() && !me.equals(str(m, "from")) && (!m.has("to") || me.equals(str(m, "to")))) n++;
            }
            return n;
        };
    }

    static JsonObject conversations(JsonObject s, String me) {
        JsonArray out = new JsonArray();
        for (JsonObject m : newestFirst(s.getAsJsonArray("private_messages"))) {
            if (!me.equals(str(m, "from")) && !me.equals(str(m, "to"))) continue;
            JsonObject e = new JsonObject();
            e.addProperty("message_guid", str(m, "guid"));
            e.addProperty("message_type", "private");
            e.addProperty("is_unread_flag", me.equals(str(m, "to")) && !m.get("read").getAsBoolean() ? "y" : "n");
            e.addProperty("date", ts(time(m, "")));
            e.addProperty("text", str(m, "text"));
            for (String side : new String[]{"from", "to"}) {
                JsonObject user = account(s, str(m, side));
                e.addProperty(side + "_user_guid", str(m, side));
                e.addProperty(side + "_user_screenname", user == null ? "" : str(user, "screen_name"));
                e.addProperty(side + "_user_thumbnail", user == null ? "" : picture(user));
            }
            out.add(e);
        }
        JsonObject list = new JsonObject(), o = new JsonObject();
        list.add("message", out);
        o.add("messages", list);
        return o;
    }

    // One private conversation, newest first; the other side's messages to me count as read from now on.
    static JsonObject privateThread(JsonObject s, String me, String other) {
        JsonArray messages = new JsonArray(), users = new JsonArray();
        int viewed = 0;
        List<JsonObject> thread = newestFirst(s.getAsJsonArray("private_messages"));
        for (JsonObject m : thread) {
            if (!(me.equals(str(m, "from")) && other.equals(str(m, "to")) || other.equals(str(m, "from")) && me.equals(str(m, "to")))) continue;
            JsonObject e = new JsonObject();
            e.addProperty("Message_GUID", str(m, "guid"));
            e.addProperty("Text", str(m, "text"));
            e.addProperty("From_User_ID", PatientApi.userId(s, str(m, "from")));
            e.addProperty("Create_Date", ts(time(m, "")));
            if (m.get("read").getAsBoolean()) {
                JsonObject v = new JsonObject();
                v.addProperty("Viewed_Message_ID", ++viewed);
                e.add("UserViewedMessage", v);
            }
            messages.add(e);
            if (me.equals(str(m, "to"))) m.addProperty("read", true);
        }
        for (String guid : new String[]{me, other}) {
            JsonObject user = account(s, guid), e = new JsonObject();
            e.addProperty("User_ID", PatientApi.userId(s, guid));
            e.addProperty("External_GUID", guid);
            e.addProperty("Screen_Name", user == null ? "" : str(user, "screen_name"));
            if (user != null) e.add("ProfileImage", image(user));
            users.add(e);
        }
        JsonObject data = new JsonObject(), o = new JsonObject();
        data.add("messages", messages);
        data.add("users", users);
        o.addProperty("success", true);
        o.add("data", data);
        return o;
    }

    static JsonObject send(JsonObject s, String from, String to, String text) {
        JsonObject m = message(from, text, false);
        m.addProperty("to", to);
        s.getAsJsonArray("private_messages").add(m);
        return m;
    }

    // Every group topic's messages, newest first, each with its topic and group.
    static JsonObject groupMessages(JsonObject s) {
        JsonArray out = new JsonArray();
        for (JsonObject m : newestFirst(groupMessageList(s))) {
            JsonObject e = new JsonObject(), group = new JsonObject(), gm = new JsonObject();
            e.addProperty("message_guid", str(m, "guid"));
            e.addProperty("is_unread_flag", m.get("read").getAsBoolean() ? "n" : "y");
            e.addProperty("text", str(m, "text"));
            e.addProperty("date", ts(time(m, "")));
            group.addProperty("topic_title", str(m, "topic_title"));
            group.addProperty("topic_guid", str(m, "topic_guid"));
            group.addProperty("group_guid", str(m, "group_guid"));
            group.addProperty("is_closed", m.get("closed").getAsBoolean() ? "1" : "0");
            gm.add("group", group);
            e.add("group_messages", gm);
            out.add(e);
        }
        JsonObject messages = Backend.status(true), conv = new JsonObject(), o = new JsonObject();
        messages.add("message", out);
        conv.add("messages", messages);
        o.add("conversations", conv);
        return o;
    }

    // One topic's messages, newest first; from now on they count as read.
    static JsonObject topicThread(JsonObject s, String topicGuid) {
        JsonArray messages = new JsonArray();
        JsonObject data = new JsonObject(), o = new JsonObject(), topic = null;
        for (JsonObject g : each(s.getAsJsonArray("groups"))) {
            for (JsonObject t : each(g.getAsJsonArray("topics"))) if (t.get("guid").getAsString().equals(topicGuid)) topic = t;
        }
        if (topic != null) {
            for (JsonObject m : newestFirst(topic.getAsJsonArray("messages"))) {
                JsonObject e = new JsonObject(), user = account(s, str(m, "from")), from = new JsonObject();
                e.addProperty("Message_GUID", str(m, "guid"));
                e.addProperty("Text", str(m, "text"));
                from.addProperty("External_GUID", str(m, "from"));
                from.addProperty("Screen_Name", user == null ? "" : str(user, "screen_name"));
                if (user != null) from.add("ProfileImage", image(user));
                e.add("From_User", from);
                e.addProperty("Create_Date", ts(time(m, "")));
                messages.add(e);
                m.addProperty("read", true);
            }
            data.add("topic_closed", topic.get("closed"));
            syncUnread(s);
        }
        data.add("messages", messages);
        o.addProperty("success", topic != null);
        o.add("data", data);
        return o;
    }

    // Sends to a topic of the group; a topic guid that is not there ("newTopic") starts a topic with the given title.
    static JsonObject sendToGroup(JsonObject s, String groupGuid, String topicGuid, JsonObject body) {
        JsonObject group = Backend.find(s.getAsJsonArray("groups"), "guid", groupGuid), o = new JsonObject();
        JsonObject topic = group == null ? null : Backend.find(group.getAsJsonArray("topics"), "guid", topicGuid);
        if (group != null && topic == null) {
            topic = new JsonObject();
            topic.addProperty("guid", UUID.randomUUID().toString());
            topic.addProperty("title", str(body, "topic_title"));
            topic.addProperty("closed", false);
            topic.add("messages", new JsonArray());
            group.getAsJsonArray("topics").add(topic);
        }
        if (topic == null || topic.get("closed").getAsBoolean()) {
            o.addProperty("success", false);
            return o;
        }
        JsonObject m = message(str(body, "user_guid"), str(body, "text"), true);
        topic.getAsJsonArray("messages").add(m);
        o = sent(m);
        o.getAsJsonObject("data").add("topic_guid", topic.get("guid"));
        return o;
    }

    // The message a notification names, with its topic for a group message.
    static Object messageInfo(JsonObject s, String guid) {
        JsonObject m = null;
        for (JsonObject e : allMessages(s)) if (guid.equals(str(e, "guid"))) m = e;
        if (m == null) return new Reply(404, Backend.status(false));
        JsonObject e = new JsonObject(), user = account(s, str(m, "from")), o = new JsonObject();
        e.addProperty("message_guid", guid);
        e.addProperty("message_type", m.has("to") ? "private" : "group");
        e.addProperty("from_user_guid", str(m, "from"));
        e.addProperty("from_user_screenname", user == null ? "" : str(user, "screen_name"));
        e.addProperty("text", str(m, "text"));
        e.addProperty("date", ts(time(m, "")));
        if (m.has("to")) {
            e.addProperty("to_user_guid", str(m, "to"));
        } else {
            for (JsonObject g : each(s.getAsJsonArray("groups"))) {
                for (JsonObject t : each(g.getAsJsonArray("topics"))) {
                    if (t.getAsJsonArray("messages").contains(m)) {
                        JsonObject group = new JsonObject();
                        group.add("group_guid", g.get("guid"));
                        group.add("topic_title", t.get("title"));
                        group.add("topic_guid", t.get("guid"));
                        e.add("group", group);
                    }
                }
            }
        }
        o.add("message", e);
        return o;
    }

    // Copies of the group messages carrying their topic's guid, title and closed flag and their group's guid.
    static JsonArray groupMessageList(JsonObject s) {
        JsonArray out = new JsonArray();
        for (JsonObject g : each(s.getAsJsonArray("groups"))) {
            for (JsonObject t : each(g.getAsJsonArray("topics"))) {
                for (JsonObject m : each(t.getAsJsonArray("messages"))) {
                    JsonObject c = m.deepCopy();
                    c.add("topic_guid", t.get("guid"));
                    c.add("topic_title", t.get("title"));
                    c.add("closed", t.get("closed"));
                    c.add("group_guid", g.get("guid"));
                    out.add(c);
                }
            }
        }
        return out;
    }

    // Keeps each group's "unread" flag (which the groups list answers) in step with its messages.
    static void syncUnread(JsonObject s) {
        for (JsonObject g : each(s.getAsJsonArray("groups"))) {
            boolean unread = false;
            for (JsonObject t : each(g.getAsJsonArray("topics"))) {
                for (JsonObject m : each(t.getAsJsonArray("messages"))) unread |= !m.get("read").getAsBoolean();
            }
            g.addProperty("unread", unread);
        }
    }

    // The stored private and group messages themselves.
    static List<JsonObject> allMessages(JsonObject s) {
        List<JsonObject> l = each(s.getAsJsonArray("private_messages"));
        for (JsonObject g : each(s.getAsJsonArray("groups"))) {
            for (JsonObject t : each(g.getAsJsonArray("topics"))) l.addAll(each(t.getAsJsonArray("messages")));
        }
        return l;
    }

    static JsonObject message(String from, String text, boolean read) {
        JsonObject m = new JsonObject();
        m.addProperty("guid", UUID.randomUUID().toString());
        m.addProperty("from", from);
        m.addProperty("text", text);
        m.addProperty("at", System.currentTimeMillis());
        m.addProperty("read", read);
        return m;
    }

    static JsonObject sent(JsonObject m) {
        JsonObject o = ok(), data = new JsonObject();
        data.add("message_guid", m.get("guid"));
        o.add("data", data);
        return o;
    }

    static List<JsonObject> newestFirst(JsonArray a) {
        List<JsonObject> l = sorted(a, "");
        Collections.reverse(l);
        return l;
    }

    // The clinician or the patient with this guid, or null.
    static JsonObject account(JsonObject s, String guid) {
        JsonObject c = s.getAsJsonObject("clinician");
        return guid != null && guid.equals(str(c, "guid")) ? c : guid == null ? null : PatientApi.patient(s, guid);
    }

    static String picture(JsonObject user) {
        String p = str(user, user.has("picture") ? "picture" : "profile_image_url");
        return p == null ? "" : p;
    }

    static JsonObject image(JsonObject user) {
        JsonObject i = new JsonObject();
        i.addProperty("File_Name", picture(user));
        return i;
    }
}
