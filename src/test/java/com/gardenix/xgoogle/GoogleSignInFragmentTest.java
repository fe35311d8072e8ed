/*
 * Drives GoogleSignInFragment inside a UnityPlayerActivity through sign-in with a stored account,
 * the account picker, missing Play services, silent sign-in, sign-out, and the in-app review flow
 * with its store fallback. Before each test, static clients are reset and Device prepares the
 * sign-in service, so every test starts like a fresh install. Results are read from the messages
 * sent to the Unity object GameRoot, or to /Root/Sdk for review events.
 */
package com.gardenix.xgoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Waiting.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.internal.GmsClientSupervisor;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.PlayServicesShadow;
import testing.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInFragmentTest {
    private Activity activity;

    @Before
    public void unityStarts() {
        // the sign-in library and the fragment keep their clients in statics: a new device starts without them
        ReflectionHelpers.setStaticField(Storage.class, "zab", null);
        ReflectionHelpers.setStaticField(GoogleApiManager.class, "zad", null);
        ReflectionHelpers.setStaticField(GmsClientSupervisor.class, "zzd", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.google.android.gms.auth.api.signin.internal.zbn"), "zbd", null);
        // The fragment's cached client is cleared too, so SignIn builds a new one against this
        // test's activity.
        ReflectionHelpers.setStaticField(GoogleSignInFragment.class, "mGoogleSignInClient", null);
        Device.signInService();
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // Set after setup so every callback in the tests below is addressed to GameRoot.
        GoogleSignInFragment.UnityGameObjectName = "GameRoot";
    }

    /**
     * Runs the tasks posted to the main looper, where sign-in results are delivered to the
     * fragment.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** An account signed in earlier, kept where the sign-in library keeps it. */
    private void signedInEarlier() throws Exception {
        // expirationTime is in seconds, one hour after now (currentTimeMillis / 1000 + 3600), so
        // the stored account has not expired when it is read.
        JSONObject account = new JSONObject()
                .put("id", "1170").put("tokenId", "id-token").put("email", "player.one@gmail.com")
                .put("displayName", "Player One").put("givenName", "Player").put("familyName", "One")
                .put("obfuscatedIdentifier", "o-1170")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new org.json.JSONArray().put("email").put("profile"));
        // The default entry holds only the account id, and the account JSON is stored under a key
        // built from that same id. commit writes both before SignIn reads them.
        activity.getSharedPreferences("com.google.android.gms.signin", Activity.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "1170")
                .putString("googleSignInAccount:1170", account.toString()).commit();
    }

    @Test
    @Config(shadows = PlayServicesShadow.class)
    public void signedInAccountGoesToUnity() throws Exception {
        signedInEarlier();
        // With a valid stored account, the result arrives without any picker once the looper is
        // idled.
        GoogleSignInFragment.SignIn(activity, "web-client");
        idle();
        JSONObject json = UnityMessages.onlyJson("GameRoot", "UnityGoogleSignInSuccessCallback");
        assertEquals("1170", json.getString("Id"));
        assertEquals("id-token", json.getString("Token"));
        assertEquals("Player One", json.getString("DisplayName"));
        assertEquals("player.one@gmail.com", json.getString("Email"));
        assertEquals("One", json.getString("FamilyName"));
        // An account without a photo is sent with an empty PhotoUrl rather than a missing key.
        assertEquals("", json.getString("PhotoUrl"));
        // The fragment has removed itself again once the result was sent.
        assertNull(activity.getFragmentManager().findFragmentByTag("GoogleSingInTag"));
    }

    @Test
    @Config(shadows = PlayServicesShadow.class)
    public void withoutAccountThePickersAnswerGoesToUnity() {
        GoogleSignInFragment.SignIn(activity);
        idle();
        // With no stored account, the fragment starts the library's SignInHubActivity for a
        // result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", picker.getComponent().getClassName());
        // A cancelled picker leads to exactly one error callback and no success message.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Collections.singletonList("GameRoot UnityGoogleSignInErrorCallback 8: "), UnityMessages.sent());
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShows() {
        // Without PlayServicesShadow, Play services count as missing, so the fragment shows the
        // availability dialog and sends nothing to Unity.
        GoogleSignInFragment.SignIn(activity);
        idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(UnityMessages.sent().isEmpty());
    }

    @Test
    @Config(shadows = PlayServicesShadow.class)
    public void silentSignInBeforeAnySignInReportsItsFailure() throws Exception {
        // This result is not delivered by idling, so the test waits for the message; with no
        // account stored, the silent attempt fails.
        GoogleSignInFragment.Silient(activity);
        waitFor(() -> !UnityMessages.sent().isEmpty());
        assertEquals(Collections.singletonList("GameRoot UnityGoogleSignInErrorCallback 4: "), UnityMessages.sent());
    }

    @Test
    @Config(shadows = PlayServicesShadow.class)
    public void signOutForgetsTheAccount() throws Exception {
        signedInEarlier();
        GoogleSignInFragment.SignOut(activity);
        waitFor(() -> !UnityMessages.sent().isEmpty());
        assertEquals(Collections.singletonList("GameRoot UnityGoogleSignOutCallback {\"error\":\"ok\"}"), UnityMessages.sent());
        // Signing out both answers Unity and clears the account the library had stored.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void reviewFlowRunsAndItsEndGoesToUnity() throws Exception {
        Device.reviewService();
        GoogleSignInFragment.goToGoogleMarket(activity);
        waitFor(() -> UnityMessages.sent().size() == 2);
        // Two start messages reach /Root/Sdk before the review screen opens, Start 1 first.
        assertEquals(Arrays.asList("/Root/Sdk OnInAppReviewStart Start 1", "/Root/Sdk OnInAppReviewStart Start 2"), UnityMessages.sent());
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayCoreDialogWrapperActivity.class.getName(), dialog.getComponent().getClassName());
        // The review screen is PlayCoreDialogWrapperActivity carrying a confirmation intent.
        assertNotNull(dialog.getParcelableExtra("confirmation_intent"));

        // the review screen ends: the dialog hands its result to the flow
        dialog.<ResultReceiver>getParcelableExtra("result_receiver").send(Activity.RESULT_OK, null);
        // The RESULT_OK sent through the receiver completes the flow, and success becomes the
        // third message.
        waitFor(() -> UnityMessages.sent().size() == 3);
        assertEquals("/Root/Sdk OnInAppReview success", UnityMessages.sent().get(2));
    }

    @Test
    public void failedReviewFlowOpensTheStorePage() throws Exception {
        Device.noReviewService();
        GoogleSignInFragment.goToGoogleMarket(activity);
        // When no review service is present, the failure is only logged, under the message spelled
        // "failue". No store page opens, because no store app is installed yet.
        waitFor(() -> ShadowLog.getLogsForTag("GoogleSingInTag").stream().anyMatch(l -> l.msg.equals("failue")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a store app installed, the failed review opens the market details page for the
        // app's package instead.
        Device.storeApp();
        GoogleSignInFragment.goToGoogleMarket(activity);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=selrevia.ylempire"), store.getData());
    }
}
