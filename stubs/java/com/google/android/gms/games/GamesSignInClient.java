/*
 * Stand-in for the Play Games v2 sign-in client. The player is the device's Google account
 * (AccountManager, type "com.google"): signIn remembers the first one in this app's preferences,
 * and fails when the device has none; isAuthenticated tells whether this app has signed in with an
 * account the device still has, and fails, as the client's calls do, without Play services.
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    private static final String PREFS = "play_games_sign_in";
    private static final String ACCOUNT = "account";
    private final Activity activity;

    GamesSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
        }
        return Tasks.forResult(new AuthenticationResult(signedInAccount(activity) != null));
    }

    public Task<AuthenticationResult> signIn() {
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        if (PlayGamesSdk.context == null || accounts.length == 0) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        prefs(activity).edit().putString(ACCOUNT, accounts[0].name).apply();
        return Tasks.forResult(new AuthenticationResult(true));
    }

    /** The device account this app signed in with, or null. */
    static Account signedInAccount(Activity activity) {
        String name = prefs(activity).getString(ACCOUNT, null);
        for (Account account : AccountManager.get(activity).getAccountsByType("com.google")) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
