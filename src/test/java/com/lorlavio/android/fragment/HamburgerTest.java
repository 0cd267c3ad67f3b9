package com.lorlavio.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorlavio.android.R;
import com.lorlavio.android.fragment.Messaging.MessagesMainFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class HamburgerTest extends ScreenTest {

    @Test
    public void showsUserAndBadgesAndEachRowOpensItsScreen() {
        home();
        View v = menu().getView();
        assertEquals("Dr. Jane Smith", text(main.getWindow().getDecorView(), R.id.menu_name));
        assertEquals("Counselor", text(v, R.id.userRole));
        assertSame(main.profile_picture, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.menu_profile_image)).getDrawable()).getBitmap());
        // 3 pins and 2 presses; 2 sign-ups wait for approval.
        waitUntil(() -> text(v, R.id.menu_red_pin_number).equals("5") && text(v, R.id.menu_approval_number).equals("2"));
        int unread = backend.unreadMessages.getAsInt();
        waitUntil(() -> unread > 0 ? text(v, R.id.menu_messages_number).equals("" + unread) : v.findViewById(R.id.menu_messages_number).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, v.findViewById(R.id.menu_approval).getVisibility());

        int[] rows = {R.id.menu_profile, R.id.menu_red_pin, R.id.menu_approval, R.id.menu_participants, R.id.menu_messages, R.id.menu_settings};
        Class<?>[] screens = {Profile.class, RedPin.class, Approval.class, ParticipantGrid.class, MessagesMainFragment.class, Settings.class};
        for (int i = 0; i < rows.length; i++) {
            open(rows[i], screens[i].asSubclass(Fragment.class));
            main.onBackPressed();
        }
        shown(Hamburger.class).getView().findViewById(R.id.logoutBtn).performClick();
        assertEquals("Are you sure you want to logout?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();

        // The arrow closes the menu; home then stores the backend's word that approvals are off, and the menu hides them.
        backend.clinician().addProperty("companion_approvals", "0");
        settle();
        main.left_upper.performClick();
        waitUntil(() -> current(main) instanceof HomeOverview);
        open(R.id.menu_home, HomeOverview.class);
        homeLoaded();
        assertEquals(View.GONE, menu().getView().findViewById(R.id.menu_approval).getVisibility());

        // The menu closed while its pin count is on the way; a pause has dropped its other count, and the app's
        // tasks, run in turn, wait behind a held one until the menu is open. The backend holds the answer until the menu is gone.
        main.left_upper.performClick();
        settle();
        CountDownLatch held = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        }.execute();
        Hamburger closed = menu();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        synchronized (backend) {
            held.countDown();
            waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.toString(t.getValue()).contains("Backend.serve")));
            main.left_upper.performClick();
            waitUntil(() -> closed.getActivity() == null);
        }
        settle();
        shown(HomeOverview.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuOpenedFromANotificationCachesTheLoadedPicture() {
        main = startSignedIn(new Intent().putExtra("location", "red_pin").putExtra("target1", "").putExtra("target2", "").putExtra("titleAndroid", ""));
        shown(RedPin.class);
        assertNull(main.profile_picture);
        // The activity loads no picture on this path; the menu's load, once done, is the one cached, cut as the activity cuts it.
        menu();
        waitUntil(() -> main.profile_picture != null && main.profile_picture.getWidth() == 90);
    }
}
