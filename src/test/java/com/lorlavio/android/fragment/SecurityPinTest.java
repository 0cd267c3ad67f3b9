/*
 * Tests of the SecurityPin dialog that MainActivity shows on its first resume after sign-in. The
 * tests cover choosing a new PIN, entering a stored one, and the forgot-PIN logout. lock puts the
 * wanted PIN (if any) on the backend's clinician record, then starts signed in. It waits for the
 * fragment tagged "dialog" and for its title, since the title shows whether the lock found a
 * stored PIN. enter types a PIN and submits it. The outcome is read from toasts and from the
 * clinician record.
 */
package com.lorlavio.android.fragment;

import static com.lorlavio.android.activities.Screens.message;
import static com.lorlavio.android.activities.Screens.nextDialog;
import static com.lorlavio.android.activities.Screens.okay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavio.android.AppTest;
import com.lorlavio.android.R;
import com.lorlavio.android.activities.LoginActivity;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.util.HelperFunctions;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class SecurityPinTest extends AppTest {

    /** MainActivity's first resume with the lock's own check of the backend done. */
    private SecurityPin lock(String pin, String title) {
        // With null the clinician has no PIN, so the lock asks for a new one under the title "New
        // Pin".
        if (pin != null) {
            backend.clinician().addProperty("pin", pin);
        }
        MainActivity main = startSignedIn();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        SecurityPin lock = (SecurityPin) main.getSupportFragmentManager().findFragmentByTag("dialog");
        waitUntil(() -> lock.getView() != null && title.equals(text(lock.getView(), R.id.title)));
        return lock;
    }

    private static void enter(SecurityPin lock, String pin) {
        View view = lock.getView();
        ((EditText) view.findViewById(R.id.pin_edit_text)).setText(pin);
        view.findViewById(R.id.submit_button).performClick();
    }

    @Test
    public void newPinIsChosenAndConfirmed() {
        SecurityPin lock = lock(null, "New Pin");
        // With no PIN stored there is nothing to forget, so the button is hidden; INVISIBLE still
        // keeps its space in the layout.
        assertEquals(View.INVISIBLE, lock.getView().findViewById(R.id.forgot_pin_button).getVisibility());
        // Two digits is below the four-digit minimum, so a toast rejects the entry.
        enter(lock, "12");
        assertEquals("The PIN must be between 4 and 8 digits", ShadowToast.getTextOfLatestToast());
        enter(lock, "2468");
        // A valid first entry switches the prompt to asking for the PIN again.
        assertEquals(lock.getString(R.string.reenter_pin), text(lock.getView(), R.id.reset_pin_textview));
        enter(lock, "1357");
        assertEquals("Your PIN's don't match", ShadowToast.getTextOfLatestToast());
        // The second entry matches the first, so the dialog closes and the backend stores "2468".
        enter(lock, "2468");
        waitUntil(() -> !lock.isAdded());
        assertEquals("2468", backend.clinician().get("pin").getAsString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a device does
    public void storedPinOpensTheLockOnlyWhenRight() {
        // Native graphics mode is needed for getLineCount to reflect real text measuring.
        SecurityPin lock = lock("1234", "Security PIN");
        // The lock is wide enough for its buttons: "FORGOT PIN?" keeps to one line, inside the dialog.
        TextView forgot = lock.getView().findViewById(R.id.forgot_pin_button);
        assertEquals(1, forgot.getLineCount());
        enter(lock, "9999");
        waitUntil(() -> "Incorrect Pin".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong PIN also empties the input field.
        assertEquals("", text(lock.getView(), R.id.pin_edit_text));
        enter(lock, "1234");
        waitUntil(() -> !lock.isAdded());
    }

    @Test
    public void forgotPinResetsItAndLogsOut() {
        SecurityPin lock = lock("1234", "Security PIN");
        lock.getView().findViewById(R.id.forgot_pin_button).performClick();
        Dialog confirm = nextDialog(null);
        assertEquals("Are you sure you want to logout?", message(confirm));
        okay(confirm);
        // The reminder is the dialog that follows the confirm.
        Dialog reminder = nextDialog(confirm);
        assertTrue(message(reminder).endsWith("NW-4821"));
        // Before the reminder is dismissed, the backend PIN is already JSON null and the
        // is_logged_in value is empty.
        assertTrue(backend.clinician().get("pin").isJsonNull());
        assertEquals("", HelperFunctions.getValue(lock.getActivity(), "is_logged_in"));
        okay(reminder);
        // Okaying the reminder starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(lock.getActivity()).getComponent().getClassName());
    }
}
