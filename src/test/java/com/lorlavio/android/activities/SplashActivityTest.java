/*
 * Covers startup through SplashActivity. Without a session, the launcher passes to a LoginActivity
 * showing its sign-in form. With a stored session, it fetches patients and settings, hands the
 * patients to LoginActivity in a bundle, and LoginActivity shows the EULA unless the backend
 * records it as accepted, then opens MainActivity. Further tests cover the offline path, which
 * shows a toast and opens settings for a result, the return from Wi-Fi settings continuing
 * sign-in, and a pause between startup tasks still starting LoginActivity only once.
 */
package com.lorlavio.android.activities;

import static com.lorlavio.android.activities.Screens.nextDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.lorlavio.android.AppTest;
import com.lorlavio.android.R;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SplashActivityTest extends AppTest {

    @Test
    public void launcherWithoutSignInShowsLoginForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity comes from the package's launch intent rather than a named class, so the
        // test follows whatever the manifest declares as launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, running the main looper each
        // time so posted work can start the next activity.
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

    @Test
    public void storedSessionShowsEulaThenMainWithPatients() throws Exception {
        storeSession();
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        Intent toLogin = nextStarted(splash);
        // The three patients travel to LoginActivity as a parcelable list inside the
        // patient_Bundle extra.
        ArrayList<PatientModel> fetched = toLogin.getBundleExtra("patient_Bundle").getParcelableArrayList("patients");
        assertEquals(3, fetched.size());
        // Startup also writes the user's role and the Messages flag into stored preferences.
        assertEquals("Counselor", HelperFunctions.getValue(splash, "user_role"));
        assertEquals("true", HelperFunctions.getValue(splash, "Messages"));

        LoginActivity login = launch(LoginActivity.class, toLogin);
        Dialog eula = nextDialog(null);
        WebView page = eula.findViewById(R.id.eulaWebView);
        assertEquals("file:///android_asset/EULA.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset proves EULA.html ships in assets, since open throws if the file is
        // missing.
        login.getAssets().open("EULA.html").close();
        eula.findViewById(R.id.btnAgree).performClick();

        Intent toMain = nextStarted(login);
        // Agreeing must reach the backend before MainActivity is started.
        assertTrue(backend.clinician().get("accepted_eula").getAsBoolean());
        MainActivity main = launch(MainActivity.class, toMain);
        assertEquals(3, main.patients.size());
        assertEquals("alexc", main.patients.get(0).getScreen_name());
    }

    @Test
    public void acceptedEulaGoesStraightToMain() {
        MainActivity main = startSignedIn();
        assertEquals(3, main.patients.size());
        // No shown dialog may contain the EULA web view when the backend already records
        // acceptance.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertNull(d.findViewById(R.id.eulaWebView));
        }
    }

    @Test
    public void storedSessionWithoutNetworkOpensSettings() {
        storeSession();
        // A null active network makes the device look offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        assertEquals(splash.getString(R.string.no_net_error_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(SplashActivity.CHANGE_SETTINGS_REQUEST, shadowOf(splash).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void backFromWifiSettingsSignsInToMain() {
        storeSession();
        backend.clinician().addProperty("accepted_eula", true);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The online network info is kept so it can be restored before returning from settings.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // A device whose data usage screen cannot be opened: Splash falls back to Wi-Fi settings.
        shadowOf(app).checkActivities(true);
        Intent wifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(wifi, new ResolveInfo());
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        assertEquals(wifi.getAction(), shadowOf(splash).getNextStartedActivityForResult().intent.getAction());

        shadowOf(cm).setActiveNetworkInfo(online);
        // A cancelled result still continues sign-in once the network is back; the result code is
        // not required to be OK.
        shadowOf(splash).receiveResult(wifi, Activity.RESULT_CANCELED, null);
        LoginActivity login = launch(LoginActivity.class, nextStarted(splash));
        MainActivity main = launch(MainActivity.class, nextStarted(login));
        // On this path MainActivity opens with an empty patient list.
        assertTrue(main.patients.isEmpty());
    }

    @Test
    public void pauseAfterOneStartupTaskOpensLoginOnce() {
        storeSession();
        List<Runnable> queued = new ArrayList<>();
        // Startup AsyncTasks are queued instead of run, so the test decides when each one executes
        // relative to the pause and resume.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup();
            queued.remove(0).run(); // the patients arrive, then the screen is left and shown again
            shadowOf(Looper.getMainLooper()).idle();
            splash.pause().resume();
            // The remaining tasks run one at a time, and idling the looper after each delivers its
            // result on the main thread.
            while (!queued.isEmpty()) {
                queued.remove(0).run();
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent toLogin = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(3, toLogin.getBundleExtra("patient_Bundle").getParcelableArrayList("patients").size());
            // A second started intent would mean the resume restarted startup and opened
            // LoginActivity twice.
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
        } finally {
            // Restores the default executor even when an assertion fails, so later tests run their
            // tasks normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }
}
