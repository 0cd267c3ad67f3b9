/*
 * Checks ResetActivity, reached from the login screen's reset button. It refuses to send while a
 * field is empty, leaving a fill_all toast and staying open; once both fields are filled it
 * records exactly one reset request carrying the username and agency in the stub backend, then
 * finishes. Pausing it while the request is still pending must close its progress dialog.
 */
package com.lorlavio.android.activities;

import static com.lorlavio.android.activities.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.lorlavio.android.AppTest;
import com.lorlavio.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ResetActivityTest extends AppTest {

    @Test
    public void resetRequestIsRecordedAndScreenCloses() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.reset).performClick();
        // Launched with the intent LoginActivity actually started, so the test covers the
        // navigation as well as the screen.
        ResetActivity reset = launch(ResetActivity.class, nextStarted(login));

        // Only the agency is filled, so the click must be rejected with the toast and the screen
        // must stay open.
        type(reset, R.id.confAgencyID, "northwind");
        reset.findViewById(R.id.reset_password).performClick();
        assertEquals(reset.getString(R.string.fill_all), ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());

        // Records the count first so that the new request is known to be at index before, whatever
        // earlier tests left in the list.
        int before = backend.list("reset_requests").size();
        type(reset, R.id.confUsername, "drsmith");
        reset.findViewById(R.id.reset_password).performClick();
        waitUntil(reset::isFinishing);
        assertEquals(before + 1, backend.list("reset_requests").size());
        JsonObject sent = backend.list("reset_requests").get(before).getAsJsonObject();
        assertEquals("drsmith", sent.get("username").getAsString());
        assertEquals("northwind", sent.get("agency").getAsString());
    }

    @Test
    public void leavingBeforeTheReplyClosesProgressDialog() {
        // Built through a controller rather than launch so the test can pause the activity while
        // the request is still pending.
        ActivityController<ResetActivity> screen = Robolectric.buildActivity(ResetActivity.class, new Intent()).setup();
        type(screen.get(), R.id.confAgencyID, "northwind");
        type(screen.get(), R.id.confUsername, "drsmith");
        screen.get().findViewById(R.id.reset_password).performClick();
        // Taken right after the click, while the reply is still pending, so the latest dialog is
        // the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        screen.pause();
        // Settling after the pause lets the activity's pause handling run before the dialog's
        // state is checked.
        settle();
        assertFalse(progress.isShowing());
    }
}
