/*
 * Exercises LoginActivity against the stub backend. It covers form checks and five wrong passwords
 * that disable the account, after which the right one is refused too. It also covers automatic
 * sign-in from password-change extras and a stored session whose EULA reply is unusable. Last, it
 * covers the support dialog's call, email and cancel buttons. The failure rounds depend on order:
 * each wrong attempt must come after the previous alert is dismissed.
 */
package com.lorlavio.android.activities;

import static com.lorlavio.android.activities.Screens.message;
import static com.lorlavio.android.activities.Screens.nextDialog;
import static com.lorlavio.android.activities.Screens.okay;
import static com.lorlavio.android.activities.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lorlavio.android.AppTest;
import com.lorlavio.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    /**
     * WRONG and DISABLED are compared whole against alert messages, so any change of wording in
     * the app breaks these tests.
     */
    private static final String WRONG = "Incorrect agency, username, or password";
    private static final String DISABLED = "After too many login attempts, your account has now been disabled. "
            + "Please contact your admin or Northwind Care to re-enable your account.";

    /**
     * Also used by ChangePassActivityTest to reach the change screen.
     */
    static void signIn(LoginActivity login, String agency, String username, String password) {
        type(login, R.id.agencyID, agency);
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.fab).performClick();
    }

    @Test
    public void signInFormAnswersEachCase() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // A username of one space counts as empty, so fill_all shows at once without any request.
        signIn(login, "northwind", " ", "Passw0rd!");
        assertEquals(login.getString(R.string.fill_all), ShadowToast.getTextOfLatestToast());

        signIn(login, "northwind", "drsmith", "Passw0rd!");
        // Correct credentials get past the server and stop at the license check, which the stub
        // fails with this toast; it marks an accepted sign-in.
        waitUntil(() -> "License not found".equals(ShadowToast.getTextOfLatestToast()));

        // alert carries the previous dialog into nextDialog, so each round reads the dialog its
        // own attempt opened.
        Dialog alert = null;
        for (int failure = 1; failure <= 5; failure++) {
            signIn(login, "northwind", "drsmith", "wrong");
            alert = nextDialog(alert);
            // Attempts one to four show WRONG and the fifth shows DISABLED; after each dismissal
            // all three fields must be empty.
            assertEquals(failure < 5 ? WRONG : DISABLED, message(alert));
            okay(alert);
            for (int id : new int[]{R.id.agencyID, R.id.username, R.id.password}) {
                assertEquals("", text(login.getWindow().getDecorView(), id));
            }
        }
        // Once disabled, the right password still gets DISABLED, so the lock outlasts the failed
        // attempts.
        signIn(login, "northwind", "drsmith", "Passw0rd!");
        assertEquals(DISABLED, message(nextDialog(alert)));
    }

    @Test
    public void signInAfterPasswordChangeRefusedClearsForm() {
        // The passwordChanged extra with credentials makes the screen sign in on its own at start;
        // the wrong password must bring WRONG and leave the password field empty.
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("passwordChanged", true)
                .putExtra("agency", "northwind").putExtra("username", "drsmith").putExtra("password", "wrong"));
        Dialog alert = nextDialog(null);
        assertEquals(WRONG, message(alert));
        okay(alert);
        assertEquals("", text(login.getWindow().getDecorView(), R.id.password));
    }

    @Test
    public void storedSessionWithBadEulaReplyLeavesFormUsable() {
        // With a stored session the screen checks the EULA itself; removing accepted_eula makes
        // that reply unusable. The test expects the server_error toast and no dialog left showing,
        // so the form stays usable.
        storeSession();
        backend.clinician().remove("accepted_eula");
        LoginActivity login = launch(LoginActivity.class, new Intent());
        settle();
        assertEquals(login.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void contactSupportCallsEmailsAndCancels() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.contact_support).performClick();
        Dialog support = ShadowDialog.getLatestDialog();
        TextView title = support.findViewById(android.R.id.title);
        assertEquals("Contact Support", title.getText().toString());
        assertTrue(title.isShown());

        // Each intent is read straight after its click, so both buttons must start their activity
        // synchronously.
        support.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100000", call.getDataString());

        support.findViewById(R.id.btnEmail).performClick();
        Intent email = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, email.getAction());
        assertEquals("mailto:support@companion.example", email.getDataString());

        // Cancel must dismiss the dialog without starting anything.
        support.findViewById(R.id.btnCancel).performClick();
        assertFalse(support.isShowing());
    }
}
