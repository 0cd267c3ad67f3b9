/*
 * Drives MainActivity against the stub backend: startup stores the FCM token, registers the device
 * and saves the user's groups, logout works both from the menu and when the server refuses, and
 * FCM pushes are handled both while the activity runs and as launch intents. Each test starts the
 * activity signed in or past the PIN, acts through views and dialogs with the Screens helpers,
 * then polls with waitUntil until the backend's lists, stored preferences or the current fragment
 * reach the expected state, because that work completes later. The push helper builds the data map
 * a notification carries, hands it straight to the messaging service, and checks that the
 * resulting broadcast is limited to this package.
 */
package com.lorlavio.android.activities;

import static com.lorlavio.android.activities.Screens.message;
import static com.lorlavio.android.activities.Screens.nextDialog;
import static com.lorlavio.android.activities.Screens.okay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.lorlavio.android.AppTest;
import com.lorlavio.android.CompanionFcmMessageService;
import com.lorlavio.android.R;
import com.lorlavio.android.fragment.Approval;
import com.lorlavio.android.fragment.Hamburger;
import com.lorlavio.android.fragment.HomeOverview;
import com.lorlavio.android.fragment.Messaging.MessageFragment;
import com.lorlavio.android.fragment.ParticipantProfile.ParticipantProfileMain;
import com.lorlavio.android.fragment.RedPin;
import com.lorlavio.android.util.HelperFunctions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.SignalRHub;

public class MainActivityTest extends AppTest {
    /**
     * The comma-joined group list the startup test expects stored under userGroupGuids; it is
     * package-visible, unlike the other ids.
     */
    static final String GROUPS = "e1f2a3b4-0000-4000-8000-000000000201,e1f2a3b4-0000-4000-8000-000000000202";
    private static final String PATIENT = "d1e2f3a4-0000-4000-8000-000000000101";
    private static final String GROUP_MESSAGE = "a1b2c3d4-0000-4000-8000-000000000313";
    /**
     * Sent as target2 in every push; after the messages push it must be the activity's
     * conversationGuid.
     */
    private static final String TOPIC = "f1a2b3c4-0000-4000-8000-000000000401";

    @Test
    public void startRegistersTokenStoresGroupsAndShowsHome() {
        MainActivity main = startSignedIn();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token must already be in the default shared preferences when startup returns; the
        // backend registration below is only polled for.
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(main).getString("fcm_token", null));

        waitUntil(() -> registered(token));
        waitUntil(() -> GROUPS.equals(HelperFunctions.getValue(main, "userGroupGuids")));
        waitUntil(() -> current(main) instanceof HomeOverview);
        // The S3 picture cropped to 90 px (the default image, used when the download fails, is 96 px).
        assertEquals(90, main.profile_picture.getWidth());
    }

    /**
     * Looks at the first device entry whose device_id matches the token and reports whether its
     * action is register. A matching entry with another action returns false without looking
     * further, and no match returns false.
     */
    private boolean registered(String token) {
        for (JsonElement e : backend.list("devices")) {
            if (token.equals(e.getAsJsonObject().get("device_id").getAsString())) {
                return "register".equals(e.getAsJsonObject().get("action").getAsString());
            }
        }
        return false;
    }

    @Test
    public void logoutFromMenuRemindsOfProviderCodeAndClearsSession() {
        // Counts the hub connections before starting, so the wait below detects the connection
        // this activity opens rather than one left by an earlier start.
        int connects = backend.hub.onConnectCalls.size();
        MainActivity main = startPastPin();
        waitUntil(() -> backend.hub.onConnectCalls.size() > connects);
        // The newest connection is this activity's, kept so that after logout the test can check
        // its id has left the hub.
        SignalRHub.Client client = backend.hub.onConnectCalls.get(backend.hub.onConnectCalls.size() - 1);

        main.findViewById(R.id.left_upper).performClick();
        waitUntil(() -> current(main) instanceof Hamburger);
        current(main).getView().findViewById(R.id.logoutBtn).performClick();
        // Passing null accepts any showing dialog that is not a progress dialog, which here is the
        // logout confirmation.
        Dialog confirm = nextDialog(null);
        assertEquals("Are you sure you want to logout?", message(confirm));
        okay(confirm);

        // Passing the confirmation makes the wait skip it while it is still the latest dialog, so
        // the provider-code reminder is returned.
        Dialog reminder = nextDialog(confirm);
        assertEquals("Please don't forget that your Provider Code is: NW-4821", message(reminder));
        okay(reminder);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Every session key must read back as an empty string after logout, not just is_logged_in.
        for (String key : new String[]{"is_logged_in", "user_guid", "access_token", "token_type", "userGroupGuids"}) {
            assertEquals("", HelperFunctions.getValue(main, key));
        }
        waitUntil(() -> backend.hub.connections().stream().noneMatch(c -> c.connectionId().equals(client.connectionId())));
    }

    @Test
    public void logoutTheServerRefusesStillReturnsToLogin() {
        MainActivity main = startPastPin();
        // With a guid the server does not know, the logout call fails, and the test checks that
        // the app still signs out locally.
        backend.clinician().addProperty("guid", "c1a2b3c4-0000-4000-8000-000000000999"); // the account is gone on the server
        // Called directly rather than through the menu; on this path a single dialog is
        // acknowledged before LoginActivity starts.
        main.onLogout();
        okay(nextDialog(null));
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", HelperFunctions.getValue(main, "is_logged_in"));
    }

    /**
     * Builds the same data keys a real notification carries and calls onMessageReceived on a
     * freshly created service, bypassing FCM delivery.
     */
    private static void push(String location, String target1, String target2) {
        Map<String, String> data = new HashMap<>();
        data.put("target1", target1);
        data.put("location", location);
        data.put("target2", target2);
        data.put("titleAndroid", "Push " + location);
        Robolectric.buildService(CompanionFcmMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The payload goes to this app's receivers only.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void pushShowsAlertThatNavigatesByLocation() {
        MainActivity main = startPastPin();
        // Each case holds the location, target1 and the fragment expected after OK; an unknown
        // location lands on RedPin, as red_pin does, and "null" is the string a push sends for no
        // target.
        Object[][] cases = {
                {"userapprove", "null", Approval.class},
                {"anything", "null", RedPin.class},
                {"beacon", PATIENT, ParticipantProfileMain.class},
                {"red_pin", "null", RedPin.class},
                {"messages", GROUP_MESSAGE, MessageFragment.class},
        };
        // Carried across iterations so each nextDialog waits for the new push's alert rather than
        // returning the one just acknowledged.
        Dialog alert = null;
        for (Object[] c : cases) {
            push((String) c[0], (String) c[1], TOPIC);
            alert = nextDialog(alert);
            assertEquals("Push " + c[0], message(alert));
            okay(alert);
            waitUntil(() -> ((Class<?>) c[2]).isInstance(current(main)));
        }
        assertEquals(TOPIC, main.conversationGuid);
    }

    @Test
    public void launchFromNotificationOpensItsScreen() {
        MainActivity main = launchFromNotification("beacon", PATIENT);
        waitUntil(() -> current(main) instanceof ParticipantProfileMain);
        // The fragment receives the patient guid as a char array in its arguments, so it is turned
        // back into a String to compare.
        assertEquals(PATIENT, new String(current(main).getArguments().getCharArray("patient_guid")));
        // A push with no target (target1 "null") keeps its screen: home is not added on top.
        MainActivity approvals = launchFromNotification("userapprove", "null");
        waitUntil(() -> current(approvals) instanceof Approval);
        // Checking again after settling catches a later transaction that would replace the
        // approvals screen with home.
        settle();
        assertTrue(current(approvals) instanceof Approval);
    }

    /**
     * Uses the push's extras as the launch intent, with target2 and titleAndroid fixed.
     */
    private MainActivity launchFromNotification(String location, String target1) {
        return startSignedIn(new Intent().putExtra("target1", target1).putExtra("location", location)
                .putExtra("target2", "null").putExtra("titleAndroid", "Pushed"));
    }
}
