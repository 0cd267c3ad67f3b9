package com.lorlavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavio.android.activities.LoginActivity;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.activities.SplashActivity;
import com.lorlavio.android.util.HelperFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import launch.Start;
import stubs.AppRunner;
import stubs.Backend;

/** Shared steps of the tests: the backend's fresh state, a stored session, waiting for the app's own tasks. */
@RunWith(AppRunner.class)
public abstract class AppTest {
    public static final String ME = "c1a2b3c4-0000-4000-8000-000000000001";

    protected Backend backend;

    @Before
    public void freshBackend() {
        backend = Backend.get();
        backend.reset();
    }

    /** The values a past sign-in would have stored. */
    protected static void storeSession() {
        for (String[] kv : new String[][]{{"is_logged_in", "y"}, {"user_guid", ME}, {"access_token", "token-1"}, {"token_type", "Bearer"}}) {
            HelperFunctions.saveValue(RuntimeEnvironment.getApplication(), kv[0], kv[1]);
        }
    }

    /** Lets the tasks of this test deliver their results before the next test's looper starts. */
    @After
    public void settleTasks() {
        settle();
    }

    /**
     * FileProvider keeps its authority's folders in a static map, filled as the app starts. A device's process holds
     * one app; here each test starts an app with folders of its own, so the next one fills the map again.
     */
    @After
    public void forgetFileProviderFolders() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper, then waits until the AsyncTasks started so far have delivered their results: execute() runs them in turn. */
    protected static void settle() {
        waitUntil(() -> true);
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        waitUntil(() -> done[0]);
    }

    /** Runs the main looper (and so the tasks' results) until the condition holds, failing after 30 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns its intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts an activity, after the services the app has started, as Android does (the README's start does the same). */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        Start.startServices();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Splash with a stored session, LoginActivity's auto sign-in (EULA accepted), then MainActivity. */
    protected MainActivity startSignedIn() {
        return startSignedIn(new Intent());
    }

    /** The same, with Splash started by the given intent (a tapped notification's extras). */
    protected MainActivity startSignedIn(Intent start) {
        storeSession();
        backend.clinician().addProperty("accepted_eula", true);
        SplashActivity splash = launch(SplashActivity.class, start);
        LoginActivity login = launch(LoginActivity.class, nextStarted(splash));
        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return launch(MainActivity.class, main);
    }

    /** MainActivity behind the sign-in, with the PIN lock passed as a user passes it. */
    protected MainActivity startPastPin() {
        backend.clinician().addProperty("pin", "1234");
        MainActivity main = startSignedIn();
        waitUntil(() -> pinView(main) != null);
        View pin = pinView(main);
        ((EditText) pin.findViewById(R.id.pin_edit_text)).setText("1234");
        pin.findViewById(R.id.submit_button).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        return main;
    }

    private static View pinView(MainActivity main) {
        Fragment pin = main.getSupportFragmentManager().findFragmentByTag("dialog");
        return pin == null ? null : pin.getView();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragHolder);
    }
}
