/*
 * Drives a forced password change from sign-in to the next sign-in. The change screen refuses bad
 * input by toast, and the server refuses when the old password no longer matches. A good change
 * stores the new password on the backend and hands back a login intent. That intent signs in again
 * with the new password.
 */
package com.lorlavio.android.activities;

import static com.lorlavio.android.activities.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorlavio.android.AppTest;
import com.lorlavio.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePassActivityTest extends AppTest {

    /**
     * Types the new password and its confirmation, then taps change_password; every case below
     * goes through this path.
     */
    private static void change(ChangePassActivity screen, String newPass, String confirm) {
        type(screen, R.id.newPass, newPass);
        type(screen, R.id.confNewPass, confirm);
        screen.findViewById(R.id.change_password).performClick();
    }

    @Test
    public void newPasswordIsStoredAndSignedInWith() {
        // The server asks for a new password at sign-in (token_type "CPW").
        backend.clinician().addProperty("change_password", true);
        LoginActivity login = launch(LoginActivity.class, new Intent());
        LoginActivityTest.signIn(login, "northwind", "drsmith", "Passw0rd!");
        ChangePassActivity screen = launch(ChangePassActivity.class, nextStarted(login));

        // Rows are new password, confirmation and expected toast; the toast is read straight after
        // the click with no wait, so these checks must stay synchronous and make no request.
        String[][] refused = {
                {"", "", screen.getString(R.string.fill_all)},
                {"N3w-Passw0rd", "N3w-Passw0rd?", screen.getString(R.string.mismatch_pass)},
                {"Ab1!", "Ab1!", "Password should be at least 8 characters long."},
                {"abcdefgh", "abcdefgh", "Password should contain at least one digit, UPPERCASE character,  SPECIAL CHARACTER ie. !,@"},
        };
        for (String[] c : refused) {
            change(screen, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        // The old password no longer holds (changed meanwhile): the server refuses, the user stays.
        backend.clinician().addProperty("password", "Other-Passw0rd1");
        change(screen, "N3w-Passw0rd", "N3w-Passw0rd");
        waitUntil(() -> screen.getString(R.string.auth_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Putting the old password back is what lets the next identical attempt succeed.
        backend.clinician().addProperty("password", "Passw0rd!");

        change(screen, "N3w-Passw0rd", "N3w-Passw0rd");
        Intent back = nextStarted(screen);
        assertTrue(screen.isFinishing());
        assertEquals("N3w-Passw0rd", backend.clinician().get("password").getAsString());
        assertTrue(back.getBooleanExtra("passwordChanged", false));
        // The returned intent signs in with the new password; reaching the License not found
        // toast, as an accepted sign-in does in LoginActivityTest, shows the server took it.
        launch(LoginActivity.class, back);
        waitUntil(() -> "License not found".equals(ShadowToast.getTextOfLatestToast()));
    }
}
