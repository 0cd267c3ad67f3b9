/*
 * Tests the messages screen, which holds a conversations tab and a groups tab as child fragments,
 * each a RecyclerView. The tests cover the lists and unread marks, rebuilding after the app is
 * left, the add button, push notifications, and the conversation model's ordering and parceling.
 * The static helpers open the screen as the menu does, find a tab's list through the child
 * fragment manager, and lay a list out so one row can be read or clicked. The other messaging
 * tests import these helpers along with the three patient GUIDs.
 */
package com.lorlavio.android.fragment.Messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.lorlavio.android.AppTest;
import com.lorlavio.android.CompanionFcmMessageService;
import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.fragment.ParticipantGrid;
import com.lorlavio.android.models.ConversationModel;
import com.lorlavio.android.models.GroupModel;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesMainTest extends AppTest {
    /**
     * GUIDs of the three seeded patients, shared by the messaging tests.
     */
    static final String ALEX = "d1e2f3a4-0000-4000-8000-000000000101", MORGAN = "d1e2f3a4-0000-4000-8000-000000000102",
            SAM = "d1e2f3a4-0000-4000-8000-000000000103";

    /** Opens the messages screen as the menu does and waits for both tabs' lists. */
    static MessagesMainFragment openMessages(MainActivity main) {
        main.onMessagesClick();
        waitUntil(() -> current(main) instanceof MessagesMainFragment && list(current(main), R.id.msg_group_fragment) != null);
        return (MessagesMainFragment) current(main);
    }

    /** The list of the child fragment in the given container of f, or null before it is added. */
    static RecyclerView list(Fragment f, int container) {
        Fragment child = f.getChildFragmentManager().findFragmentById(container);
        // The child's root view is the list itself.
        return child == null ? null : (RecyclerView) child.getView();
    }

    /** Row i of a list, laid out first. */
    static View row(RecyclerView rv, int i) {
        // A RecyclerView creates view holders only once it is measured and laid out, and
        // findViewHolderForAdapterPosition returns null for a row that is not laid out. The fixed
        // 1080 by 4000 size leaves room for every row these tests read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }


    /** Family Support comes without a members object. */
    @Test
    public void listsConversationsAndGroupsWithUnreadMarks() {
        // Group 1, Family Support, loses its members object before start, so its size must read 0
        // members.
        backend.list("groups").get(1).getAsJsonObject().remove("members");
        MainActivity main = startPastPin();
        MessagesMainFragment messages = openMessages(main);
        View root = messages.getView();

        RecyclerView convos = list(messages, R.id.msg_indiv_fragment);
        assertEquals(2, convos.getAdapter().getItemCount());
        View alex = row(convos, 0), morgan = row(convos, 1);
        assertEquals("alexc", text(alex, R.id.msg_list_name));
        assertEquals("It went well, I spoke for the first time.", text(alex, R.id.msg_list_text));
        // A read row's unread dot is INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, alex.findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals("morgand", text(morgan, R.id.msg_list_name));
        assertEquals(View.INVISIBLE, morgan.findViewById(R.id.unreadIndicator).getVisibility());
        // The conversations tab's own mark shows, since one of its rows is unread.
        assertEquals(View.VISIBLE, root.findViewById(R.id.unreadIndividualIndicator).getVisibility());

        root.findViewById(R.id.msg_group_btn).performClick();
        // On the groups tab the add button is hidden.
        assertEquals(View.INVISIBLE, main.right_upper.getVisibility());
        RecyclerView groups = list(messages, R.id.msg_group_fragment);
        assertEquals(3, groups.getAdapter().getItemCount());
        View tuesday = row(groups, 0), family = row(groups, 1), all = row(groups, 2);
        assertEquals("Tuesday Group", text(tuesday, R.id.group_list_name));
        assertEquals("2 members", text(tuesday, R.id.group_list_size));
        assertEquals(View.VISIBLE, tuesday.findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals(View.INVISIBLE, family.findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals("0 members", text(family, R.id.group_list_size));
        assertEquals("All Patients", text(all, R.id.group_list_name));
        // All Patients counts every patient the activity holds.
        assertEquals(main.patients.size() + " members", text(all, R.id.group_list_size));
        assertEquals(View.VISIBLE, root.findViewById(R.id.unreadGroupIndicator).getVisibility());

        // A holder that showed the "All Patients" row shows the group picture again for a group.
        RecyclerView.ViewHolder holder = groups.getAdapter().createViewHolder(groups, 0);
        groups.getAdapter().bindViewHolder(holder, 2);
        groups.getAdapter().bindViewHolder(holder, 0);
        ImageView picture = (ImageView) holder.itemView.findViewById(R.id.group_profile_pic);
        assertEquals(R.drawable.group, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    /** Back from another app, each tab holds one list again. */
    @Test
    public void resumedScreenHoldsOneListPerTab() {
        MainActivity main = startPastPin();
        MessagesMainFragment messages = openMessages(main);
        Fragment groups = messages.getChildFragmentManager().findFragmentById(R.id.msg_group_fragment);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // The resume replaces the group list's fragment; waiting for a new instance means the
        // rebuild has run.
        waitUntil(() -> messages.getChildFragmentManager().findFragmentById(R.id.msg_group_fragment) != groups);
        for (int id : new int[]{R.id.msg_indiv_fragment, R.id.msg_group_fragment}) {
            // One child per container shows the new list replaced the old one rather than being
            // added beside it.
            assertEquals(1, ((ViewGroup) messages.getView().findViewById(id)).getChildCount());
        }
    }

    @Test
    public void adaptersBuiltWithoutAListShowTheRowsSetDataGives() {
        // Both adapters accept null lists at construction; setData alone decides the item count.
        ConversationRecycleAdapter convos = new ConversationRecycleAdapter(RuntimeEnvironment.getApplication(), null, null);
        convos.setData(Arrays.asList(new ConversationModel()));
        GroupsRecycleAdapter groups = new GroupsRecycleAdapter(RuntimeEnvironment.getApplication(), null, null);
        groups.setData(Arrays.asList(new GroupModel(), new GroupModel()));
        assertEquals(1, convos.getItemCount());
        assertEquals(2, groups.getItemCount());
    }

    @Test
    public void addButtonStartsConversationWithPatientFromList() {
        MainActivity main = startPastPin();
        openMessages(main);
        main.right_upper.performClick();
        // The add button on the messages screen opens the patient list.
        waitUntil(() -> current(main) instanceof ParticipantGrid && ((ListView) current(main).getView().findViewById(R.id.participants_listview)).getAdapter() != null);
        ListView patients = (ListView) current(main).getView().findViewById(R.id.participants_listview);
        for (int i = 0; i < patients.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view, and the one showing username samp has
            // its patient row clicked.
            View row = patients.getAdapter().getView(i, null, patients);
            if (text(row, R.id.patientUsername).equals("samp")) row.findViewById(R.id.rlPatient).performClick();
        }
        MessageFragment convo = MessageFragmentTest.loaded(main);
        assertEquals("samp", main.title_upper.getText().toString());
        // A new conversation starts empty; the first send adds one row and is stored after the
        // seeded messages, at index 5.
        assertEquals(0, MessageFragmentTest.count(main));
        MessageFragmentTest.send(main, "Welcome aboard");
        waitUntil(() -> MessageFragmentTest.count(main) == 1);
        JsonObject kept = backend.list("private_messages").get(5).getAsJsonObject();
        assertEquals(SAM, kept.get("to").getAsString());
        assertEquals("Welcome%20aboard", kept.get("text").getAsString());
    }

    @Test
    public void messageNotificationOpensItsConversationUnlessOpenAlready() throws Exception {
        MainActivity main = startPastPin();
        // The first push, while another screen is open, shows an alert titled by the push; its
        // positive button opens the conversation.
        notify(main, "a1b2c3d4-0000-4000-8000-000000000303", ALEX);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New message", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MessageFragmentTest.loaded(main);
        assertEquals("alexc", main.title_upper.getText().toString());
        // Opening through the push marks the same message read, as a tap on the row does.
        assertTrue(backend.list("private_messages").get(2).getAsJsonObject().get("read").getAsBoolean());
        assertEquals(3, MessageFragmentTest.count(main));

        Dialog latest = ShadowDialog.getLatestDialog();
        notify(main, "a1b2c3d4-0000-4000-8000-000000000301", ALEX);
        // A push for the conversation already open shows no new dialog.
        assertSame(latest, ShadowDialog.getLatestDialog());
        main.left_upper.performClick();
        waitUntil(() -> current(main) instanceof MessagesMainFragment);

        // This conversation GUID equals SubjectsTest's Weekend plans topic, so a push can open a
        // group topic too.
        notify(main, "a1b2c3d4-0000-4000-8000-000000000313", "f1a2b3c4-0000-4000-8000-000000000401");
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Weekend plans".equals(main.title_upper.getText().toString()) && current(main) instanceof MessageFragment);
        MessageFragmentTest.loaded(main);
        assertEquals(3, MessageFragmentTest.count(main));
    }

    @Test
    public void conversationsSortByTimeAndStayEqualThroughAParcel() {
        ConversationModel noon = conversation(ALEX, "2026-01-06T12:30:00.000"), morning = conversation(MORGAN, "2026-01-06T09:00:00.000"),
                undated = conversation(SAM, "");
        List<ConversationModel> l = new ArrayList<>(List.of(noon, undated, morning));
        // Sorted ascending by date, with the empty date first.
        Collections.sort(l);
        assertEquals(List.of(undated, morning, noon), l);
        Parcel p = Parcel.obtain();
        noon.writeToParcel(p, 0);
        // Rewinds so the creator reads from the start; equality after the round trip shows the
        // compared fields survive the parcel.
        p.setDataPosition(0);
        assertEquals(noon, ConversationModel.CREATOR.createFromParcel(p));
        p.recycle();
    }

    private static ConversationModel conversation(String subjectGuid, String date) {
        ConversationModel c = new ConversationModel();
        c.setSubjectGuid(subjectGuid);
        c.setDateStr(date);
        return c;
    }

    /** A push message of the given message as the FCM service gets it, handed on to the open MainActivity. */
    private static void notify(MainActivity main, String message, String conversation) {
        // target1 takes the message GUID and target2 the conversation GUID.
        Map<String, String> data = new HashMap<>();
        data.put("target1", message);
        data.put("target2", conversation);
        data.put("location", "messages");
        data.put("titleAndroid", "New message");
        Robolectric.setupService(CompanionFcmMessageService.class).onMessageReceived(new RemoteMessage(data));
        // Idling the main looper runs whatever the service posted, before the test looks for a
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
