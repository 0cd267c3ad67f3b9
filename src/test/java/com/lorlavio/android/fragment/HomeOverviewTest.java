/*
 * Drives the home screen through ScreenTest's helpers and checks its header, counters, survey
 * donuts and dated footer against the seeded backend. It then taps each entry point and checks the
 * screen that opens. The alerts button must open RedPin. The inactive button and both donuts must
 * each open ParticipantGrid listing exactly the expected patients, in order.
 */
package com.lorlavio.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorlavio.android.R;
import com.lorlavio.android.util.DonutView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class HomeOverviewTest extends ScreenTest {

    @Test
    public void showsCountsDonutsAndLastSignInAndOpensAlertsAndFilteredLists() {
        View v = home().getView();
        assertEquals("Dr. Jane Smith", text(v, R.id.counselorName));
        assertEquals("Counselor", text(v, R.id.counselorRole));
        // Checks the very same Bitmap object as the activity's profile_picture, not an equal copy.
        assertSame(main.profile_picture, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.counselorPic)).getDrawable()).getBitmap());
        // Seed: 2 patients signed in today, 3 pins and 2 presses of the last 30 days, 1 inactive patient.
        assertEquals("2", text(v, R.id.loginCount));
        assertEquals(String.valueOf(backend.unreadMessages.getAsInt()), text(v, R.id.messageCount));
        // The alerts count adds pins and presses together: 3 + 2 = 5.
        assertEquals("5", text(v, R.id.alertsCounter));
        assertEquals("1", text(v, R.id.inactiveCounter));
        // Of 3 patients, 1 took the weekly survey and 2 the daily one.
        DonutView weekly = v.findViewById(R.id.weeklyDonut), daily = v.findViewById(R.id.dailyDonut);
        assertEquals("1/3 2/3", weekly.doneItems + "/" + weekly.totalItems + " " + daily.doneItems + "/" + daily.totalItems);
        // 86400000 ms is one day, so the footer must carry the previous day's date in MM/dd/yy
        // form.
        String yesterday = new SimpleDateFormat("MM/dd/yy").format(new Date(System.currentTimeMillis() - 86400000L));
        assertEquals(main.getString(R.string.last_signed_in, yesterday), text(v, R.id.datedFooter));

        v.findViewById(R.id.alertsBtn).performClick();
        shown(RedPin.class);
        // The two arrays run in parallel: buttons[i] must open a list holding exactly lists[i], in
        // that order.
        int[] buttons = {R.id.inactiveBtn, R.id.dailyDonut, R.id.weeklyDonut};
        String[][] lists = {{"Sam Patel"}, {"Alex Carter", "Morgan Diaz"}, {"Alex Carter"}};
        for (int i = 0; i < buttons.length; i++) {
            // Back leaves the screen the previous tap opened (RedPin on the first pass), so each
            // button is tapped on the home screen again.
            main.onBackPressed();
            shown(HomeOverview.class).getView().findViewById(buttons[i]).performClick();
            ListView list = shown(ParticipantGrid.class).getView().findViewById(R.id.participants_listview);
            String[] expected = lists[i];
            waitUntil(() -> texts(list, R.id.patientName).equals(Arrays.asList(expected)));
        }
    }
}
