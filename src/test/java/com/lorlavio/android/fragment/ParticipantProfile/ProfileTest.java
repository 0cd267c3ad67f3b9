package com.lorlavio.android.fragment.ParticipantProfile;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.android.AppTest;
import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.fragment.ParticipantGrid;

/** Shared steps of the profile tests: a patient's profile opened from the patient list. */
public abstract class ProfileTest extends AppTest {
    public static final String ALEX = "d1e2f3a4-0000-4000-8000-000000000101";

    protected MainActivity main;

    /** Behind the sign-in, the patient list, then the row of the patient with that full name. */
    protected ParticipantProfileMain openProfile(String fullName) {
        main = startPastPin();
        main.onParticipantsClick();
        View[] row = new View[1];
        waitUntil(() -> current(main) instanceof ParticipantGrid && (row[0] = row(main, fullName)) != null);
        row[0].findViewById(R.id.rlPatient).performClick();
        waitUntil(() -> current(main) instanceof ParticipantProfileMain);
        return (ParticipantProfileMain) current(main);
    }

    private static View row(MainActivity main, String fullName) {
        ListView list = main.findViewById(R.id.participants_listview);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (fullName.equals(text(list.getChildAt(i), R.id.patientName))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The showing dialog of the app's framework dialog fragment of that class. */
    protected Dialog shown(Class<? extends DialogFragment> type) {
        Dialog[] d = new Dialog[1];
        waitUntil(() -> {
            for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
                Dialog fd = type.isInstance(f) ? ((DialogFragment) f).getDialog() : null;
                if (fd != null && fd.isShowing()) d[0] = fd;
            }
            return d[0] != null;
        });
        return d[0];
    }


    /** The laid-out child views of a list or recycler whose text view with that id reads text. */
    protected static View child(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
