/*
 * Robolectric tests for the patient details screen, its editor, the editor's level-of-care row
 * adapter and its picker dialogs. The helpers open Alex's details from his profile, open the
 * editor through the activity's upper-right text, and tick options in a PatientEditDialog before
 * confirming with its neutral button. Dates are set in the "Pick a Date" fragment. The tests
 * expect dates in two forms: seeded dates are whole days before now formatted in UTC, and picked
 * dates are device calendar days. The backend stub's state is read to check what was saved, and
 * entries are removed from it to make loads or saves fail.
 */
package com.lorlavio.android.fragment.ParticipantProfile.PatientDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlavio.android.R;
import com.lorlavio.android.models.LevelOfCareModel;
import com.lorlavio.android.fragment.ParticipantProfile.ProfileTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PatientDetailsTest extends ProfileTest {
    /**
     * Milliseconds in a day, kept as long so that values like 170 * DAY stay in range.
     */
    private static final long DAY = 86400000L;

    @Test
    public void detailsShowAssignmentsLevelsOfCareAndProgram() {
        View v = openDetails("CBT4CBT");
        assertEquals("Alex Carter", text(v, R.id.patientName));
        assertEquals("alexc", text(v, R.id.patientUsername));
        assertEquals("Blue Team", text(v, R.id.tvTeamAnswer));
        assertEquals("Tuesday Group", text(v, R.id.tvGroupsAnswer));
        assertEquals("Dr. Jane Smith", text(v, R.id.tvPrimaryStaffAnswer));
        assertEquals("Dr. Jane Smith, Alex Rivera", text(v, R.id.tvStaffAnswer));
        assertEquals("Blue Cross", text(v, R.id.tvPayerNameAnswer));
        assertEquals("Commercial", text(v, R.id.tvPayerTypeAnswer));
        assertEquals("Outpatient", text(v, R.id.tvCurrentLOC));
        // Seeded dates are whole days before now in UTC, so the current level shows the UTC date
        // from 40 days ago.
        assertEquals(seeded("MM/dd/yyyy", 40), text(v, R.id.tvCurrentCare));
        assertEquals(View.VISIBLE, v.findViewById(R.id.rlEtherapy).getVisibility());
        // Collapsed, the list shows the two most recent past levels. range(120, 40) gives the
        // older date first, then " - ", then the newer one.
        List<String> two = List.of("Intensive Outpatient " + range(120, 40), "Residential " + range(163, 120));
        assertEquals(two, levels(v));
        // The first tap adds the third and oldest level; the second tap collapses the list back to
        // two.
        v.findViewById(R.id.showMore).performClick();
        assertEquals(List.of(two.get(0), two.get(1), "Detox " + range(170, 163)), levels(v));
        v.findViewById(R.id.showMore).performClick();
        assertEquals(two, levels(v));
    }

    @Test
    public void editorPickersAndProgramAreSavedAndShownOnTheDetails() {
        openDetails("CBT4CBT");
        View e = openEditor();
        assertEquals("Blue Team", text(e, R.id.tvTeams));
        pick(e, R.id.tvTeams, "Green Team");
        assertEquals("Blue Team, Green Team", text(e, R.id.tvTeams));
        // Tuesday Group was already ticked, so ticking it again unticks it and leaves the field
        // empty.
        pick(e, R.id.tvGroups, "Tuesday Group");
        assertEquals("", text(e, R.id.tvGroups));
        pick(e, R.id.tvSupportStaff, "Sam Lee");
        pick(e, R.id.tvPrimaryStaff, "Alex Rivera");
        assertEquals("Alex Rivera", text(e, R.id.tvPrimaryStaff));
        pick(e, R.id.tvPayerType, "Government");
        pick(e, R.id.tvPayerName, "Aetna");
        assertEquals("Aetna", text(e, R.id.tvPayerName));
        Spinner program = e.findViewById(R.id.programSpinner);
        assertEquals("CBT4CBT", program.getSelectedItem());
        // Position 0 of the program spinner is the program that the details screen shows after
        // saving, Seeking Safety.
        program.setSelection(0);
        View v = save("Seeking Safety");
        assertEquals("Blue Team, Green Team", text(v, R.id.tvTeamAnswer));
        assertEquals("", text(v, R.id.tvGroupsAnswer));
        assertEquals("Alex Rivera", text(v, R.id.tvPrimaryStaffAnswer));
        assertEquals("Dr. Jane Smith, Alex Rivera, Sam Lee", text(v, R.id.tvStaffAnswer));
        assertEquals("Government", text(v, R.id.tvPayerTypeAnswer));
        assertEquals("Aetna", text(v, R.id.tvPayerNameAnswer));
    }

    @Test
    public void editorLevelsOfCareAndDatesAreSavedAndShownOnTheDetails() {
        openDetails("CBT4CBT");
        View e = openEditor();
        assertEquals("Outpatient", text(e, R.id.tvCurrentCareType));
        ListView rows = e.findViewById(R.id.lvLOC);
        // The three rows are the past levels seeded for Alex.
        assertEquals(3, rows.getAdapter().getCount());
        // A new current level: the old one is closed today and the new one starts 10 days ago.
        pick(e, R.id.tvCurrentCareType, "Residential");
        assertEquals("Residential", text(e, R.id.tvCurrentCareType));
        pickDate(e.findViewById(R.id.tvCurrentStart), 10);
        assertEquals(picked("MMMM dd, yyyy", 10), text(e, R.id.tvCurrentStart));
        // A past level added with its dates, another removed.
        e.findViewById(R.id.btnAddLOC).performClick();
        // The row added by the button is found by its text, Inpatient, and given start and end
        // dates.
        pickDate(row(rows, "Inpatient").findViewById(R.id.tvStart), 200);
        pickDate(row(rows, "Inpatient").findViewById(R.id.tvEnd), 190);
        assertEquals(picked("MMMM dd, yyyy", 190), text(row(rows, "Inpatient"), R.id.tvEnd));
        row(rows, "Detox").findViewById(R.id.closeLOC).performClick();
        waitUntil(() -> child(rows, R.id.tvLOC, "Detox") == null);

        View v = save("CBT4CBT");
        assertEquals("Residential", text(v, R.id.tvCurrentLOC));
        assertEquals(picked("MM/dd/yyyy", 10), text(v, R.id.tvCurrentCare));
        // The old current level is closed on the device's today; M gives the month without a
        // leading zero.
        String today = picked("M/dd/yyyy", 0);
        // The list is ordered newest first: Outpatient, which ended today, comes before the seeded
        // Intensive Outpatient row.
        List<String> two = List.of("Outpatient " + seeded("M/dd/yyyy", 40) + " - " + today, "Intensive Outpatient " + range(120, 40));
        assertEquals(two, levels(v));
        v.findViewById(R.id.showMore).performClick();
        assertEquals(List.of(two.get(0), two.get(1), "Residential " + range(163, 120),
                "Inpatient " + picked("M/dd/yyyy", 200) + " - " + picked("M/dd/yyyy", 190)), levels(v));
    }

    @Test
    public void editorGivenOnlyAPatientGuidLoadsAndSavesForThatPatient() {
        // The editor is opened directly with names and a guid, without going through the profile
        // or details screens.
        main = startPastPin();
        // As the approval dialog's "enter now" opens it, with names and a guid only.
        Bundle args = new Bundle();
        args.putString("guid", SAM);
        args.putString("full_name", "Sam Patel");
        args.putString("screen_name", "samp");
        PatientEditDetails editor = new PatientEditDetails();
        editor.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragHolder, editor).addToBackStack(null).commit();
        View e = editorView();
        assertEquals("Sam Patel", text(e, R.id.patientName));
        assertEquals("samp", text(e, R.id.patientUsername));
        assertEquals("Blue Team", text(e, R.id.tvTeams));
        assertEquals("Select one", text(e, R.id.tvCurrentCareType));
        // The counselor ticked last is sent, not the one listed last.
        pick(e, R.id.tvPrimaryStaff, "Alex Rivera", "Dr. Jane Smith", "Alex Rivera");
        pick(e, R.id.tvPayerName, "Medicaid");
        pick(e, R.id.tvCurrentCareType, "Detox");
        // The level options came with the screen: the picks stay shown and the programs are offered once.
        settle();
        assertEquals("Alex Rivera Medicaid", text(e, R.id.tvPrimaryStaff) + " " + text(e, R.id.tvPayerName));
        assertEquals(3, ((Spinner) e.findViewById(R.id.programSpinner)).getCount());
        pickDate(e.findViewById(R.id.tvCurrentStart), 3);
        main.right_upper_text.performClick();
        // The save is complete once the backend's patient_info has an entry keyed by SAM.
        waitUntil(() -> backend.state.getAsJsonObject("patient_info").has(SAM));
        JsonObject info = backend.state.getAsJsonObject("patient_info").getAsJsonObject(SAM);
        assertEquals(12, info.get("primary").getAsInt());
        assertEquals(3, info.get("payer_name_id").getAsInt());
        JsonObject care = info.getAsJsonArray("care").get(0).getAsJsonObject();
        assertEquals(1, care.get("level").getAsInt());
        assertEquals(true, care.get("current").getAsBoolean());
        // start_at is in milliseconds. Its UTC date must equal the device calendar date picked
        // three days ago.
        assertEquals(picked("yyyy-MM-dd", 3), utc("yyyy-MM-dd").format(new Date(care.get("start_at").getAsLong())));
    }

    @Test
    public void editorBuiltAgainFromItsParcelledArgumentsKeepsTheLevelsOfCare() {
        openDetails("CBT4CBT");
        openEditor();
        // As after the app's process was ended with the editor open: its arguments come back from a parcel.
        Parcel p = Parcel.obtain();
        p.writeBundle(current(main).getArguments());
        p.setDataPosition(0);
        PatientEditDetails editor = new PatientEditDetails();
        // The editor's class loader is passed so that the parcelled values can be rebuilt.
        editor.setArguments(p.readBundle(PatientEditDetails.class.getClassLoader()));
        // recycle hands the parcel back to its pool once the bundle has been read.
        p.recycle();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragHolder, editor).commit();
        waitUntil(() -> current(main) == editor);
        View e = editorView();
        assertEquals("Outpatient", text(e, R.id.tvCurrentCareType));
        assertEquals(3, ((ListView) e.findViewById(R.id.lvLOC)).getAdapter().getCount());
    }

    @Test
    public void editorWhoseLoadOrSaveFailsKeepsWorkingAndIsNotToldSaved() {
        openDetails("CBT4CBT");
        // Removing etherapy makes the editor's option load fail; the removed element is kept so it
        // can be put back before the save.
        JsonElement etherapy = backend.state.remove("etherapy");
        main.right_upper_text.performClick();
        waitUntil(() -> current(main) instanceof PatientEditDetails && current(main).getView() != null);
        settle();
        View e = current(main).getView();
        // The options did not load: a level of care can still be added.
        e.findViewById(R.id.btnAddLOC).performClick();
        // A count of 1 after one tap means the list started empty when the load failed.
        assertEquals(1, ((ListView) e.findViewById(R.id.lvLOC)).getAdapter().getCount());
        backend.state.add("etherapy", etherapy);
        // Without patient_info in the stub, the save fails and only the server error toast may
        // show.
        backend.state.remove("patient_info");
        main.right_upper_text.performClick();
        settle();
        assertFalse(ShadowToast.showedToast("Saved"));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.server_error)));
    }

    @Test
    public void editorShownAgainAfterAnotherScreenListsEachOptionOnce() {
        openDetails("CBT4CBT");
        openEditor();
        // Settings replaces the editor, and popping the back stack brings the editor back with a
        // new view.
        main.onSettingsClick();
        waitUntil(() -> !(current(main) instanceof PatientEditDetails));
        main.getSupportFragmentManager().popBackStack();
        View e = editorView();
        settle();
        // Three programs means the options were not added a second time when the view was rebuilt.
        assertEquals(3, ((Spinner) e.findViewById(R.id.programSpinner)).getCount());
        assertEquals("Blue Cross", text(e, R.id.tvPayerName));
    }

    @Test
    public void levelPickedOnARowAfterAPickInAnotherListIsTheOnlyOneTicked() {
        openDetails("CBT4CBT");
        View e = openEditor();
        ListView rows = e.findViewById(R.id.lvLOC);
        e.findViewById(R.id.btnAddLOC).performClick();
        pick(row(rows, "Inpatient"), R.id.tvLOC, "Detox");
        pick(e, R.id.tvCurrentCareType, "Residential");
        // The rows are rebuilt with the closed level in the fourth place, the added row's.
        waitUntil(() -> rows.getChildCount() == 4);
        View fourth = rows.getChildAt(3);
        pick(fourth, R.id.tvLOC, "Intensive Outpatient");
        // The row shows a single type, not a comma-separated list.
        assertEquals("Intensive Outpatient", text(fourth, R.id.tvLOC));
    }

    @Test
    public void levelRowsKeepTheirOwnTypeNoPickedEndAndCanBeRemoved() {
        main = startPastPin();
        LevelOfCareModel blank = new LevelOfCareModel(-1, "Detox", null, null, false);
        blank.setCareType("");
        // A row with id 7 and a type, followed by a row whose type was cleared to the empty
        // string.
        ArrayList<LevelOfCareModel> list = new ArrayList<>(List.of(new LevelOfCareModel(7, "Residential", null, null, false), blank));
        PatientEditLocAdapter adapter = new PatientEditLocAdapter(main, new ArrayList<>(), list);
        ListView lv = new ListView(main);
        lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lv.setAdapter(adapter);
        // A row without a type shows the prompt and keeps no type.
        View v = adapter.getView(1, null, lv);
        assertEquals("Select one", text(v, R.id.tvLOC));
        assertEquals("", blank.getCareType());
        // The same view bound to the first row then changes that row only.
        adapter.getView(0, v, lv);
        ((TextView) v.findViewById(R.id.tvLOC)).setText("Detox");
        // The text change reaches only row 0's model: "Detox" + " " + "" gives "Detox ".
        assertEquals("Detox ", list.get(0).getCareType() + " " + blank.getCareType());
        // The end-date picker closed without a date leaves no end.
        v.findViewById(R.id.tvEnd).performClick();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Pick a Date")).getDialog().cancel();
        waitUntil(() -> true);
        // Cancelling the date dialog must leave row 0 with no end date.
        assertNull(list.get(0).getEnd());
        v.findViewById(R.id.closeLOC).performClick();
        // The close button removes row 0 from the backing list, leaving only the blank row.
        assertEquals(List.of(blank), list);
    }

    @Test
    public void dialogsRecreatedByTheFrameworkOpenOnTheirDateOrNotAtAll() {
        main = startPastPin();
        // As on a rotation: built again through the empty constructor, with the arguments they had.
        Bundle args = PatientEditLocAdapter.DatePickerDialog.newInstance(day(3).getTime()).getArguments();
        // Building the fragment through its empty constructor with saved arguments, as the
        // framework does on recreation.
        DialogFragment picker = (DialogFragment) android.support.v4.app.Fragment.instantiate(main, PatientEditLocAdapter.DatePickerDialog.class.getName(), args);
        picker.show(main.getSupportFragmentManager(), "Pick a Date");
        main.getSupportFragmentManager().executePendingTransactions();
        // The restored picker must open on the date stored in its arguments, three days ago.
        assertEquals(day(3).get(Calendar.DAY_OF_MONTH), ((DatePickerDialog) picker.getDialog()).getDatePicker().getDayOfMonth());
        PatientEditDialog choices = new PatientEditDialog();
        choices.show(main.getFragmentManager(), "dialog");
        main.getFragmentManager().executePendingTransactions();
        // Shown without arguments, the options dialog creates no dialog.
        assertNull(choices.getDialog());
    }

    private static final String SAM = "d1e2f3a4-0000-4000-8000-000000000103";

    /** Alex's details, opened from his profile. */
    private View openDetails(String program) {
        // The profile's patient info button opens the details screen.
        openProfile("Alex Carter").getView().findViewById(R.id.patientInfo).performClick();
        return details(program);
    }

    /** The details screen shown, loaded up to the program. */
    private View details(String program) {
        // The program spinner reading the expected program marks the details as loaded; save
        // relies on this wait too.
        waitUntil(() -> current(main) instanceof PatientDetails && current(main).getView() != null
                && text(current(main).getView(), R.id.programSpinner).equals(program));
        return current(main).getView();
    }

    private View openEditor() {
        main.right_upper_text.performClick();
        return editorView();
    }

    private View editorView() {
        // The editor counts as ready once its level-of-care list has an adapter.
        waitUntil(() -> current(main) instanceof PatientEditDetails && current(main).getView() != null
                && ((ListView) current(main).getView().findViewById(R.id.lvLOC)).getAdapter() != null);
        return current(main).getView();
    }

    /** Saves; the details screen shown again. */
    private View save(String program) {
        main.right_upper_text.performClick();
        settle();
        // The latest toast must be "Saved" before the details screen is awaited again.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        return details(program);
    }

    /** The field's picker dialog: the options ticked or unticked, then "Save Changes". */
    private void pick(View editor, int field, String... options) {
        editor.findViewById(field).performClick();
        // Waits until a PatientEditDialog in the activity's framework fragment manager has a
        // showing dialog.
        AlertDialog d = (AlertDialog) shown(PatientEditDialog.class);
        ListView list = d.findViewById(R.id.lvPimCheck);
        for (String o : options) {
            View[] row = new View[1];
            // child matches by containment, so the first row whose checkbox text contains the
            // option is the one tapped.
            waitUntil(() -> (row[0] = child(list, R.id.cbDetail, o)) != null);
            row[0].findViewById(R.id.cbDetail).performClick();
        }
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Waiting for the dialog to close lets the picks reach the field before the next step
        // reads it.
        waitUntil(() -> !d.isShowing());
    }

    /** The date field's picker: that many days ago, then OK. */
    private void pickDate(View field, int daysAgo) {
        field.performClick();
        // The date picker is a support dialog fragment, found by its tag.
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Pick a Date");
        DatePickerDialog d = (DatePickerDialog) f.getDialog();
        Calendar c = day(daysAgo);
        // Calendar months start at 0, and updateDate takes them the same way, so the month is
        // passed through unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !d.isShowing());
    }

    private static View row(ListView rows, String level) {
        View[] row = new View[1];
        waitUntil(() -> (row[0] = child(rows, R.id.tvLOC, level)) != null);
        return row[0];
    }

    /** The rows of past levels of care on the details screen: type and dates. */
    private static List<String> levels(View details) {
        ListView lv = details.findViewById(R.id.lvLOC);
        List<String> l = new ArrayList<>();
        // Each row is built from the adapter with a null convert view, so rows are read even when
        // the list has not laid them out.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            l.add(text(row, R.id.tvLOCType) + " " + text(row, R.id.tvDate));
        }
        return l;
    }

    /**
     * Subtracting calendar days in the device's zone gives the device's date that many days ago,
     * which the pickers show.
     */
    private static Calendar day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c;
    }

    /** A date picked on the device, as shown. */
    private static String picked(String pattern, int daysAgo) {
        return new SimpleDateFormat(pattern).format(day(daysAgo).getTime());
    }

    /** A seeded date: the server's calendar day (UTC), as shown. */
    private static String seeded(String pattern, int daysAgo) {
        // For 40 days this is 3,456,000,000 ms before now, formatted as a UTC date to match the
        // dates the backend stub seeded.
        return utc(pattern).format(new Date(System.currentTimeMillis() - daysAgo * DAY));
    }

    private static String range(int from, int to) {
        // For example, range(163, 120) gives the UTC date 163 days ago, " - ", then the UTC date
        // 120 days ago.
        return seeded("M/dd/yyyy", from) + " - " + seeded("M/dd/yyyy", to);
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Fixing the zone to UTC makes the formatted day independent of the device's zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
