/*
 * Stand-in for the Play Games v2 client, which no registry serves: initialize only records the
 * application context for the other stand-in classes of this package.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static Context context;

    private PlayGamesSdk() {}

    public static void initialize(Context context) {
        PlayGamesSdk.context = context.getApplicationContext();
    }
}
