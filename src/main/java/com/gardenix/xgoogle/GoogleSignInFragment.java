/*
 * Bridges a Unity game to Google Sign-In and to the Play in-app review. The static entry points
 * SignIn, Silient and SignOut each add a new view-less fragment under one shared tag, with an
 * "action" argument. onCreateView reads that action and runs interactive sign-in, silent sign-in
 * or sign-out against a GoogleSignInClient kept in a static field. Results go back to Unity
 * through UnitySendMessage to the object named in UnityGameObjectName, as account JSON, an error
 * string or sign-out JSON, and hideFragment then removes the tagged fragment. The two
 * goToGoogleMarket methods stand apart: they try the in-app review flow and fall back to opening
 * the store listing.
 */
package com.gardenix.xgoogle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInFragment extends Fragment
{
    /**
     * Request code passed to the Play services error dialog that checkPlayServices shows.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Name of the Unity GameObject that receives every sign-in, sign-out and error message. It is
     * read when a result is sent, so it must hold a value by then.
     */
    public static String UnityGameObjectName;
    /**
     * When non-empty, interactive sign-in also asks for an ID token for this client ID, and that
     * token then appears as Token in the account JSON.
     */
    public static String WebClientId;



    /**
     * Unity method names. The success callback gets account JSON, the error callback gets a plain
     * message, and the sign-out callback gets JSON with a single "error" key.
     */
    private static final String UnitySuccessCallbackName = "UnityGoogleSignInSuccessCallback";
    private static final String UnityErrorCallbackName = "UnityGoogleSignInErrorCallback";
    private static final String UnitySignOutCallbackName = "UnityGoogleSignOutCallback";
    /**
     * The tag used to add each fragment and used by hideFragment to find the one to remove. The
     * review methods also use it as their log tag.
     */
    private static final String Tag = "GoogleSingInTag";
    /**
     * Request code that onActivityResult matches to pick out the result of the sign-in activity.
     */
    private static final int RC_SIGN_IN = 100;
    
    /**
     * Shared across fragment instances; __signOut and signInSilently reuse the one an earlier
     * __SignIn created, or build a default one when there is none.
     */
    private static GoogleSignInClient mGoogleSignInClient;
    
    /**
     * Stores the client ID in the static field before starting sign-in, so it also applies to
     * later calls of the one-argument SignIn.
     */
    public static void SignIn(Activity activity,String webClientId)
    {
        WebClientId = webClientId;
        SignIn(activity);
    }
    /**
     * Adds a headless fragment whose onCreateView runs __signOut. commitAllowingStateLoss lets the
     * transaction proceed even after the activity has saved its state.
     */
    public static void SignOut(Activity activity)
    {
        Log.d("Unity", "SignOut");
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        GoogleSignInFragment fragment = new GoogleSignInFragment();
        Bundle bundle = new Bundle();
        bundle.putString("action","sign_out");
        fragment.setArguments(bundle);
        transaction.add(fragment, Tag);
        transaction.commitAllowingStateLoss();
    }
    /**
     * Same pattern as SignOut, but with the action sign_in, which leads to __SignIn.
     */
    public static void SignIn(Activity activity)
    {
        Log.d("Unity", "sign in" + WebClientId);
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        GoogleSignInFragment fragment = new GoogleSignInFragment();
        Bundle bundle = new Bundle();
        bundle.putString("action","sign_in");
        fragment.setArguments(bundle);
        transaction.add(fragment, Tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * No client is created here; signInSilently builds a default one when no SignIn has.
     */
    public static void Silient(Activity activity)
    {
        Log.d("Unity", "sign Silient");
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        GoogleSignInFragment fragment = new GoogleSignInFragment();
        Bundle bundle = new Bundle();
        bundle.putString("action","silient");
        fragment.setArguments(bundle);
        transaction.add(fragment, Tag);
        transaction.commitAllowingStateLoss();
    }
    /**
     * Work starts here because the fragment is now attached, so getActivity and
     * startActivityForResult can be used. An unknown action does nothing. Returning null keeps the
     * fragment view-less, so a null container is only logged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        Log.d("Unity", "onCreateView ");

        if ( container == null)
        {
            Log.d("Unity", "null ");
        }
        // All three static entry points set arguments, so getArguments is non-null for fragments
        // created through them.
        String action = getArguments().getString("action");
        Log.d("Unity", "action " + action);
        if("sign_in".equals(action))
        {
            __SignIn();
        }
        else if ("sign_out".equals(action))
        {
            __signOut();
        }
        else if("silient".equals(action))
        {
            signInSilently();
        }

        return null;
    }
    /**
     * Reuses an account already signed in on the device without showing any UI. Otherwise it
     * builds options for ID, email, profile and an optional ID token, stores the client for later
     * sign-out or silent sign-in, and launches the sign-in activity.
     */
    void __SignIn()
    {
        Log.d("Unity", "Gsign __SignIn");
        // When Play services are unavailable, nothing is sent to Unity. checkPlayServices either
        // shows a resolution dialog or removes the fragment.
        if (!checkPlayServices())
        {
            return;
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        
        if(account != null)
        {
            Log.d("Unity", "GoogleSign sign  already");
            hideFragment();
            onConnected(account);
        }
        else
        {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestId().requestEmail();
            builder.requestProfile();
            // A null or empty ID skips the token request, so getIdToken returns null and the JSON
            // gets no Token key.
            if(WebClientId != null && WebClientId.length() > 0)
            {
                builder.requestIdToken(WebClientId);
            }
            GoogleSignInOptions gso = builder.build();


            mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            startSignInIntent();

        }


    }
    /**
     * 登录后操作
     */
    public void onConnected(GoogleSignInAccount account)
    {
        // The account is dereferenced for logging, so callers must pass a non-null one.
        Log.d("Unity","GoogleSign onConnected " + account.getId() + "," + account.getDisplayName() + "," + account.getIdToken() + "," + account.getEmail());
        sendAccountToUnity(account);
    }

    private void onDisconnected()
    {
        Log.d("Unity","onDisconnected()");
    }

    private void handleException(Exception e, String details)
    {
        int status = 0;

        if (e instanceof ApiException)
        {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        String message = getString(
                R.string.status_exception_error,
                details,
                status,
                e);

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Starts a user-initiated sign-in flow.
     */
    public void startSignInIntent()
    {
        // The result comes back to this fragment's onActivityResult under RC_SIGN_IN, so the
        // fragment must still be attached when the sign-in activity finishes.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Other request codes are ignored. getResult(ApiException.class) rethrows a failed sign-in as
     * ApiException. Its message, or the signin_other_error string when the message is empty, is
     * sent to the error callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data)
    {
        if (requestCode == RC_SIGN_IN)
        {
            Log.d("Unity", "GoogleSign onActivityResult" + requestCode + "," + resultCode);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try
            {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            }
            catch (ApiException exception)
            {
                String message = exception.getMessage();
                if (message == null || message.isEmpty())
                {
                    message = getString(R.string.signin_other_error);
                }

                Log.d("Unity", "GoogleSign error" + message + "," + exception.getStatusCode());

                onDisconnected();

                sendErrorToUnity(message);
            }
        }
    }

    /**
     * Looks up the fragment by tag through the Unity player's current activity rather than through
     * this fragment, and removes whichever fragment that tag finds.
     */
    private void hideFragment()
    {
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        if(fragmentManager == null)
        {
            Log.d("Unity", "hideFragment fm null ");
            return;
        }

        Fragment signInFragment = fragmentManager.findFragmentByTag(Tag);
        if (signInFragment != null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(signInFragment).commit();
        }
        else
        {
            Log.d("Unity", " hideFragment null ");
        }
    }

    /**
     * Sends the message to Unity first and only then removes the fragment.
     */
    private void sendAccountToUnity(GoogleSignInAccount account)
    {
        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnitySuccessCallbackName, serializeSignInAccount(account));
        hideFragment();
    }

    private void sendErrorToUnity(String error)
    {
        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, error);
        hideFragment();
    }

    /**
     * Returns "{}" for a null account or when JSON building throws. Otherwise it returns Id,
     * Token, DisplayName, Email, FamilyName and PhotoUrl. A null value drops its key, except
     * PhotoUrl, which becomes an empty string when there is no photo.
     */
    private static String serializeSignInAccount(GoogleSignInAccount account)
    {
        try
        {
            Log.d("Unity", "Gsign sign ret " + account);
            if (account == null)
            {
                return "{}";
            }

            // Raw JSON representation. Used internally.
            JSONObject jso = new JSONObject();
            jso.put("Id", account.getId());
            jso.put("Token", account.getIdToken());
            jso.put("DisplayName", account.getDisplayName());
            jso.put("Email", account.getEmail());
            jso.put("FamilyName", account.getFamilyName());
            jso.put("PhotoUrl", account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "");

            return jso.toString();
        }
        catch (JSONException exception)
        {
            return "{}";
        }
    }

    /**
     * Uses the client from an earlier sign-in, or else one with default options, and signs out. On
     * success it reports {"error":"ok"} to the sign-out callback, and on failure it reports the
     * exception message there. The fragment is removed even if building or sending the report
     * threw.
     */
    private void __signOut()
    {
        Log.d("Unity", "signOut()");
        if(mGoogleSignInClient == null)
        {
            Log.d("Unity", " client null");
            mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), GoogleSignInOptions.DEFAULT_SIGN_IN);
        }
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(Task<Void> task)
                    {
                        try
                        {
                            if (task.isSuccessful()) {
                                Log.d("Unity", "signOut(): success");
                                JSONObject jso = new JSONObject();

                                jso.put("error", "ok");
                                UnityPlayer.UnitySendMessage(UnityGameObjectName, UnitySignOutCallbackName, jso.toString());
                            }
                            else {
                                Log.d("Unity", task.getException().getMessage());
                                JSONObject jso = new JSONObject();

                                jso.put("error", task.getException().getMessage());
                                UnityPlayer.UnitySendMessage(UnityGameObjectName, UnitySignOutCallbackName, jso.toString());
                            }
                        }catch (Exception e)
                        {
                            Log.d("Unity",e.getMessage());
                        }
                        hideFragment();

                    }
                });
    }

    /**
     * Restores a sign-in without UI. Success goes through onConnected just as interactive sign-in
     * does, and failure sends the exception message to the error callback. A client created here
     * uses DEFAULT_SIGN_IN, so no ID token is requested.
     */
    private void signInSilently()
    {
        Log.d("Unity", "signInSilently()");
        if(mGoogleSignInClient == null)
        {
            mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), GoogleSignInOptions.DEFAULT_SIGN_IN);
        }

        mGoogleSignInClient.silentSignIn().addOnCompleteListener(getActivity(),
                new OnCompleteListener<GoogleSignInAccount>()
                {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task)
                    {
                        if (task.isSuccessful())
                        {
                            Log.d("Unity", "signInSilently(): success");
                            onConnected(task.getResult());
                        }
                        else
                        {
                            Log.d("Unity", "signInSilently(): failure", task.getException());
                            onDisconnected();
                            sendErrorToUnity(task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-resolvable problem shows the
     * library's dialog and leaves the fragment in place. Any other problem removes the fragment.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(getActivity(), resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i("Unity", "This device is not supported.");
                hideFragment();

            }
            return false;
        }
        return true;
    }



    /**
     * Opens this app's store listing. It first tries the market: URI, then the https page if no
     * activity resolves that URI. If neither resolves, or anything throws, it only logs.
     */
    public static void goToGoogleMarketWebView(Activity activity) {

        Log.d(Tag, "enter goToGoogleMarketWebView");

        try {
            String packageName = activity.getPackageName();
            final Intent iGooglePlay = new Intent(Intent.ACTION_VIEW);
            iGooglePlay.setData(Uri.parse("market://details?id=" + packageName));

            if (iGooglePlay.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(iGooglePlay);
            } else {
                iGooglePlay.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                if (iGooglePlay.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(iGooglePlay);
                } else {
                     Log.d(Tag, "failue");
                }
            }
        } catch (Exception e) {
            Log.d(Tag, "goToGoogleMarketWebView failue");
        }
    }

    /**
     * Runs the Play in-app review on the UI thread and reports to the Unity object /Root/Sdk. A
     * successful request sends two OnInAppReviewStart messages, then OnInAppReview with success or
     * failue once the flow completes. A failed request, or an exception while setting up the
     * request, falls back to goToGoogleMarketWebView.
     */
    public static void goToGoogleMarket(final Activity unityActivity) {
        Log.d(Tag, "clickReview1");

        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    ReviewManager manager = ReviewManagerFactory.create(unityActivity);
                    Log.d(Tag, "Review create request 1");

                    com.google.android.play.core.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
                    Log.d(Tag, "Review create request 2");

                    request.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<ReviewInfo>() {
                        @Override
                        public void onComplete(com.google.android.play.core.tasks.Task<ReviewInfo> task) {

                            if (task.isSuccessful()) {
                                UnityPlayer.UnitySendMessage("/Root/Sdk", "OnInAppReviewStart", "Start 1");

                                // We got the ReviewInfo object
                                ReviewInfo reviewInfo = task.getResult();
                                Log.d(Tag, "Review Info");

                                com.google.android.play.core.tasks.Task<Void> flow = manager.launchReviewFlow(unityActivity, reviewInfo);
                                if (flow == null) {
                                    Log.d(Tag, "Review Info flow is null");
                                }

                                UnityPlayer.UnitySendMessage("/Root/Sdk", "OnInAppReviewStart", "Start 2");
                                flow.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(com.google.android.play.core.tasks.Task<Void> task) {
                                        // The flow has finished; report the task outcome to Unity
                                        Log.d(Tag, "Review Result " + task.isComplete());
                                        if (task.isSuccessful()) {
                                            Log.d(Tag, "success");
                                            UnityPlayer.UnitySendMessage("/Root/Sdk", "OnInAppReview", "success");
                                        } else {
                                            Log.d(Tag, "failue");
                                            UnityPlayer.UnitySendMessage("/Root/Sdk", "OnInAppReview", "failue");
                                        }
                                    }
                                });
                                Log.d(Tag, "Review Info 1000");

                            } else {
                                Log.e(Tag, "task is failue,use webview");
                                goToGoogleMarketWebView(unityActivity);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(Tag, e.toString());
                    goToGoogleMarketWebView(unityActivity);
                }
            }
        });
    }

}
