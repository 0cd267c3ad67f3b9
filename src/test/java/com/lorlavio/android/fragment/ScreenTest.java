package com.lorlavio.android.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.lorlavio.android.AppTest;
import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the tests of the screens reached from MainActivity's home screen and menu. */
public abstract class ScreenTest extends AppTest {
    protected MainActivity main;

    /** Behind the sign-in and the PIN, with the home screen showing its numbers. */
    protected HomeOverview home() {
        main = startPastPin();
        return homeLoaded();
    }

    /** Waits for the home screen to show its numbers (they store companion_approvals). */
    protected HomeOverview homeLoaded() {
        waitUntil(() -> current(main) instanceof HomeOverview && current(main).getView() != null
                && text(current(main).getView(), R.id.datedFooter).length() > 0);
        return (HomeOverview) current(main);
    }

    /** The menu opened with the header's menu button. */
    protected Hamburger menu() {
        main.left_upper.performClick();
        return shown(Hamburger.class);
    }

    /**
     * The screen that a menu row opens, with the menu opened first unless it shows. The menu's pin count task is
     * not cancelled when the menu goes, so it is let finish first, as a user's pause would.
     */
    protected <T extends Fragment> T open(int row, Class<T> screen) {
        View menu = (current(main) instanceof Hamburger ? current(main) : menu()).getView();
        settle();
        menu.findViewById(row).performClick();
        return shown(screen);
    }

    protected <T extends Fragment> T shown(Class<T> screen) {
        waitUntil(() -> screen.isInstance(current(main)) && current(main).getView() != null);
        return screen.cast(current(main));
    }

    /** The texts of the view with that id in each laid-out row of a list, top to bottom. */
    protected static List<String> texts(ViewGroup list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), id));
        }
        return out;
    }

    /** The laid-out row of a list whose view with that id reads text. */
    protected static View row(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), id))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
