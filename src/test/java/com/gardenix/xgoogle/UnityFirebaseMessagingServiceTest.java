/*
 * Tests that UnityFirebaseMessagingService reports a new push token to the game server. The
 * service reads the uid and the refresh URL the game stored in xgoogle.xml. It sends a GET
 * request, which GameServer records so the test can poll for it.
 */
package com.gardenix.xgoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UnityFirebaseMessagingServiceTest {
    private final UnityFirebaseMessagingService service =
            Robolectric.buildService(UnityFirebaseMessagingService.class).create().get();

    /** What the game's scripts write. */
    private void gameWrites(String uid, String url) {
        // commit writes at once so onNewToken sees the values, and a null value removes that key.
        service.getSharedPreferences("xgoogle.xml", Context.MODE_PRIVATE).edit()
                .putString("uid", uid).putString("firebase_refresh_url", url).commit();
    }

    @Test
    public void newTokenIsSentWithTheUid() throws Exception {
        try (GameServer server = new GameServer()) {
            // The stored URL ends in "?", and the query parameters follow it.
            gameWrites("42", server.url("/push/refresh?"));
            service.onNewToken("tok:en/1");
            String request = server.requests.poll(10, TimeUnit.SECONDS);
            String[] parts = request.split("\\?", 2);
            assertEquals("GET /push/refresh", parts[0]);
            // The token is URL encoded, ":" as %3A and "/" as %2F. The parameter order is not
            // fixed, so the pairs are compared as sets.
            assertEquals(new HashSet<>(Arrays.asList("uid=42", "android_device_token=tok%3Aen%2F1")),
                    new HashSet<>(Arrays.asList(parts[1].split("&"))));
        }
    }

    @Test
    public void nothingIsSentWithoutUidOrUrl() throws Exception {
        try (GameServer server = new GameServer()) {
            gameWrites(null, server.url("/push/refresh?"));
            service.onNewToken("first");
            gameWrites("42", null);
            service.onNewToken("second");
            // No request within a second shows that a missing uid, or a missing URL, each stops
            // the send.
            assertNull(server.requests.poll(1, TimeUnit.SECONDS));
        }
        // A plain data message only has to be handled without an exception.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("k", "v").build());
    }
}
