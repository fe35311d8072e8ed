/*
 * Stand-in for the Play Games v2 client's AuthenticationResult.
 */
package com.google.android.gms.games;

public class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public String toString() {
        return "AuthenticationResult{authenticated=" + authenticated + "}";
    }
}
