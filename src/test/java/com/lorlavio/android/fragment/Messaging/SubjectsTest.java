/*
 * Tests a group's subjects screen and its topics. The tests cover listing subjects with unread and
 * closed marks, and opening a topic with sender names. They also cover sending and receiving in
 * the topic's socket room, a closed topic hiding its input, the screen built by its factory, and
 * creating a subject through its first message. Each topic's GUID serves as its socket room, and
 * stored topics are read back from the Tuesday group in the backend state.
 */
package com.lorlavio.android.fragment.Messaging;

import static com.lorlavio.android.fragment.Messaging.MessageFragmentTest.count;
import static com.lorlavio.android.fragment.Messaging.MessagesMainTest.MORGAN;
import static com.lorlavio.android.fragment.Messaging.MessageFragmentTest.loaded;
import static com.lorlavio.android.fragment.Messaging.MessageFragmentTest.receiveLive;
import static com.lorlavio.android.fragment.Messaging.MessageFragmentTest.recycler;
import static com.lorlavio.android.fragment.Messaging.MessageFragmentTest.send;
import static com.lorlavio.android.fragment.Messaging.MessagesMainTest.list;
import static com.lorlavio.android.fragment.Messaging.MessagesMainTest.openMessages;
import static com.lorlavio.android.fragment.Messaging.MessagesMainTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlavio.android.AppTest;
import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;

import stubs.Backend;

public class SubjectsTest extends AppTest {
    static final String TUESDAY = "e1f2a3b4-0000-4000-8000-000000000201", WEEKEND = "f1a2b3c4-0000-4000-8000-000000000401";

    /** Opens the messages screen, its groups tab and the first group (Tuesday Group); returns its subjects list. */
    static RecyclerView openGroup(MainActivity main) {
        MessagesMainFragment messages = openMessages(main);
        messages.getView().findViewById(R.id.msg_group_btn).performClick();
        row(list(messages, R.id.msg_group_fragment), 0).performClick();
        // The seeded Tuesday Group lists two subjects.
        return subjects(main, 2);
    }

    /** Waits for the subjects screen to list n subjects. */
    static RecyclerView subjects(MainActivity main, int n) {
        // Waits for the exact count, so a list that is still loading or stale does not pass.
        waitUntil(() -> current(main) instanceof SubjectsFragment && list(current(main), R.id.subject_list) != null
                && list(current(main), R.id.subject_list).getAdapter().getItemCount() == n);
        return list(current(main), R.id.subject_list);
    }

    JsonArray topics() {
        // Looks the group up in backend state on each call, so it reflects topics added during a
        // test.
        return Backend.find(backend.list("groups"), "guid", TUESDAY).getAsJsonArray("topics");
    }

    @Test
    public void groupSubjectsOpenTopicsWithNamesAndClosedTopicHidesInput() throws Exception {
        MainActivity main = startPastPin();
        RecyclerView subjects = openGroup(main);
        assertEquals("Tuesday Group", main.title_upper.getText().toString());
        View weekend = row(subjects, 0), welcome = row(subjects, 1);
        assertEquals("Weekend plans", text(weekend, R.id.msg_list_name));
        assertEquals(View.VISIBLE, weekend.findViewById(R.id.unreadIndicator).getVisibility());
        // The closed topic's row shows the closed notice in place of a last message.
        assertEquals("Closed to new messages", text(welcome, R.id.msg_list_text));

        weekend.performClick();
        loaded(main);
        JsonArray messages = topics().get(0).getAsJsonObject().getAsJsonArray("messages");
        // Opening the topic marks its message 2 read in the backend.
        assertTrue(messages.get(2).getAsJsonObject().get("read").getAsBoolean());
        RecyclerView rv = recycler(main);
        assertEquals(3, count(main));
        assertEquals("Anyone going to the Saturday meeting?", text(row(rv, 0), R.id.message_text));
        // Other members' names show with a trailing separator; my own message at row 1 hides the
        // name.
        assertEquals("alexc | ", text(row(rv, 0), R.id.message_screenname));
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.message_screenname).getVisibility());
        assertEquals("morgand | ", text(row(rv, 2), R.id.message_screenname));
        // A holder that showed my message shows another member's name again.
        RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(holder, 1);
        rv.getAdapter().bindViewHolder(holder, 2);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.message_screenname).getVisibility());

        // The app joins the topic's room first, so the member's join is counted on top of it.
        waitUntil(() -> backend.inRoom(WEEKEND) == 1);
        MessageFragmentTest.Member morgan = new MessageFragmentTest.Member(backend, WEEKEND);
        send(main, "Bring snacks");
        waitUntil(() -> count(main) == 4 && !morgan.received.isEmpty());
        // The app emits group sends with isGroup y, the topic GUID and my user GUID.
        assertEquals("y", morgan.received.get(0).getString("isGroup"));
        assertEquals(WEEKEND, morgan.received.get(0).getString("Conversation_GUID"));
        assertEquals(ME, morgan.received.get(0).getString("user_guid"));
        // A live message from another member binds its own sender and time.
        View live = receiveLive(main, morgan, new JSONObject().put("text", "See you all Saturday.").put("Conversation_GUID", WEEKEND)
                .put("isGroup", "y").put("name", "jordank").put("file", "").put("user_guid", MORGAN));
        // The name comes from the message's name field, even though its user_guid belongs to
        // another patient.
        assertEquals("jordank | ", text(live, R.id.message_screenname));
        morgan.socket.disconnect();
        // The sent message is stored fourth in the topic, after the three seeded ones, with
        // percent-encoded text.
        JsonObject kept = messages.get(3).getAsJsonObject();
        assertEquals(ME, kept.get("from").getAsString());
        assertEquals("Bring%20snacks", kept.get("text").getAsString());

        // Back to the subjects list, then into the second, closed topic.
        main.left_upper.performClick();
        row(subjects(main, 2), 1).performClick();
        loaded(main);
        View topic = current(main).getView();
        assertEquals("Welcome", main.title_upper.getText().toString());
        // A closed topic shows its notice and hides both the send button and the text field.
        assertEquals(View.VISIBLE, topic.findViewById(R.id.closedMsg).getVisibility());
        assertEquals(View.GONE, topic.findViewById(R.id.message_send).getVisibility());
        assertEquals(View.GONE, topic.findViewById(R.id.send_message_text).getVisibility());
    }

    /** The screen made by its factory lists its group's subjects, once again after the app was left. */
    @Test
    public void subjectsFromTheFactoryListAgainAfterTheAppIsLeft() {
        MainActivity main = startPastPin();
        // Built straight from the factory with a group GUID and title, not through the groups tab.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragHolder, SubjectsFragment.newInstance(TUESDAY, "Tuesday Group")).commit();
        subjects(main, 2);
        Fragment first = current(main).getChildFragmentManager().findFragmentById(R.id.subject_list);
        assertEquals("Tuesday Group", main.title_upper.getText().toString());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Pause and resume replace the subject list's fragment; waiting for a new one means the
        // rebuild ran.
        waitUntil(() -> current(main).getChildFragmentManager().findFragmentById(R.id.subject_list) != first);
        subjects(main, 2);
        // The relisted screen holds one list, not the old one beside the new.
        assertEquals(1, ((ViewGroup) current(main).getView().findViewById(R.id.subject_list)).getChildCount());
    }

    @Test
    public void newSubjectIsCreatedByItsFirstMessage() {
        MainActivity main = startPastPin();
        openGroup(main);
        // On the subjects screen, the right button opens the form for a new subject.
        main.right_upper.performClick();
        waitUntil(() -> current(main) instanceof CreateSubject && current(main).getView() != null);
        View form = current(main).getView();
        assertEquals("Tuesday Group", text(form, R.id.create_subject_group_name));
        ((EditText) form.findViewById(R.id.create_subject_name)).setText("Carpool");
        form.findViewById(R.id.create_subject_submit).performClick();
        loaded(main);
        // The new subject's thread opens empty.
        assertEquals(View.VISIBLE, current(main).getView().findViewById(R.id.no_messages).getVisibility());

        send(main, "Who needs a ride?");
        waitUntil(() -> count(main) == 1);
        // The first message creates the subject, stored as the third topic with its text
        // percent-encoded, ? becoming %3F.
        assertEquals(3, topics().size());
        JsonObject topic = topics().get(2).getAsJsonObject();
        assertEquals("Carpool", topic.get("title").getAsString());
        assertEquals("Who%20needs%20a%20ride%3F", topic.getAsJsonArray("messages").get(0).getAsJsonObject().get("text").getAsString());
        // The app then joins the new topic's room.
        waitUntil(() -> backend.inRoom(topic.get("guid").getAsString()) == 1);

        main.left_upper.performClick();
        RecyclerView subjects = subjects(main, 3);
        // The new subject is listed first, with its last message decoded for display.
        assertEquals("Carpool", text(row(subjects, 0), R.id.msg_list_name));
        assertEquals("Who needs a ride?", text(row(subjects, 0), R.id.msg_list_text));
    }
}
