/*
 * Exercises XGameServiceFragment inside a UnityPlayerActivity through Play Games sign-in with and
 * without a device account, the Play services checks, the advertising ID and the app set ID. Each
 * test starts by calling init with GameRoot as the Unity object. Most results are read from
 * UnityMessages, the app set ID from its message to /Root/Sdk.
 */
package com.gardenix.xgoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Waiting.waitFor;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Device;
import standin.LightPlayServicesShadow;
import standin.PlayServicesShadow;
import testing.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class XGameServiceFragmentTest {
    private Activity activity;

    @Before
    public void unityStarts() {
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        XGameServiceFragment.UnityGameObjectName = "GameRoot";
        // init runs once per test on the new activity, after the object name is set and before any
        // sign-in.
        XGameServiceFragment.init(activity);
    }


    @Test
    @Config(shadows = PlayServicesShadow.class)
    public void playGamesSignInSendsTheDeviceAccountsPlayer() throws Exception {
        Device.googleAccount("player.one@gmail.com");
        // With a Google account on the device, sign-in succeeds once the main looper is idled.
        XGameServiceFragment.SignIn(activity);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject player = UnityMessages.onlyJson("GameRoot", "XPlayGameServiceSigninSuccessCallback");
        // The display name expected is the part of the account's email before the @.
        assertEquals("player.one", player.getString("DisplayName"));
        assertFalse(player.getString("Id").isEmpty());
        XGameServiceFragment.SignOut(activity);
    }

    @Test
    @Config(shadows = PlayServicesShadow.class)
    public void playGamesSignInWithoutAccountSendsErrors() {
        XGameServiceFragment.SignIn(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Without an account, two error messages arrive, 1.2 and then 1.0, in that order.
        assertEquals(Arrays.asList("GameRoot XPlayGameServiceSigninErrorCallback error 1.2",
                "GameRoot XPlayGameServiceSigninErrorCallback error 1.0"), UnityMessages.sent());

        // With the limit lowered to 1, the same sign-in ends differently: error 2.0 becomes the
        // third message.
        XGameServiceFragment.MaxAuthenticationTimes = 1;
        try {
            XGameServiceFragment.SignIn(activity);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The field is static, so it is put back to 2 even if sign-in throws, leaving later
            // tests the limit they started with.
            XGameServiceFragment.MaxAuthenticationTimes = 2;
        }
        assertEquals("GameRoot XPlayGameServiceSigninErrorCallback error 2.0", UnityMessages.sent().get(2));
    }

    @Test
    public void withoutPlayServicesNothingSignsIn() {
        // Without PlayServicesShadow both checks are false, and SignIn stops at once with one
        // error, before any looper work.
        assertFalse(XGameServiceFragment.HasPlayServices(activity));
        assertFalse(XGameServiceFragment.checkPlayServices(activity));
        XGameServiceFragment.SignIn(activity);
        assertEquals(Collections.singletonList("GameRoot XPlayGameServiceSigninErrorCallback error No Google Play Service"),
                UnityMessages.sent());

        // the status check itself fails: it is reported, and interactive sign-in is tried once
        XGameServiceFragment.OnAuthenticationResult(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The failed status check adds 2.1, and the single interactive attempt then gives the same
        // 1.2 and 1.0 pair seen without an account.
        assertEquals(Arrays.asList("GameRoot XPlayGameServiceSigninErrorCallback error No Google Play Service",
                "GameRoot XPlayGameServiceSigninErrorCallback error 2.1",
                "GameRoot XPlayGameServiceSigninErrorCallback error 1.2",
                "GameRoot XPlayGameServiceSigninErrorCallback error 1.0"), UnityMessages.sent());
    }

    @Test
    @Config(shadows = PlayServicesShadow.class)
    public void playServicesArePresent() {
        assertTrue(XGameServiceFragment.HasPlayServices(activity));
        assertTrue(XGameServiceFragment.checkPlayServices(activity));
    }

    @Test
    @Config(shadows = {PlayServicesShadow.class, LightPlayServicesShadow.class})
    public void adIdComesFromTheDevicesService() throws Exception {
        // Device.adIdService returns the ID it installs, and that ID must reach Unity unchanged.
        String id = Device.adIdService();
        XGameServiceFragment.getAdsId(activity);
        waitFor(() -> !UnityMessages.sent().isEmpty());
        assertEquals(Collections.singletonList("GameRoot onGetGoogleAdsId " + id), UnityMessages.sent());
    }

    @Test
    @Config(shadows = {PlayServicesShadow.class, LightPlayServicesShadow.class})
    public void withoutAdIdServiceNothingIsSent() throws Exception {
        XGameServiceFragment.getAdsId(activity);
        waitFor(() -> false);
        assertTrue(UnityMessages.sent().isEmpty());
    }

    @Test
    public void appSetIdGoesToTheSdkObject() throws Exception {
        XGameServiceFragment.AppSetId(activity);
        waitFor(() -> !UnityMessages.sent().isEmpty());
        List<String> sent = UnityMessages.sent();
        assertEquals(1, sent.size());
        // Exactly one message is sent, whose ID is 36 characters of lowercase hex and dashes, the
        // length of a UUID string.
        assertTrue(sent.get(0).matches("/Root/Sdk SetAppSetId [0-9a-f-]{36}"));
    }
}
