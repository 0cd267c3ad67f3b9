/*
 * Checks that a signed-in start of MainActivity connects to the stubbed Messaging hub. It checks
 * that the connect carries the user's guid, the group guids stored at sign-in and the profile
 * image key.
 */
package com.lorlavio.android;

import static org.junit.Assert.assertEquals;

import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.util.HelperFunctions;

import org.junit.Test;

import java.util.Arrays;

import stubs.SignalRHub;

public class MessagingHubTest extends AppTest {

    @Test
    public void mainConnectsToHubWithItsGroupsAndCallsOnConnect() {
        // The count taken before startup makes index before the first connect this start made.
        int before = backend.hub.onConnectCalls.size();
        MainActivity main = startSignedIn();
        waitUntil(() -> backend.hub.onConnectCalls.size() > before);
        SignalRHub.Client client = backend.hub.onConnectCalls.get(before);
        assertEquals("Messaging", client.hub());
        assertEquals(ME, client.userGuid());
        // The groups sent must equal the comma-separated userGroupGuids value saved in
        // preferences, in the same order; the stub clinician has two.
        assertEquals(Arrays.asList(HelperFunctions.getValue(main, "userGroupGuids").split(",")), client.groupGuids());
        assertEquals(2, client.groupGuids().size());
        assertEquals("profiles/drsmith.png", client.profileImageUrl());
    }
}
