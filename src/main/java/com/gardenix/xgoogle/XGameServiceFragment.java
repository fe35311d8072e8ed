/*
 * Connects a Unity game to Google Play services for Play Games sign-in, the advertising ID and the
 * app set ID, and reports every result back to Unity through UnityPlayer.UnitySendMessage. Sign-in
 * runs as a loop of callbacks: SignIn checks that Play services are present, resets the attempt
 * counter and calls OnAuthenticationResult. That method asks whether the player is already
 * authenticated and either fetches the player or, while attempts remain, calls
 * SignInWithGooglePlayGames, whose success calls OnAuthenticationResult again. The static counter
 * s_authentication_times is shared across these callbacks, and init should run first because the
 * Play Games v2 clients expect PlayGamesSdk.initialize before use.
 */
package com.gardenix.xgoogle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without an instance; the Fragment base type
 * matters only to hideFragment, which removes a fragment registered under Tag.
 */
public class XGameServiceFragment extends Fragment {
    /**
     * Must be set before sign-in or getAdsId is called, because their callbacks are sent to the
     * game object with this name; AppSetId sends to a fixed object instead.
     */
    public static String UnityGameObjectName; //gameobject名称
    /**
     * Request code handed to getErrorDialog so that the activity result of the repair dialog can
     * be told apart from other results.
     */
    private static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String Tag = "XGameServiceFragment";

    /**
     * Method on the Unity object that receives a JSON string with the player's Id and DisplayName.
     */
    private static final String UnitySuccessCallbackName="XPlayGameServiceSigninSuccessCallback"; //function名称
    /**
     * Method on the Unity object that receives a plain error text, either a short code such as
     * "error 2.0" or an exception's toString.
     */
    private static final String UnityErrorCallbackName="XPlayGameServiceSigninErrorCallback"; //function名称
    /**
     * Last app set ID delivered to AppSetId's success listener; it stays null until that listener
     * has run.
     */
    static String m_spp_set_id;

    public static void init(final Activity activity)
    {
        Log.d(Tag,"PlayGamesSdk.initialize init 1 ");
        PlayGamesSdk.initialize(activity);
        Log.d(Tag,"PlayGamesSdk.initialize init 2 ");
    }

    /**
     * Returns at once with an error callback when checkPlayServices fails, and that check may
     * already have shown a dialog to the user. Resetting the counter gives each SignIn call a
     * fresh retry budget.
     */
    public static void SignIn(final Activity activity)
    {
        if(!checkPlayServices(activity))
        {
            UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error No Google Play Service");
            return;
        }

        Log.d(Tag,"SignIn ");
        s_authentication_times = 0;
        OnAuthenticationResult(activity);
    }

    /**
     * Counts the completed isAuthenticated checks for the current SignIn. With
     * MaxAuthenticationTimes 2, the first failed check leaves the count at 1 and starts an
     * interactive sign-in. The recheck after it raises the count to 2, and since 2 < 2 is false, a
     * second failure sends "error 2.0". So each SignIn allows at most one interactive sign-in.
     */
    public static  int s_authentication_times = 0;
    public static  int MaxAuthenticationTimes = 2;

    /**
     * Checks the current authentication state without any sign-in UI. It then reports the player,
     * falls back to interactive sign-in, or reports an error. It runs both from SignIn and after a
     * successful interactive sign-in.
     */
    public static void OnAuthenticationResult(final Activity unityActivity)
    {
        try {
            // Exceptions thrown while the task is being set up are caught by the outer catch, and
            // their toString is sent to Unity as the error.
            Task<AuthenticationResult> taskSignIn = PlayGames.getGamesSignInClient(unityActivity).isAuthenticated();
            taskSignIn.addOnCompleteListener(
                    new OnCompleteListener<AuthenticationResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthenticationResult> task) {
                            // Incremented before the retry test below, so the comparison already
                            // includes this check.
                            ++s_authentication_times;
                            Log.d(Tag, "taskSignIn OnAuthenticationResult onComplete1 " + task.isSuccessful());
                            Log.d(Tag, "taskSignIn OnAuthenticationResult onComplete2 " + (task.isSuccessful() ? task.getResult().toString() : task.getException()));

                            // getResult is read only after isSuccessful, because getResult throws
                            // on a failed task. A failed check therefore takes the same path as
                            // "signed out". Such a task also reaches the failure or cancel
                            // listener further down, so Unity may receive more than one message
                            // for a single check.
                            boolean isAuthenticated = (task.isSuccessful() &&
                                    task.getResult().isAuthenticated());
                            Log.d(Tag, "taskSignIn OnAuthenticationResult onComplete " + isAuthenticated);

                            if (isAuthenticated) {
                                Task<Player> taskPlayer = PlayGames.getPlayersClient(unityActivity).getCurrentPlayer();

                                taskPlayer.addOnCompleteListener(new OnCompleteListener<Player>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Player> task) {
                                        Log.d(Tag, "taskPlayer onComplete");

                                        // On success the callback text looks like
                                        // {"Id":"p1","DisplayName":"Sam"}, built from the player's
                                        // ID and nickname.
                                        if(task.isSuccessful()) {
                                            Log.d(Tag, "taskPlayer successfule");
                                            Player playerInfo = task.getResult();
                                            Log.d(Tag, "playerInfo "+playerInfo.toString());
                                            String playerId = playerInfo.getPlayerId(); //获取玩家唯一标示Id
                                            String displayName = playerInfo.getDisplayName(); //获取玩家昵称
                                            Log.d(Tag, playerId);
                                            Log.d(Tag, displayName);
                                            try {
                                                JSONObject json = new JSONObject();
                                                json.put("Id", playerId);
                                                json.put("DisplayName", displayName);
                                                UnityPlayer.UnitySendMessage(UnityGameObjectName, UnitySuccessCallbackName, json.toString());
                                            } catch (JSONException e) {
                                                Log.e(Tag, "error 2.6");
                                                UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error 2.6");
                                            }
                                            // This return stops a successful lookup from also
                                            // falling through to the "error 2.5" message below.
                                            return;
                                        }
                                        // Reached only when the player task failed or was
                                        // canceled. Those tasks also trigger the "error 2.3" or
                                        // "error 2.4" listener, so two error messages arrive.
                                        Log.e(Tag, "error 2.5");
                                        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error 2.5");

                                    }
                                });

                                taskPlayer.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.e(Tag, "error 2.3");
                                        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error 2.3");
                                    }
                                });

                                taskPlayer.addOnCanceledListener(new OnCanceledListener() {
                                    @Override
                                    public void onCanceled() {
                                        Log.e(Tag, "error 2.4");
                                        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error 2.4");
                                    }
                                });
                                // This return keeps the authenticated path from also sending the
                                // "error 2.0" at the end of the callback.
                                return;
                            } else {
                                Log.e(Tag, "taskPlayer no successfule,need login "+s_authentication_times);
                                // Starts interactive sign-in only while the budget remains.
                                // Otherwise control falls through to the final error.
                                if(s_authentication_times < MaxAuthenticationTimes) {
                                    SignInWithGooglePlayGames(unityActivity);
                                    return;
                                }
                            }
                            // Reached when the player is not authenticated and the retry budget is
                            // used up.
                            UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error 2.0");

                        }
                    });

            taskSignIn.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(Tag, "error 2.1");
                    UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error 2.1");
                }
            });

            taskSignIn.addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    Log.e(Tag, "error 2.2");
                    UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error 2.2");
                }
            });
        } catch (Exception e) {
            Log.e(Tag, "error exception 1");
            UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, e.toString());
        }
    }

    /**
     * Shows the Play Games sign-in UI through signIn(). It does not reset s_authentication_times,
     * so the recheck it triggers counts toward the same budget as the first check.
     */
    public static void SignInWithGooglePlayGames(final Activity unityActivity) {

        try {

            Log.d(Tag, "SignInWithGooglePlayGames 1");
            GamesSignInClient signInClient = PlayGames.getGamesSignInClient(unityActivity);
            Log.d(Tag, "SignInWithGooglePlayGames 2");
            Task<AuthenticationResult> signInTask = signInClient.signIn();
            Log.d(Tag, "SignInWithGooglePlayGames 3");
            signInTask.addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthenticationResult> authenticationResultTask) {
                    Log.d(Tag, "taskSignIn signInTask "+authenticationResultTask.isSuccessful());
                    // A successful task is not treated as proof of sign-in. OnAuthenticationResult
                    // checks the state again, and that check also fetches the player.
                    if(authenticationResultTask.isSuccessful())
                    {
                        OnAuthenticationResult(unityActivity);
                        return;
                    }
                    // Reached for a failed or canceled sign-in task. Those tasks also trigger the
                    // "error 1.0" or "error 1.1" listener below.
                    Log.e(Tag, "error 1.2");
                    UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error 1.2");
                }

            });
            signInTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(Tag, "error 1.0");
                    UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error 1.0");
                }
            });
            signInTask.addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    Log.e(Tag, "error 1.1");
                    UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, "error 1.1");
                }
            });
            Log.d(Tag, "SignInWithGooglePlayGames 4");
        }catch(Exception e) {
            Log.e(Tag, "error exception 2 "+e.toString());
            UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityErrorCallbackName, e.toString());
        }
    }
    /**
     * Only writes a log line. It makes no Play Games call and sends nothing back to Unity.
     */
    public static void SignOut(final Activity activity){
        Log.d("Unity","SignOut");
    }

    /**
     * getAdvertisingIdInfo blocks and throws IllegalStateException when called on the main thread,
     * so the lookup runs on a new thread. A null info, a null or empty ID, or any caught exception
     * ends the thread without sending anything to Unity.
     */
    public static void getAdsId(final Activity unityActivity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(unityActivity);

                    if (adInfo == null) {
                        Log.d("Unity","getAdsId adInfo is null");
                        return;
                    }
                    final String userId = adInfo.getId();
                    // An empty ID is treated the same as a missing one, so Unity never receives an
                    // empty string here.
                    if (userId == null || userId.equals("")) {
                        Log.d("Unity","getAdsId userId is null");
                        return;
                    }

                    Log.d("Unity","userId = " + userId);

                    // The result is passed back to the UI thread before it is sent to Unity.
                    unityActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(UnityGameObjectName, "onGetGoogleAdsId",userId);
                        }
                    });
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    // Encountered a recoverable error connecting to Google Play services.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Uses the application context. The success listener stores the ID in m_spp_set_id and sends
     * it to the fixed object "/Root/Sdk", method SetAppSetId, rather than to UnityGameObjectName.
     * Failure, cancel and completion are only logged, so Unity gets nothing when the lookup does
     * not succeed. The scope value is logged and not used otherwise.
     */
    public static void AppSetId(final Activity activity) {

        try {
            Task<AppSetIdInfo> task = AppSet.getClient(activity.getApplicationContext()).getAppSetIdInfo();
            Log.d(Tag, "call AppSetId ");
            task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo info) {
                    Log.d(Tag, "app set id success 1");
                    int scope = info.getScope();
                    m_spp_set_id = info.getId();
                    Log.d(Tag, "app set id success scope:" + scope + ",  m_spp_set_id:" + m_spp_set_id);
                    UnityPlayer.UnitySendMessage("/Root/Sdk", "SetAppSetId", m_spp_set_id);
                    Log.d(Tag, "app set id success 2");
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(Tag, "app set id onFailure " + e.toString());
                }
            });

            task.addOnCompleteListener(new OnCompleteListener<AppSetIdInfo>() {
                @Override
                public void onComplete(@NonNull Task<AppSetIdInfo> task) {
                    Log.d(Tag, "app set id onComplete ");
                }
            });

            task.addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    Log.e(Tag, "app set id onCanceled ");
                }
            });
        }catch (Exception e){
            Log.e(Tag, e.toString());
        }
    }

    /**
     * Acts on UnityPlayer.currentActivity rather than on an activity passed in. It removes the
     * fragment registered under Tag if there is one. commit schedules the removal, so it has not
     * happened yet when this method returns.
     */
    public static void hideFragment(){
        FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
        if(fm == null){
            Log.d("Unity","hideFragment fm null ");
            return;
        }
        Fragment fragment = fm.findFragmentByTag(Tag);
        //如果Fragment为空,也就不用隐藏它了
        if(fragment != null){
            //开启事务,并移除Fragment
            android.app.FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment).commit();
        }else{
            Log.d("Unity"," hideFragment null ");
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For an error the user can resolve, such as
     * an outdated or disabled Play services, it shows Google's dialog and returns false right
     * away, without waiting for the user's choice. Other errors are logged and lead to
     * hideFragment.
     */
    public static boolean checkPlayServices(final Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(Tag, "This device is not supported.");
                hideFragment();
            }
            return false;
        }
        return true;
    }

    /**
     * Performs the same availability test as checkPlayServices but shows no dialog and removes no
     * fragment. That makes it usable as a silent query.
     */
    public static boolean HasPlayServices(final Activity activity){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        return resultCode == ConnectionResult.SUCCESS;
    }
}
