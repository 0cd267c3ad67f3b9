/*
 * Exercises the Approval fragment's sign-up list against the stub backend. Rows are listed newest
 * first, each fetches the program options and shows the backend's default, and expanding a row
 * allows approving with that default or a program picked from the list. Approval turns the sign-up
 * into a patient and opens ApprovalDialog to enter details now or later, including after the
 * dialog is rebuilt from its class and arguments. Denial removes the sign-up, and when the sign-up
 * is gone from the backend, approval or denial fails with a server_error toast and the row stays.
 * The helpers poll with waitUntil, because every backend call completes later.
 */
package com.lorlavio.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlavio.android.R;
import com.lorlavio.android.fragment.ParticipantProfile.PatientDetails.PatientEditDetails;
import com.lorlavio.android.util.HelperFunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import java.util.Arrays;
import java.util.Calendar;

import stubs.Backend;

public class ApprovalTest extends ScreenTest {

    @Test
    public void approvesWithProgramOffersDetailsAndDenies() {
        // A deep copy of the second sign-up with its own id and names, so editing it leaves the
        // original row's data unchanged.
        JsonObject riley = backend.list("signups").get(1).getAsJsonObject().deepCopy();
        riley.addProperty("SignUp_ID", 503);
        riley.addProperty("First_Name", "Riley");
        riley.addProperty("Username", "rileyb");
        riley.addProperty("days_ago", 8);
        // The list keeps this object itself, so later edits to riley change what the backend
        // serves.
        backend.list("signups").add(riley);
        home();
        // Created at 12:30 eight days ago, an hour the list shows as it is.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DATE, -8);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 30);
        noon.set(Calendar.SECOND, 1);
        // Elapsed days as a fraction: if it is now 14:30, the creation time is 8 days and 2 hours
        // back, giving about 8.083.
        riley.addProperty("days_ago", (System.currentTimeMillis() - noon.getTimeInMillis()) / 86400000.0);
        RecyclerView list = open(R.id.menu_approval, Approval.class).getView().findViewById(R.id.approvals_list);
        expect(list, "Jordan Lee", "Casey Brooks", "Riley Brooks");
        // The expected time text comes from the app's own formatter applied to the minute-precise
        // creation time, so the row must show that exact hour and minute.
        assertEquals(HelperFunctions.dateFormatting(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(noon.getTime()), true),
                text(row(list, R.id.appr_name, "Riley Brooks"), R.id.appr_time));
        // The name must end left of where the time starts in the first row, so the two views do
        // not overlap.
        assertTrue(list.getChildAt(0).findViewById(R.id.appr_name).getRight() < list.getChildAt(0).findViewById(R.id.appr_time).getLeft());

        // Each row fetches the programs (all let finish) and shows the backend's default.
        waitUntil(() -> texts(list, R.id.textdialog).equals(Arrays.asList("Seeking Safety", "Seeking Safety", "Seeking Safety")));
        // Lets the remaining program fetches finish so none lands during the steps below.
        settle();

        // The newest sign-up, approved with that default program; the details are left for later.
        View jordan = row(list, R.id.appr_name, "Jordan Lee");
        jordan.findViewById(R.id.appr_surface).performClick();
        // Tapping the row's surface expands its lower part, which holds the program choice and the
        // buttons.
        assertEquals(View.VISIBLE, jordan.findViewById(R.id.appr_lower).getVisibility());
        assertEquals(View.VISIBLE, jordan.findViewById(R.id.lletherpay).getVisibility());
        jordan.findViewById(R.id.approve_bttn).performClick();
        // Approving without a choice sends the default program, whose id is 1.
        approved("Jordan Lee", 1);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        done.findViewById(R.id.enterPatientInfoLater).performClick();
        // Choosing to enter the details later closes the dialog.
        assertEquals(false, done.isShowing());
        expect(list, "Casey Brooks", "Riley Brooks");

        // Another program chosen from the list, which offers the default first; the details entered now.
        View casey = row(list, R.id.appr_name, "Casey Brooks");
        AlertDialog programs = programPicker(casey);
        ListView options = programs.findViewById(R.id.lvPimCheck);
        waitUntil(() -> options.getChildCount() == 3);
        // The picker lists the default first, then No Program, then the remaining option.
        assertEquals("Seeking Safety No Program CBT4CBT", options.getAdapter().getItem(0) + " " + options.getAdapter().getItem(1) + " " + options.getAdapter().getItem(2));
        options.performItemClick(options.getChildAt(2), 2, 2);
        // The neutral button confirms the checked program and writes it into the row.
        programs.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("CBT4CBT", text(casey, R.id.textdialog));
        casey.findViewById(R.id.approve_bttn).performClick();
        JsonObject patient = approved("Casey Brooks", 2);
        // Riley's row, where Casey's was, shows the default program, not Casey's choice.
        expect(list, "Riley Brooks");
        // The row Casey's approval vacated now shows Riley, with the default program and not the
        // choice made there.
        assertEquals("Seeking Safety", text(row(list, R.id.appr_name, "Riley Brooks"), R.id.textdialog));
        // The details entered from the dialog as the framework makes it anew after a rotation: from its class and arguments.
        DialogFragment offered = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        offered.dismiss();
        // Fragment.instantiate rebuilds from the class name and arguments alone, so the dialog
        // must carry the patient in its arguments to open the right edit screen.
        DialogFragment recreated = (DialogFragment) android.app.Fragment.instantiate(main, ApprovalDialog.class.getName(), offered.getArguments());
        recreated.show(main.getFragmentManager(), "dialog");
        main.getFragmentManager().executePendingTransactions();
        recreated.getDialog().findViewById(R.id.enterPatientInfoNow).performClick();
        PatientEditDetails edit = shown(PatientEditDetails.class);
        assertEquals(patient.get("guid").getAsString(), edit.getArguments().getString("guid"));
        assertEquals("Casey Brooks caseyb", edit.getArguments().getString("full_name") + " " + edit.getArguments().getString("screen_name"));

        // Back on the list, which the backend now gives with one sign-up: deny removes it there.
        main.onBackPressed();
        RecyclerView rest = shown(Approval.class).getView().findViewById(R.id.approvals_list);
        expect(rest, "Riley Brooks");
        View rileyRow = row(rest, R.id.appr_name, "Riley Brooks");
        rileyRow.findViewById(R.id.appr_surface).performClick();
        // Refused while the sign-up is away from the backend: the row stays, with the error.
        backend.list("signups").remove(riley);
        rileyRow.findViewById(R.id.deny_bttn).performClick();
        waitUntil(() -> main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        expect(rest, "Riley Brooks");
        // Put back, the sign-up can be denied: the backend list and the rows both empty, and no
        // patient is created.
        backend.list("signups").add(riley);
        rileyRow.findViewById(R.id.deny_bttn).performClick();
        waitUntil(() -> backend.list("signups").size() == 0 && rest.getChildCount() == 0);
        assertNull(Backend.find(backend.list("patients"), "full_name", "Riley Brooks"));
    }

    @Test
    public void programPickedFarDownTheListIsSentAndAFailedApprovalKeepsTheRow() {
        JsonArray offered = backend.state.getAsJsonObject("etherapy").getAsJsonArray("program_options");
        // Eighteen more programs, ids 3 to 20, make the picker long enough to need scrolling.
        for (int id = 3; id <= 20; id++) {
            JsonObject program = new JsonObject();
            program.addProperty("Etherapy_Program_ID", id);
            program.addProperty("Value", "Program " + id);
            offered.add(program);
        }
        home();
        RecyclerView list = open(R.id.menu_approval, Approval.class).getView().findViewById(R.id.approvals_list);
        expect(list, "Jordan Lee", "Casey Brooks");
        waitUntil(() -> texts(list, R.id.textdialog).equals(Arrays.asList("Seeking Safety", "Seeking Safety")));
        settle();

        // The list scrolled to its end, the last row tapped.
        View jordan = row(list, R.id.appr_name, "Jordan Lee");
        AlertDialog programs = programPicker(jordan);
        ListView options = programs.findViewById(R.id.lvPimCheck);
        options.setSelection(options.getCount() - 1);
        // Waits until the list has actually scrolled, with the first row off screen and the last
        // row visible, before clicking.
        waitUntil(() -> options.getFirstVisiblePosition() > 0 && options.getLastVisiblePosition() == options.getCount() - 1);
        // The click uses the last visible child and the last position, so the program sent comes
        // from the adapter position, not the child index.
        options.performItemClick(options.getChildAt(options.getChildCount() - 1), options.getCount() - 1, 0);
        programs.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("Program 20", text(jordan, R.id.textdialog));
        jordan.findViewById(R.id.approve_bttn).performClick();
        approved("Jordan Lee", 20);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.enterPatientInfoLater).performClick();

        // Casey's sign-up gone from the backend (approved elsewhere): the approval fails, and the row stays.
        backend.list("signups").remove(Backend.find(backend.list("signups"), "Username", "caseyb"));
        View casey = row(list, R.id.appr_name, "Casey Brooks");
        casey.findViewById(R.id.appr_surface).performClick();
        // The approval fails because the sign-up no longer exists on the backend.
        casey.findViewById(R.id.approve_bttn).performClick();
        waitUntil(() -> main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        expect(list, "Casey Brooks");
    }

    /** Opens the row, then its program picker, as a user taps them. */
    private static AlertDialog programPicker(View row) {
        row.findViewById(R.id.appr_surface).performClick();
        row.findViewById(R.id.imageButton).performClick();
        // Waits for the latest alert dialog to be the picker, since earlier alert dialogs in the
        // test lack the list view.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvPimCheck) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the backend to make the sign-up a patient in that program and for the dialog offering its details. */
    private JsonObject approved(String fullName, int program) {
        // The dialog offering the details signals that the approval reply has arrived, so the
        // backend can be checked afterwards.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.enterPatientInfoNow) != null);
        JsonObject patient = Backend.find(backend.list("patients"), "full_name", fullName);
        assertEquals(program, patient.get("etherapy_program").getAsInt());
        // The sign-up must be gone, found by the Username that matches the new patient's
        // screen_name.
        assertNull(Backend.find(backend.list("signups"), "Username", patient.get("screen_name").getAsString()));
        return patient;
    }

    private static void expect(RecyclerView list, String... names) {
        // Compares the names of the displayed rows, in order and exactly, so a leftover or missing
        // row keeps the wait going.
        waitUntil(() -> texts(list, R.id.appr_name).equals(Arrays.asList(names)));
    }
}
