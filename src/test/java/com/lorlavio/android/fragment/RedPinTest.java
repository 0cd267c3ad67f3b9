/*
 * Robolectric tests of the red pin screen opened from the menu, run against the stubs.Backend
 * lists "red_pins" and "beacon_presses". Each step acts on the screen's views: the tabs, the
 * search box, the swipe-to-hide control on a row, and clear all behind the header's right button.
 * After each step, expect waits until the list rows, read as "name type", match a given sequence.
 * Backend lookups by pin_id confirm that hides and clears reached the backend. hide and expect are
 * the two helpers all three tests share.
 */
package com.lorlavio.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.daimajia.swipe.SwipeLayout;
import com.lorlavio.android.R;
import com.lorlavio.android.fragment.ParticipantProfile.ParticipantProfileMain;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stubs.Backend;

public class RedPinTest extends ScreenTest {

    @Test
    public void tabsListNewestFirstExpandSearchHideClearAndOpenProfile() {
        home();
        View v = open(R.id.menu_red_pin, RedPin.class).getView();
        RecyclerView list = v.findViewById(R.id.pin_list);
        // expect polls until the laid-out rows read exactly these pairs, in this order and no
        // others.
        expect(list, "alexc Reported Relapse", "morgand Missed Medication", "samp Inactivity");
        View alex = row(list, R.id.rrp_user_screen_name, "alexc");
        // Tapping a row's surface expands it and shows its lower part.
        alex.findViewById(R.id.surface).performClick();
        assertEquals(View.VISIBLE, alex.findViewById(R.id.rrp_lower).getVisibility());
        assertEquals("Used Drugs or Alcohol: Reported use after a party", text(alex, R.id.rrp_title) + ": " + text(alex, R.id.rrp_description));
        row(list, R.id.rrp_user_screen_name, "morgand").findViewById(R.id.surface).performClick();
        // A pin with no description shows this placeholder text.
        assertEquals("No description available", text(row(list, R.id.rrp_user_screen_name, "morgand"), R.id.rrp_description));

        v.findViewById(R.id.rrp_search_icon).performClick();
        EditText search = v.findViewById(R.id.rrp_search_input);
        // Search ignores case and matches the type as well as the name: "MISS" finds morgand's
        // "Missed Medication", while "sam" below finds samp by name.
        search.setText("MISS");
        expect(list, "morgand Missed Medication");
        search.setText("sam");
        expect(list, "samp Inactivity");
        search.setText("");
        expect(list, "alexc Reported Relapse", "morgand Missed Medication", "samp Inactivity");

        hide(list, "alexc");
        // Hiding alexc deletes pin_id 1 from the backend; waitUntil polls until that delete has
        // landed.
        waitUntil(() -> Backend.find(backend.list("red_pins"), "pin_id", "1") == null);
        expect(list, "morgand Missed Medication", "samp Inactivity");
        ((TabLayout) v.findViewById(R.id.feedTabs)).getTabAt(1).select();
        // Tab 1 lists beacon presses, whose rows all read "Recovery Help".
        expect(list, "morgand Recovery Help", "alexc Recovery Help");
        hide(list, "morgand");
        // In the beacon tab, morgand's row is pin_id 11.
        waitUntil(() -> Backend.find(backend.list("beacon_presses"), "pin_id", "11") == null);
        expect(list, "alexc Recovery Help");

        // The next load lists what the backend still holds.
        main.onBackPressed();
        // A fresh view loads from the backend, so both rows hidden earlier stay gone.
        v = open(R.id.menu_red_pin, RedPin.class).getView();
        RecyclerView reloaded = v.findViewById(R.id.pin_list);
        expect(reloaded, "morgand Missed Medication", "samp Inactivity");
        ((TabLayout) v.findViewById(R.id.feedTabs)).getTabAt(1).select();
        expect(reloaded, "alexc Recovery Help");

        // Clear all empties the shown tab on the backend.
        main.right_upper.performClick();
        // Item 0 of the clear-all dialog confirms the clear.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(() -> backend.list("beacon_presses").size() == 0 && reloaded.getChildCount() == 0);
        // Only the shown tab is cleared, so red pin 2 is still on the backend.
        assertNotNull(Backend.find(backend.list("red_pins"), "pin_id", "2"));

        ((TabLayout) v.findViewById(R.id.feedTabs)).getTabAt(0).select();
        expect(reloaded, "morgand Missed Medication", "samp Inactivity");
        row(reloaded, R.id.rrp_user_screen_name, "samp").findViewById(R.id.rrp_user_picture).performClick();
        // Tapping the picture opens the profile screen, with the patient's guid passed as a char
        // array under "patient_guid".
        assertEquals("d1e2f3a4-0000-4000-8000-000000000103", new String(shown(ParticipantProfileMain.class).getArguments().getCharArray("patient_guid")));
    }

    @Test
    public void hiddenAndClearedPinsStayGoneWhenSearching() {
        home();
        // Before the screen opens, pin 4 is given days_ago 2. With that, a search for "visit"
        // finds alexc's ER Visit, which the unsearched list does not show.
        Backend.find(backend.list("red_pins"), "pin_id", "4").addProperty("days_ago", 2);
        View v = open(R.id.menu_red_pin, RedPin.class).getView();
        RecyclerView list = v.findViewById(R.id.pin_list);
        v.findViewById(R.id.rrp_search_icon).performClick();
        EditText search = v.findViewById(R.id.rrp_search_input);
        // The pin a search found, hidden: the search stays applied, and clearing it shows the rest.
        search.setText("visit");
        expect(list, "alexc ER Visit");
        hide(list, "alexc");
        // settle lets the hide finish before the empty list is checked, so the pin cannot come
        // back late.
        settle();
        expect(list);
        search.setText("");
        expect(list, "alexc Reported Relapse", "morgand Missed Medication", "samp Inactivity");
        hide(list, "alexc");
        expect(list, "morgand Missed Medication", "samp Inactivity");
        // "a" matches both remaining names but not the hidden alexc pin.
        search.setText("a");
        expect(list, "morgand Missed Medication", "samp Inactivity");

        main.right_upper.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Clear all empties the list even while a search is applied, and removing the search
        // brings nothing back.
        expect(list);
        search.setText("");
        expect(list);
        assertEquals(View.VISIBLE, v.findViewById(R.id.rrp_no_pins).getVisibility());
    }

    @Test
    public void clearAllWorksAfterAStartWithoutConnection() {
        home();
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // A null network makes the screen load as if there were no connection; the saved info is
        // put back before clear all.
        shadowOf(cm).setActiveNetworkInfo(null);
        View v = open(R.id.menu_red_pin, RedPin.class).getView();
        shadowOf(cm).setActiveNetworkInfo(net);
        main.right_upper.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Clear all still empties the backend and shows the no-pins view, even though the first
        // load had no connection.
        waitUntil(() -> backend.list("red_pins").size() == 0 && v.findViewById(R.id.rrp_no_pins).getVisibility() == View.VISIBLE);
    }

    /** Swipes the row open, taps the revealed dismiss view and confirms. */
    private void hide(RecyclerView list, String name) {
        // The list child returned by row is the SwipeLayout itself.
        SwipeLayout row = (SwipeLayout) row(list, R.id.rrp_user_screen_name, name);
        // open(false) opens the row without animation, so its status is Open at once.
        row.open(false);
        assertEquals(SwipeLayout.Status.Open, row.getOpenStatus());
        row.findViewById(R.id.bottom_wrapper).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void expect(RecyclerView list, String... rows) {
        List<String> expected = Arrays.asList(rows);
        waitUntil(() -> {
            List<String> names = texts(list, R.id.rrp_user_screen_name), types = texts(list, R.id.rrp_type);
            for (int i = 0; i < names.size(); i++) {
                // Joins each row's name and type, e.g. "alexc" and "Reported Relapse" into "alexc
                // Reported Relapse".
                names.set(i, names.get(i) + " " + types.get(i));
            }
            // List equality needs the same order and count, so calling expect with no rows waits
            // for an empty list.
            return names.equals(expected);
        });
    }
}
