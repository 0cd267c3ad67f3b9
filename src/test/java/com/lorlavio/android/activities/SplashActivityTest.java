package com.lorlavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorlavio.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.AppRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherWithoutSignInShowsLoginForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        for (int id : new int[]{R.id.agencyID, R.id.username, R.id.password, R.id.fab}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }
}
