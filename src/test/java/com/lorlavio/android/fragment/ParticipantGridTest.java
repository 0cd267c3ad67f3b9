/*
 * Drives the participant list screen through the ScreenTest harness. The first test checks three
 * things. Rows are sorted by screen name whatever order the backend returns them in. The filter
 * buttons and the search box narrow the list together. Tapping a row opens either the profile or,
 * when the grid was reached from the messages screen, a conversation carrying that patient's guid.
 * The second test checks that a PatientModel holding only a guid and an empty id is found in a
 * HashSet containing the fully filled model.
 */
package com.lorlavio.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.lorlavio.android.R;
import com.lorlavio.android.fragment.Messaging.MessageFragment;
import com.lorlavio.android.fragment.Messaging.MessagesMainFragment;
import com.lorlavio.android.fragment.ParticipantProfile.ParticipantProfileMain;
import com.lorlavio.android.models.PatientModel;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ParticipantGridTest extends ScreenTest {
    /**
     * Guid of the second patient in sorted order; the profile and the message screen are both
     * expected to receive it as a char array argument.
     */
    private static final String MORGAN = "d1e2f3a4-0000-4000-8000-000000000102";

    @Test
    public void listsSortedFiltersSearchesAndOpensProfileOrMessage() {
        // The backend hands Alex out last; the list sorts by screen name.
        JsonArray patients = backend.list("patients");
        // Moving the first backend entry to the end breaks the seeded order, so the first expect
        // passes only if the fragment sorts the rows itself.
        patients.add(patients.remove(0));
        home();
        View v = open(R.id.menu_participants, ParticipantGrid.class).getView();
        ListView list = v.findViewById(R.id.participants_listview);
        expect(list, "Alex Carter", "Morgan Diaz", "Sam Patel");
        // buttons[i] pairs with lists[i]; each click replaces the previous filter rather than
        // adding to it, since Inactive right after Active shows only the inactive patient.
        int[] buttons = {R.id.btnActive, R.id.btnInactive, R.id.btnWeeklyTaken, R.id.btnWeeklyNotTaken, R.id.btnAll};
        String[][] lists = {{"Alex Carter", "Morgan Diaz"}, {"Sam Patel"}, {"Alex Carter"}, {"Morgan Diaz", "Sam Patel"},
                {"Alex Carter", "Morgan Diaz", "Sam Patel"}};
        for (int i = 0; i < buttons.length; i++) {
            v.findViewById(buttons[i]).performClick();
            expect(list, lists[i]);
        }

        // The search narrows by name within the chosen filter, typed before or after choosing it.
        v.findViewById(R.id.btnActive).performClick();
        // The search input only becomes visible after the icon is tapped, hence the visibility
        // check before any text is typed.
        v.findViewById(R.id.participants_search_icon).performClick();
        EditText search = v.findViewById(R.id.participants_search_input);
        assertEquals(View.VISIBLE, search.getVisibility());
        // "pat" matches only the inactive patient's surname, so under Active the list is empty:
        // the search works inside the filter, not across all patients.
        search.setText("pat");
        expect(list);
        search.setText("a");
        expect(list, "Alex Carter", "Morgan Diaz");
        search.setText("diaz");
        expect(list, "Morgan Diaz");
        // Switching the filter keeps the typed text, so "diaz" under Inactive matches nothing.
        v.findViewById(R.id.btnInactive).performClick();
        expect(list);
        search.setText("a");
        expect(list, "Sam Patel");

        // All three names contain "a", so every row shows even though the search text is still
        // set.
        v.findViewById(R.id.btnAll).performClick();
        expect(list, "Alex Carter", "Morgan Diaz", "Sam Patel");
        row(list, R.id.patientName, "Morgan Diaz").findViewById(R.id.rlPatient).performClick();
        assertEquals(MORGAN, new String(shown(ParticipantProfileMain.class).getArguments().getCharArray("patient_guid")));

        // Opened to start a message, a row opens the conversation with that patient.
        main.onBackPressed();
        main.onBackPressed();
        open(R.id.menu_messages, MessagesMainFragment.class);
        main.right_upper.performClick();
        // The list is looked up again because the grid now shown is a new fragment, opened from
        // the messages screen's upper right button.
        list = shown(ParticipantGrid.class).getView().findViewById(R.id.participants_listview);
        expect(list, "Alex Carter", "Morgan Diaz", "Sam Patel");
        row(list, R.id.patientName, "Morgan Diaz").findViewById(R.id.rlPatient).performClick();
        MessageFragment message = shown(MessageFragment.class);
        assertEquals(MORGAN, new String(message.getArguments().getCharArray("guid")));
        // The name argument is the patient's lowercase screen name, not the two-part display name
        // shown in the row.
        assertEquals("morgand", new String(message.getArguments().getCharArray("name")));
    }

    @Test
    public void patientLookedUpByGuidAloneIsFoundInAHashSet() {
        // As the screens look a patient up: the guid, with an empty id.
        PatientModel listed = new PatientModel(), probe = new PatientModel();
        listed.setGuid(MORGAN);
        listed.setId("2");
        probe.setGuid(MORGAN);
        probe.setId("");
        // Passes only if PatientModel's equals and hashCode treat the two models as equal even
        // though their ids differ.
        assertTrue(new HashSet<>(List.of(listed)).contains(probe));
    }

    /**
     * The names are compared in order, so the check covers sorting as well as membership; with no
     * names it waits for an empty list.
     */
    private static void expect(ListView list, String... names) {
        waitUntil(() -> texts(list, R.id.patientName).equals(Arrays.asList(names)));
    }
}
