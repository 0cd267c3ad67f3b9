/*
 * Tests of the Settings screen, whose four switches stand for four notification keys. Each key is
 * stored both in the backend clinician's "settings" object and in the app's values read through
 * HelperFunctions. Leaving by the header's left button raises a dialog: the positive button saves
 * the switches and the negative one discards them. switches, stored and prefs each print one
 * boolean per key in KEYS order, separated by spaces, so one string compares all four at once.
 */
package com.lorlavio.android.fragment;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.lorlavio.android.R;
import com.lorlavio.android.util.HelperFunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends ScreenTest {
    /**
     * KEYS[i] pairs with SWITCHES[i]; the helpers rely on this shared order.
     */
    private static final String[] KEYS = {"New_Red_Pins", "Beacon_Press", "Messages", "User_Approvals"};
    private static final int[] SWITCHES = {R.id.toggle_red_pins, R.id.toggle_beacon, R.id.toggle_messages, R.id.toggle_approvals};

    @Test
    public void showsStoredValuesAndSavesOnlyWhenLeavingIsConfirmed() {
        JsonObject settings = backend.clinician().getAsJsonObject("settings");
        home();
        // The sign-in stored the backend's answer for three of them; approvals were not stored.
        View v = open(R.id.menu_settings, Settings.class).getView();
        assertEquals("true true true false", switches(v));
        assertEquals(View.VISIBLE, v.findViewById(R.id.requests_wrapper).getVisibility());

        // Leaving without confirming saves nothing.
        v.findViewById(R.id.toggle_red_pins).performClick();
        leave(DialogInterface.BUTTON_NEGATIVE);
        shown(Hamburger.class);
        // The backend still holds true for all four, approvals included.
        assertEquals("true true true true", stored(settings));
        // The trailing empty value is User_Approvals, which was never stored locally.
        assertEquals("true true true ", prefs());

        v = open(R.id.menu_settings, Settings.class).getView();
        assertEquals("true true true false", switches(v));
        // Messages is left as it was, so red pins and beacon flip to false and approvals flips to
        // true.
        for (int id : new int[]{R.id.toggle_red_pins, R.id.toggle_beacon, R.id.toggle_approvals}) {
            v.findViewById(id).performClick();
        }
        leave(DialogInterface.BUTTON_POSITIVE);
        shown(Hamburger.class);
        assertEquals("false false true true", stored(settings));
        assertEquals("false false true true", prefs());
        // Reopening the screen shows the saved values.
        assertEquals("false false true true", switches(open(R.id.menu_settings, Settings.class).getView()));
    }

    @Test
    public void pausingTheAppOnSettingsNeitherSavesNorLeaves() {
        home();
        View v = open(R.id.menu_settings, Settings.class).getView();
        v.findViewById(R.id.toggle_red_pins).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        settle();
        // A pause and resume neither leaves the screen nor saves the pending toggle to the
        // backend.
        assertEquals(true, current(main) instanceof Settings);
        assertEquals("true true true true", stored(backend.clinician().getAsJsonObject("settings")));
    }

    private void leave(int button) {
        // On Settings, the header's left button raises the leave dialog instead of going straight
        // to the menu.
        main.left_upper.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private static String switches(View v) {
        StringBuilder sb = new StringBuilder();
        for (int id : SWITCHES) {
            sb.append(sb.length() > 0 ? " " : "").append(((Switch) v.findViewById(id)).isChecked());
        }
        return sb.toString();
    }

    private static String stored(JsonObject settings) {
        StringBuilder sb = new StringBuilder();
        for (String key : KEYS) {
            sb.append(sb.length() > 0 ? " " : "").append(settings.get(key).getAsBoolean());
        }
        return sb.toString();
    }

    private String prefs() {
        StringBuilder sb = new StringBuilder();
        for (String key : KEYS) {
            sb.append(sb.length() > 0 ? " " : "").append(HelperFunctions.getValue(main, key));
        }
        return sb.toString();
    }
}
