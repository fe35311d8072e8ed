/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project). It is the
 * FrameLayout the game's activity shows; constructing it with the activity sets currentActivity,
 * and UnitySendMessage, which the engine would deliver to a scene object, logs and prints each
 * message so that runs and tests can read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        Log.i("UnitySendMessage", line);
        System.out.println("UnitySendMessage " + line);
    }
}
