/*
 * Tests the conversation screen: loading a thread, sending, receiving live socket.io messages, the
 * sender's profile card, messaging all patients at once, and leaving the app while a load or send
 * is pending. Static helpers open a conversation, wait for its loaded RecyclerView, and type and
 * send. Another helper holds the app's AsyncTasks on the serial executor, so a test can pause the
 * activity before they run. A Member joins the same socket room as the app, so a test can see what
 * the app emits and push messages into the open thread. MessagesMainTest and SubjectsTest reuse
 * these helpers.
 */
package com.lorlavio.android.fragment.Messaging;

import static com.lorlavio.android.fragment.Messaging.MessagesMainTest.ALEX;
import static com.lorlavio.android.fragment.Messaging.MessagesMainTest.MORGAN;
import static com.lorlavio.android.fragment.Messaging.MessagesMainTest.SAM;
import static com.lorlavio.android.fragment.Messaging.MessagesMainTest.list;
import static com.lorlavio.android.fragment.Messaging.MessagesMainTest.openMessages;
import static com.lorlavio.android.fragment.Messaging.MessagesMainTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlavio.android.R;
import com.lorlavio.android.AppTest;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.fragment.ParticipantProfile.ParticipantProfileMain;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;
import stubs.Backend;

public class MessageFragmentTest extends AppTest {

    /** Opens the messages screen and taps the conversation row i. */
    static MessageFragment openConversation(MainActivity main, int i) {
        MessagesMainFragment messages = openMessages(main);
        row(list(messages, R.id.msg_indiv_fragment), i).performClick();
        return loaded(main);
    }

    /** Waits for the open conversation's messages. */
    static MessageFragment loaded(MainActivity main) {
        // The isRemoving check skips a fragment that is on its way out, so the returned screen is
        // the one that stays.
        waitUntil(() -> current(main) instanceof MessageFragment && recycler(main).getAdapter() != null
                && !((MessageFragment) current(main)).isRemoving());
        return (MessageFragment) current(main);
    }

    static RecyclerView recycler(MainActivity main) {
        return (RecyclerView) current(main).getView().findViewById(R.id.messages_recycler);
    }

    static int count(MainActivity main) {
        return recycler(main).getAdapter().getItemCount();
    }

    /** Types the text and taps send. */
    static void send(MainActivity main, String text) {
        View v = current(main).getView();
        ((EditText) v.findViewById(R.id.send_message_text)).setText(text);
        v.findViewById(R.id.message_send).performClick();
    }

    /** Holds the app's AsyncTasks, which run one at a time, until the latch is counted down. */
    static CountDownLatch holdTasks() {
        // The runnable takes the serial executor and blocks there, so every AsyncTask queued after
        // it waits; if the latch is never counted down, those tasks never run.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    /** A plain socket.io client, another member of a room: joins it and keeps what it receives. */
    static class Member {
        final Socket socket;
        final List<JSONObject> received = new CopyOnWriteArrayList<>();

        /**
         * Returns only once the socket is connected and the backend counts one more member in the
         * room.
         */
        Member(Backend backend, String room) throws Exception {
            socket = IO.socket("https://socket.sample-service.example");
            CountDownLatch connected = new CountDownLatch(1);
            socket.on(Socket.EVENT_CONNECT, a -> connected.countDown());
            // Kept in a CopyOnWriteArrayList because socket callbacks add to it from another
            // thread while the test reads it.
            socket.on("send:message", a -> received.add((JSONObject) a[0]));
            socket.connect();
            // Fails the test if no connection comes within 15 seconds.
            assertTrue(connected.await(15, TimeUnit.SECONDS));
            // The count is taken before joining because the app's own socket may already be in the
            // room; any rise means this member's join arrived.
            int before = backend.inRoom(room);
            socket.emit("join:room", room);
            waitUntil(() -> backend.inRoom(room) > before);
        }
    }

    /** The member sends the message live; waits for its row, checks that the row shows when it arrived, and returns it. */
    static View receiveLive(MainActivity main, Member from, JSONObject message) {
        SimpleDateFormat shown = new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.US);
        // The displayed time is taken before and after the message, so crossing a minute boundary
        // still passes: sent at 10:59:59, the row may show 10:59 or 11:00.
        String before = shown.format(new Date());
        int n = count(main);
        from.socket.emit("send:message", message);
        // Waits for exactly one new row; it sits at index n, the old count.
        waitUntil(() -> count(main) == n + 1);
        View row = row(recycler(main), n);
        assertTrue(Arrays.asList(before, shown.format(new Date())).contains(text(row, R.id.message_timestamp)));
        return row;
    }

    @Test
    public void privateConversationLoadsSendsAndReceivesLive() throws Exception {
        MainActivity main = startPastPin();
        MessageFragment convo = openConversation(main, 0);
        assertEquals("alexc", main.title_upper.getText().toString());
        // Opening the thread marks its stored message at index 2 read in the backend.
        assertTrue(backend.list("private_messages").get(2).getAsJsonObject().get("read").getAsBoolean());
        RecyclerView rv = recycler(main);
        assertEquals(3, count(main));
        assertEquals("Hi Dr. Smith, I made it to my meeting today.", text(row(rv, 0), R.id.message_text));
        View mine = row(rv, 1);
        assertEquals("Great work! How did it go?", text(mine, R.id.message_text));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ivSeenMessage).getVisibility());
        assertEquals(View.GONE, row(rv, 2).findViewById(R.id.ivSeenMessage).getVisibility());

        // The app's room for a private thread is my GUID, then _privatemessage_, then the
        // patient's GUID; one member there means the app joined before the test's member.
        String room = ME + "_privatemessage_" + ALEX;
        waitUntil(() -> backend.inRoom(room) == 1);
        Member alex = new Member(backend, room);
        JSONObject incoming = new JSONObject().put("text", "On my way").put("Conversation_GUID", room).put("isGroup", "n").put("name", "alexc").put("file", "");
        assertEquals("On my way", text(receiveLive(main, alex, incoming), R.id.message_text));

        send(main, "See you soon!");
        // Five rows: three loaded, one received live, one sent; the member must also have received
        // the sent text.
        waitUntil(() -> count(main) == 5 && !alex.received.isEmpty());
        assertEquals("See you soon!", text(row(rv, 4), R.id.message_text));
        assertEquals("See you soon!", alex.received.get(0).getString("text"));
        // The input is cleared after a send.
        assertEquals("", ((EditText) convo.getView().findViewById(R.id.send_message_text)).getText().toString());
        // The sent message is stored after the seeded ones, at index 5, with its text
        // percent-encoded, a space becoming %20.
        JsonObject kept = backend.list("private_messages").get(5).getAsJsonObject();
        assertEquals(ALEX, kept.get("to").getAsString());
        assertEquals("See%20you%20soon!", kept.get("text").getAsString());
        alex.socket.disconnect();

        // Back to the conversation list, whose first row must now show the message just sent.
        main.left_upper.performClick();
        waitUntil(() -> current(main) instanceof MessagesMainFragment && list(current(main), R.id.msg_indiv_fragment) != null
                && list(current(main), R.id.msg_indiv_fragment).getAdapter().getItemCount() == 2);
        assertEquals("See you soon!", text(row(list(current(main), R.id.msg_indiv_fragment), 0), R.id.msg_list_text));
    }

    @Test
    public void othersPictureShowsProfileCardWhoseNameOpensProfileAndItsMessageButton() {
        MainActivity main = startPastPin();
        openConversation(main, 0);
        View picture = row(recycler(main), 0).findViewById(R.id.message_profile_picture_left);
        // The click sits inside the condition, so it is repeated on each check until a dialog is
        // showing.
        waitUntil(() -> {
            picture.performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog card = ShadowDialog.getLatestDialog();
        TextView name = (TextView) card.findViewById(R.id.tv_name);
        assertEquals("Alex Carter", name.getText().toString());
        // Tapping the name must close the card and open the sender's profile, whose GUID is passed
        // as a char array argument.
        name.performClick();
        assertFalse(card.isShowing());
        waitUntil(() -> current(main) instanceof ParticipantProfileMain);
        assertEquals(ALEX, new String(current(main).getArguments().getCharArray("patient_guid")));

        // From the profile, the right button opens the same conversation again with its three
        // messages.
        main.right_upper.performClick();
        loaded(main);
        assertEquals("alexc", main.title_upper.getText().toString());
        assertEquals(3, count(main));
    }

    @Test
    public void allPatientsMessageGoesToEveryPatientAndCloses() {
        MainActivity main = startPastPin();
        MessagesMainFragment messages = openMessages(main);
        messages.getView().findViewById(R.id.msg_group_btn).performClick();
        // Row 2 of the groups tab is All Patients, which opens an empty thread.
        row(list(messages, R.id.msg_group_fragment), 2).performClick();
        waitUntil(() -> current(main) instanceof MessageFragment);
        View screen = current(main).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_messages).getVisibility());
        assertEquals("All Patients", text(screen, R.id.no_messages_name));
        // A send that fails is told and stays; the next one goes.
        JsonElement kept = backend.state.remove("private_messages");
        // The backend's message list was removed just above, so this send fails; the list is put
        // back unchanged before the retry.
        send(main, "Office closed Monday");
        waitUntil(() -> main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current(main) instanceof MessageFragment);
        backend.state.add("private_messages", kept);
        send(main, "Office closed Monday");
        // A successful send to all patients closes the thread and returns to the list.
        waitUntil(() -> current(main) instanceof MessagesMainFragment);
        JsonArray sent = backend.list("private_messages");
        // One stored message per patient: 5 seeded plus 3 sent gives 8, at indices 5 to 7.
        assertEquals(8, sent.size());
        Set<String> to = new HashSet<>();
        for (int i = 5; i < 8; i++) {
            JsonObject m = sent.get(i).getAsJsonObject();
            assertEquals(ME, m.get("from").getAsString());
            assertEquals("Office%20closed%20Monday", m.get("text").getAsString());
            to.add(m.get("to").getAsString());
        }
        // Compared as a set, so the order in which the three are stored does not matter.
        assertEquals(new HashSet<>(Arrays.asList(ALEX, MORGAN, SAM)), to);
    }

    /** An unread row's newest message is marked read before the thread loads, so the reply after mine shows mine seen. */
    @Test
    public void replyMarkedReadBeforeLoadingShowsMyEarlierMessageSeen() {
        // Adds the reply before the app starts, so the first list load already sees it.
        replyFromMorgan();
        MainActivity main = startPastPin();
        openConversation(main, 0);
        // The thread holding the newest message is now row 0.
        assertEquals("morgand", main.title_upper.getText().toString());
        RecyclerView rv = recycler(main);
        assertEquals(3, count(main));
        View mine = row(rv, 1);
        assertEquals("Friday at 2pm works. See you then.", text(mine, R.id.message_text));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ivSeenMessage).getVisibility());
    }

    /** Morgan's unread reply, the newest message: both conversations are unread. */
    void replyFromMorgan() {
        JsonObject reply = new JsonObject();
        reply.addProperty("guid", "a1b2c3d4-0000-4000-8000-000000000399");
        reply.addProperty("from", MORGAN);
        reply.addProperty("to", ME);
        reply.addProperty("text", "Thanks!");
        // A days_ago of 0.01 is about 14 minutes, which makes this the newest message.
        reply.addProperty("days_ago", 0.01);
        reply.addProperty("read", false);
        backend.list("private_messages").add(reply);
    }

    /** Two unread rows tapped quickly and the screen left before either opens: none opens. */
    @Test
    public void unreadRowsTappedQuicklyThenLeftOpenNothing() {
        replyFromMorgan();
        MainActivity main = startPastPin();
        RecyclerView rv = list(openMessages(main), R.id.msg_indiv_fragment);
        row(rv, 0).performClick();
        row(rv, 1).performClick();
        // Back is pressed before either tap's work finishes, and settle lets pending work run out
        // before the check.
        main.onBackPressed();
        settle();
        assertFalse(current(main) instanceof MessageFragment);
    }

    /** The app left until the held tasks have run, then shown again. */
    static void leaveUntilRun(MainActivity main, CountDownLatch hold) {
        // Pausing first means the released tasks finish while the activity is paused; resume then
        // shows it again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        hold.countDown();
        settle();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    /**
     * A live message while the thread still loads is left to the load; the app left then, the thread loads on return.
     * The app left while a message is sent, its dialog closes.
     */
    @Test
    public void threadLeftWhileLoadingOrSendingLoadsAndShowsNoDialogOnReturn() throws Exception {
        MainActivity main = startPastPin();
        MessagesMainFragment messages = openMessages(main);
        // Tasks are held before the tap, so the thread's load cannot finish while the live message
        // arrives.
        CountDownLatch hold = holdTasks();
        row(list(messages, R.id.msg_indiv_fragment), 1).performClick();
        String room = ME + "_privatemessage_" + MORGAN;
        waitUntil(() -> backend.inRoom(room) == 1 && current(main) instanceof MessageFragment && current(main).isResumed());
        Member morgan = new Member(backend, room);
        morgan.socket.emit("send:message", new JSONObject().put("text", "Hello?").put("Conversation_GUID", room).put("isGroup", "n").put("name", "morgand").put("file", ""));
        // Waits a second of wall time for the message to reach the app, since no row can be
        // awaited while the load is held.
        long delivered = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > delivered);
        morgan.socket.disconnect();

        leaveUntilRun(main, hold);
        loaded(main);
        // On return the thread loads with 2 rows, and no dialog is left showing.
        assertEquals(2, count(main));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A new hold keeps the send's task queued, so the app is left while the send is pending.
        hold = holdTasks();
        send(main, "Still there?");
        leaveUntilRun(main, hold);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
