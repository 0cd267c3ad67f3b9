/*
 * Tests the notes section of a participant profile against the backend stub. It covers
 * newest-first order and expand/collapse, and the new-note editor with its 500-character counter
 * and refusal of empty text. It also covers double-tap protection, a retry after a failed save,
 * and edit and delete round trips. The last test checks how a note's day is derived from the
 * server time in the device's zone. day builds the date prefix each row shows, and notes waits
 * until the profile is back and its list is laid out before rows are read.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.lorlavio.android.R;
import com.lorlavio.android.fragment.ParticipantProfile.ParticipantProfileMain;
import com.lorlavio.android.fragment.ParticipantProfile.PatientDetails.PatientDetails;
import com.lorlavio.android.fragment.ParticipantProfile.ProfileTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NotesTest extends ProfileTest {

    @Test
    public void notesShowNewestFirstAndExpandAndCollapse() {
        openProfile("Alex Carter");
        RecyclerView list = notes();
        assertEquals(List.of(day(1) + " - Reported use after a party. Follow up on Friday.",
                day(12) + " - Discussed triggers at work; agreed on a daily check-in plan.",
                day(40) + " - Intake done. Motivated, family support is strong."), rows(list));
        TextView first = list.getChildAt(0).findViewById(R.id.notes_text);
        // A note starts collapsed to three lines; each tap on its surface toggles between three
        // lines and unlimited.
        assertEquals(3, first.getMaxLines());
        list.getChildAt(0).findViewById(R.id.notes_surface).performClick();
        assertEquals(Integer.MAX_VALUE, first.getMaxLines());
        list.getChildAt(0).findViewById(R.id.notes_surface).performClick();
        assertEquals(3, first.getMaxLines());
    }

    @Test
    public void newNoteIsCountedRefusedWhenEmptyAndKeptWhenSaved() {
        openProfile("Alex Carter").getView().findViewById(R.id.notes_add).performClick();
        waitUntil(() -> current(main) instanceof EditNote);
        View v = current(main).getView();
        EditText text = v.findViewById(R.id.edit_note_text);
        assertEquals("New Note", main.title_upper.getText().toString());
        // The counter shows the characters left, 500 minus the text length.
        assertEquals("500", text(v, R.id.edit_note_counter));
        // 501 NUL characters replaced by 'a' give one character over the limit, so the counter
        // reads -1 and the save button is hidden.
        text.setText(new String(new char[501]).replace('\0', 'a'));
        assertEquals("-1", text(v, R.id.edit_note_counter));
        assertEquals(View.GONE, v.findViewById(R.id.edit_note_save).getVisibility());
        text.setText("");
        assertEquals(View.VISIBLE, v.findViewById(R.id.edit_note_save).getVisibility());
        v.findViewById(R.id.edit_note_save).performClick();
        waitUntil(() -> true);
        assertTrue(current(main) instanceof EditNote);
        // The backend still holds its four notes, so the empty note was not sent and the editor
        // stays open.
        assertEquals(4, backend.list("notes").size());

        text.setText("Called family; next session Monday.");
        // The 35-character note leaves 500 - 35 = 465.
        assertEquals("465", text(v, R.id.edit_note_counter));
        // A second tap while it is being saved sends nothing more.
        v.findViewById(R.id.edit_note_save).performClick();
        // Two taps in a row must add just one note: the backend count goes from 4 to 5.
        v.findViewById(R.id.edit_note_save).performClick();
        RecyclerView list = notes();
        assertEquals(day(0) + " - Called family; next session Monday.", rows(list).get(0));
        assertEquals(5, backend.list("notes").size());
    }

    @Test
    public void noteNotSavedStaysOnScreenForAnotherTry() {
        openProfile("Alex Carter").getView().findViewById(R.id.notes_add).performClick();
        waitUntil(() -> current(main) instanceof EditNote);
        View v = current(main).getView();
        ((EditText) v.findViewById(R.id.edit_note_text)).setText("Called family.");
        // Removing the notes list from the backend state makes the save fail; the editor stays
        // open with the server_error toast until the list is put back and saving is tried again.
        JsonElement notes = backend.state.remove("notes");
        v.findViewById(R.id.edit_note_save).performClick();
        settle();
        assertTrue(current(main) instanceof EditNote);
        assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        backend.state.add("notes", notes);
        v.findViewById(R.id.edit_note_save).performClick();
        assertEquals(day(0) + " - Called family.", rows(notes()).get(0));
    }

    @Test
    public void noteEditedAndDeletedIsKeptByTheBackend() {
        openProfile("Alex Carter");
        RecyclerView list = notes();
        list.getChildAt(2).findViewById(R.id.notes_edit_button).performClick();
        waitUntil(() -> current(main) instanceof EditNote);
        View v = current(main).getView();
        assertEquals("Edit Note", main.title_upper.getText().toString());
        // The editor opens on the oldest note's 49 characters, so the counter starts at 451.
        assertEquals(String.valueOf(500 - "Intake done. Motivated, family support is strong.".length()), text(v, R.id.edit_note_counter));
        ((EditText) v.findViewById(R.id.edit_note_text)).setText("Intake done. Family support is strong.");
        v.findViewById(R.id.edit_note_save).performClick();
        list = notes();
        assertEquals(day(40) + " - Intake done. Family support is strong.", rows(list).get(2));

        list.getChildAt(0).findViewById(R.id.notes_delete_button).performClick();
        // The deleted row leaves the list at once, while the backend count drops to three only
        // later.
        assertEquals(2, list.getAdapter().getItemCount());
        waitUntil(() -> backend.list("notes").size() == 3);
        // The next load, back from the details screen, no longer has it.
        current(main).getView().findViewById(R.id.patientInfo).performClick();
        waitUntil(() -> current(main) instanceof PatientDetails && text(current(main).getView(), R.id.tvCurrentLOC).equals("Outpatient"));
        main.left_upper.performClick();
        list = notes();
        assertEquals(2, rows(list).size());
        assertTrue(rows(list).get(0).endsWith("Discussed triggers at work; agreed on a daily check-in plan."));
        for (JsonElement n : backend.list("notes")) {
            // The newest note, the one deleted above, carries Notes_ID 3.
            assertTrue(n.getAsJsonObject().get("Notes_ID").getAsInt() != 3);
        }
    }

    @Test
    public void noteDayIsTheServersUtcTimeInTheDevicesZone() {
        // 02:00 UTC is the evening before in New York, 12:30 UTC (noon hour) that morning.
        for (JsonElement n : backend.list("notes")) {
            int id = n.getAsJsonObject().get("Notes_ID").getAsInt();
            // Only notes 2 and 3 get fixed server times, given as epoch milliseconds in UTC.
            if (id == 2 || id == 3) n.getAsJsonObject().addProperty("at", id == 2 ? 1767702600000L : 1767664800000L);
        }
        TimeZone device = TimeZone.getDefault();
        // The default zone is changed for this test only and restored in the finally block, so
        // later tests keep the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            openProfile("Alex Carter");
            // Row 0 is the note still dated relative to now; rows 1 and 2 are the two with fixed
            // times.
            assertEquals(List.of("January 6 2026 - Discussed triggers at work; agreed on a daily check-in plan.",
                    "January 5 2026 - Reported use after a party. Follow up on Friday."), rows(notes()).subList(1, 3));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /** The laid-out notes list of the profile shown (once it is back from a note). */
    private RecyclerView notes() {
        // The wait needs the profile to be the current screen with its notes fragment laid out and
        // at least one row.
        waitUntil(() -> current(main) instanceof ParticipantProfileMain && notesFragment() != null
                && notesFragment().getView() != null && ((RecyclerView) notesFragment().getView().findViewById(R.id.notes_list)).getChildCount() > 0);
        return notesFragment().getView().findViewById(R.id.notes_list);
    }

    private Notes notesFragment() {
        // The cast assumes the current fragment is the profile, which notes has already waited
        // for.
        return (Notes) current(main).getChildFragmentManager().findFragmentById(R.id.pp_notes);
    }

    private static List<String> rows(RecyclerView list) {
        List<String> l = new ArrayList<>();
        // Only laid-out children are read, so the result holds the rows currently on screen.
        for (int i = 0; i < list.getChildCount(); i++) l.add(text(list.getChildAt(i), R.id.notes_text));
        return l;
    }

    /** A note's day as shown: the server's UTC time in the device's zone. */
    private static String day(int daysAgo) {
        // Locale.US keeps month names in English; because 86400000L is a long, daysAgo is
        // multiplied as a long and cannot overflow.
        SimpleDateFormat f = new SimpleDateFormat("MMMM d yyyy", Locale.US);
        return f.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }
}
