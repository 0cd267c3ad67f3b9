/*
 * Robolectric tests that reach a patient's profile screen by several routes: the patient list, the
 * red pin list, a beacon notification and the profile card on a message. Each test checks that the
 * profile shows the right patient. openProfile from the ProfileTest base sets the shared main
 * activity field, and every later step acts on that activity. One test leaves the profile for the
 * details and conversation screens and comes back; another recreates the activity and finds the
 * profile on the new one.
 */
package com.lorlavio.android.fragment.ParticipantProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.fragment.Messaging.MessageFragment;
import com.lorlavio.android.fragment.ParticipantProfile.PatientDetails.PatientDetails;
import com.lorlavio.android.fragment.RedPin;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ParticipantProfileMainTest extends ProfileTest {

    @Test
    public void fromPatientListShowsPatientAndOpensDetailsAndConversation() {
        View v = openProfile("Alex Carter").getView();
        assertEquals("Alex Carter", text(v, R.id.pp_full_name));
        assertEquals("alexc", text(v, R.id.pp_user_name));
        // The current level of care comes with the graph data: Outpatient since 40 days ago.
        waitUntil(() -> text(v, R.id.pp_loc).equals("Outpatient"));
        // The L suffix keeps the product in long: 40 * 86400000 is 3,456,000,000 ms, which would
        // overflow an int. The result is formatted in the device's zone as a two-digit year.
        String start = new SimpleDateFormat("MM/dd/yy").format(new Date(System.currentTimeMillis() - 40 * 86400000L));
        assertEquals("Start Date: " + start, text(v, R.id.pp_date));
        ImageView picture = v.findViewById(R.id.pp_user_image);
        // The picture counts as loaded only once its drawable is no longer built from the default
        // profile image resource.
        waitUntil(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.default_profile_image);

        v.findViewById(R.id.infoCircle).performClick();
        // The class check alone is not enough; the wait also needs the details view to read the
        // current level of care.
        waitUntil(() -> current(main) instanceof PatientDetails && text(current(main).getView(), R.id.tvCurrentLOC).equals("Outpatient"));
        main.left_upper.performClick();
        waitUntil(() -> current(main) instanceof ParticipantProfileMain);
        // Back on the kept profile, its graph and notes show once, and the graph fills in the new view's level of care.
        View back = current(main).getView();
        waitUntil(() -> text(back, R.id.pp_loc).equals("Outpatient"));
        assertEquals(2, current(main).getChildFragmentManager().getFragments().size());
        // One child in the graph container means a single graph is attached to the reused view.
        assertEquals(1, ((ViewGroup) back.findViewById(R.id.pp_graph)).getChildCount());

        main.right_upper.performClick();
        waitUntil(() -> current(main) instanceof MessageFragment);
        // The conversation receives the guid as a char array argument, so it is turned into a
        // String before it is compared with ALEX.
        assertEquals(ALEX, new String(current(main).getArguments().getCharArray("guid")));
    }

    @Test
    public void profileTurnedWithTheDeviceShowsThePatientAgain() {
        openProfile("Alex Carter");
        settle();
        main.recreate();
        settle();
        // After recreate, main still points at the old instance, so the new activity is looked up
        // among the resumed activities.
        MainActivity turned = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a instanceof MainActivity).findFirst().get();
        waitUntil(() -> current(turned) instanceof ParticipantProfileMain && text(current(turned).getView(), R.id.pp_loc).equals("Outpatient"));
        assertEquals("Alex Carter", text(current(turned).getView(), R.id.pp_full_name));
    }

    @Test
    public void redPinBeaconAndMessageProfileCardOpenTheProfile() throws Exception {
        main = startPastPin();
        main.onRedPinClick();
        // pinRow returns null until the pin list is laid out, so the wait can poll it safely after
        // the RedPin check short-circuits.
        waitUntil(() -> current(main) instanceof RedPin && pinRow("morgand") != null);
        pinRow("morgand").findViewById(R.id.rrp_user_picture).performClick();
        waitUntil(() -> current(main) instanceof ParticipantProfileMain);
        assertEquals("Morgan Diaz", text(current(main).getView(), R.id.pp_full_name));

        // The notification names a beacon location and targets Alex by guid in target1.
        main.navFromNotification(new JSONObject().put("location", "beacon").put("target1", ALEX));
        waitUntil(() -> current(main) instanceof ParticipantProfileMain && current(main).getView() != null
                && text(current(main).getView(), R.id.pp_full_name).equals("Alex Carter"));

        // The conversation with Alex; the tap on his picture by a message shows his card, whose name opens the profile.
        main.right_upper.performClick();
        waitUntil(() -> current(main) instanceof MessageFragment);
        RecyclerView messages = current(main).getView().findViewById(R.id.messages_recycler);
        // A one-slot array lets the lambda hand back the found row, because captured locals must
        // be effectively final.
        View[] row = new View[1];
        waitUntil(() -> (row[0] = child(messages, R.id.message_text, "I made it to my meeting")) != null);
        // The tap is repeated on every check until a dialog is showing.
        waitUntil(() -> {
            row[0].findViewById(R.id.message_profile_picture_left).performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        View card = ShadowDialog.getLatestDialog().findViewById(R.id.tv_name);
        // The name is read through the dialog's root view, which the text helper searches.
        assertEquals("Alex Carter", text(card.getRootView(), R.id.tv_name));
        card.performClick();
        waitUntil(() -> current(main) instanceof ParticipantProfileMain);
        assertTrue(text(current(main).getView(), R.id.pp_user_name).equals("alexc"));
    }

    private View pinRow(String screenName) {
        // Returns null when the current view has no pin list, so callers can poll before the list
        // exists.
        RecyclerView list = current(main).getView().findViewById(R.id.pin_list);
        return list == null ? null : child(list, R.id.rrp_user_screen_name, screenName);
    }
}
