package com.lorlavio.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lorlavio.android.R;
import com.lorlavio.android.fragment.ParticipantProfile.PatientDetails.PatientEditDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubs.Backend;

public class ApprovalTest extends ScreenTest {

    @Test
    public void approvesWithProgramOffersDetailsAndDenies() {
        JsonObject riley = backend.list("signups").get(1).getAsJsonObject().deepCopy();
        riley.addProperty("SignUp_ID", 503);
        riley.addProperty("First_Name", "Riley");
        riley.addProperty("Username", "rileyb");
        riley.addProperty("days_ago", 8);
        backend.list("signups").add(riley);
        home();
        RecyclerView list = open(R.id.menu_approval, Approval.class).getView().findViewById(R.id.approvals_list);
        expect(list, "Jordan Lee", "Casey Brooks", "Riley Brooks");
        assertTrue(list.getChildAt(0).findViewById(R.id.appr_name).getRight() < list.getChildAt(0).findViewById(R.id.appr_time).getLeft());

        // Each row fetches the programs (all let finish) and shows the backend's default.
        waitUntil(() -> texts(list, R.id.textdialog).equals(Arrays.asList("Seeking Safety", "Seeking Safety", "Seeking Safety")));
        settle();

        // The newest sign-up, approved with that default program; the details are left for later.
        View jordan = row(list, R.id.appr_name, "Jordan Lee");
        jordan.findViewById(R.id.appr_surface).performClick();
        assertEquals(View.VISIBLE, jordan.findViewById(R.id.appr_lower).getVisibility());
        assertEquals(View.VISIBLE, jordan.findViewById(R.id.lletherpay).getVisibility());
        jordan.findViewById(R.id.approve_bttn).performClick();
        approved("Jordan Lee", 1);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        done.findViewById(R.id.enterPatientInfoLater).performClick();
        assertEquals(false, done.isShowing());
        expect(list, "Casey Brooks", "Riley Brooks");

        // Another program chosen from the list, which offers the default first; the details entered now.
        View casey = row(list, R.id.appr_name, "Casey Brooks");
        casey.findViewById(R.id.appr_surface).performClick();
        casey.findViewById(R.id.imageButton).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvPimCheck) != null);
        AlertDialog programs = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = programs.findViewById(R.id.lvPimCheck);
        waitUntil(() -> options.getChildCount() == 3);
        assertEquals("Seeking Safety No Program CBT4CBT", options.getAdapter().getItem(0) + " " + options.getAdapter().getItem(1) + " " + options.getAdapter().getItem(2));
        options.performItemClick(options.getChildAt(2), 2, 2);
        programs.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("CBT4CBT", text(casey, R.id.textdialog));
        casey.findViewById(R.id.approve_bttn).performClick();
        JsonObject patient = approved("Casey Brooks", 2);
        // Riley's row, where Casey's was, shows the default program, not Casey's choice.
        expect(list, "Riley Brooks");
        assertEquals("Seeking Safety", text(row(list, R.id.appr_name, "Riley Brooks"), R.id.textdialog));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.enterPatientInfoNow).performClick();
        PatientEditDetails edit = shown(PatientEditDetails.class);
        assertEquals(patient.get("guid").getAsString(), edit.getArguments().getString("guid"));
        assertEquals("Casey Brooks caseyb", edit.getArguments().getString("full_name") + " " + edit.getArguments().getString("screen_name"));

        // Back on the list, which the backend now gives with one sign-up: deny removes it there.
        main.onBackPressed();
        RecyclerView rest = shown(Approval.class).getView().findViewById(R.id.approvals_list);
        expect(rest, "Riley Brooks");
        View rileyRow = row(rest, R.id.appr_name, "Riley Brooks");
        rileyRow.findViewById(R.id.appr_surface).performClick();
        rileyRow.findViewById(R.id.deny_bttn).performClick();
        waitUntil(() -> backend.list("signups").size() == 0 && rest.getChildCount() == 0);
        assertNull(Backend.find(backend.list("patients"), "full_name", "Riley Brooks"));
    }

    /** Waits for the backend to make the sign-up a patient in that program and for the dialog offering its details. */
    private JsonObject approved(String fullName, int program) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.enterPatientInfoNow) != null);
        JsonObject patient = Backend.find(backend.list("patients"), "full_name", fullName);
        assertEquals(program, patient.get("etherapy_program").getAsInt());
        assertNull(Backend.find(backend.list("signups"), "Username", patient.get("screen_name").getAsString()));
        return patient;
    }

    private static void expect(RecyclerView list, String... names) {
        waitUntil(() -> texts(list, R.id.appr_name).equals(Arrays.asList(names)));
    }
}
