package com.lorlavio.android.fragment.Messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlavio.android.AppTest;
import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;

import org.junit.Test;

public class MessagesMainTest extends AppTest {
    static final String ALEX = "d1e2f3a4-0000-4000-8000-000000000101", MORGAN = "d1e2f3a4-0000-4000-8000-000000000102";

    /** Signs in, opens the messages screen as the menu does and waits for both tabs' lists. */
    static MessagesMainFragment openMessages(MainActivity main) {
        main.onMessagesClick();
        waitUntil(() -> current(main) instanceof MessagesMainFragment && list(current(main), R.id.msg_group_fragment) != null);
        return (MessagesMainFragment) current(main);
    }

    /** The RecyclerView of the child list in the given container of fragment f, or null before it is added. */
    static RecyclerView list(Fragment f, int container) {
        Fragment child = f.getChildFragmentManager().findFragmentById(container);
        return child == null || child.getView() == null ? null : (RecyclerView) ((ViewGroup) child.getView()).findViewById(container == R.id.msg_group_fragment ? R.id.group_list : R.id.convo_list);
    }

    /** Row i of a list, laid out first. */
    static View row(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsConversationsAndGroupsWithUnreadMarks() {
        MainActivity main = startPastPin();
        MessagesMainFragment messages = openMessages(main);
        View root = messages.getView();

        RecyclerView convos = list(messages, R.id.msg_indiv_fragment);
        assertEquals(2, convos.getAdapter().getItemCount());
        View alex = row(convos, 0), morgan = row(convos, 1);
        assertEquals("alexc", text(alex, R.id.msg_list_name));
        assertEquals("It went well, I spoke for the first time.", text(alex, R.id.msg_list_text));
        assertEquals(View.VISIBLE, alex.findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals("morgand", text(morgan, R.id.msg_list_name));
        assertEquals(View.INVISIBLE, morgan.findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.unreadIndividualIndicator).getVisibility());

        root.findViewById(R.id.msg_group_btn).performClick();
        assertEquals(View.INVISIBLE, main.right_upper.getVisibility());
        RecyclerView groups = list(messages, R.id.msg_group_fragment);
        assertEquals(3, groups.getAdapter().getItemCount());
        View tuesday = row(groups, 0), family = row(groups, 1), all = row(groups, 2);
        assertEquals("Tuesday Group", text(tuesday, R.id.group_list_name));
        assertEquals("2 members", text(tuesday, R.id.group_list_size));
        assertEquals(View.VISIBLE, tuesday.findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals(View.INVISIBLE, family.findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals("All Patients", text(all, R.id.group_list_name));
        assertEquals(main.patients.size() + " members", text(all, R.id.group_list_size));
        assertEquals(View.VISIBLE, root.findViewById(R.id.unreadGroupIndicator).getVisibility());
    }
}
