/*
 * Asks the display for a 60 Hz mode when the caller wants 60 frames per second, and reports the
 * frame rate the caller can actually count on. resolveTargetFps runs on the calling thread: it
 * records which activity wants 60 Hz and posts updatePreference to that activity's UI thread.
 * request, apply and restore run only from there, under the same class lock. The static fields
 * hold one shared claim: the window whose preference was changed and the values it held before, so
 * that restore can put them back. A generation counter lets only the newest posted update take
 * effect.
 */
package com.selrevia.cto;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public final class CtoDisplayMode {
    private static final String TAG = "CtoDisplayMode";

    /**
     * Activity currently asked to run at 60 Hz, or null when no request is in effect; it is
     * compared by identity to detect a change.
     */
    private static Activity requestedActivity;
    private static boolean applied;
    private static int requestGeneration;
    private static Window ownedWindow;
    /**
     * previousMode and previousRate hold the window's preference from before apply changed it;
     * requestedMode and requestedByRate record what apply wrote, so restore can check that the
     * window still carries it.
     */
    private static int previousMode;
    private static float previousRate;
    private static int requestedMode;
    private static boolean requestedByRate;

    private CtoDisplayMode() {}

    public static synchronized int resolveTargetFps(Activity activity, int targetFps) {
        // Any target other than 60 means the preference should be dropped. When the desired
        // activity differs from the recorded one, at least one of them is non-null, so
        // notifyActivity always has a UI thread to post to.
        final Activity desiredActivity = (targetFps == 60) ? activity : null;
        if (requestedActivity != desiredActivity) {
            final Activity notifyActivity = desiredActivity != null ? desiredActivity : requestedActivity;
            requestedActivity = desiredActivity;
            applied = false;
            // applied is cleared and the generation bumped before posting. Until the UI thread
            // runs the update, a 60 target is reported as 30, and any earlier posted update sees a
            // stale generation and does nothing.
            final int generation = ++requestGeneration;
            notifyActivity.runOnUiThread(() -> updatePreference(desiredActivity, generation));
        }
        if (targetFps != 60) return targetFps;
        // Example: a 120 target passes through unchanged. A 60 target returns 60 only after
        // request succeeded and the current mode is within 0.1 Hz of 60; otherwise it returns 30.
        return activity != null && applied && !activity.isDestroyed()
                && is60Hz(activity.getWindowManager().getDefaultDisplay().getMode()) ? 60 : 30;
    }

    private static synchronized void updatePreference(Activity activity, int generation) {
        if (generation != requestGeneration) return;
        try {
            if (activity == null || activity.isDestroyed()) {
                restore();
            } else {
                applied = request(activity);
            }
        } catch (RuntimeException error) {
            requestedActivity = null;
            applied = false;
            restore();
            Log.w(TAG, "Unable to update display preference", error);
        }
    }

    private static boolean is60Hz(Display.Mode mode) {
        // The tolerance accepts rates such as 59.94, which differs from 60 by 0.06.
        return Math.abs(mode.getRefreshRate() - 60f) < 0.1f;
    }

    private static boolean request(Activity activity) {
        final Window window = activity.getWindow();
        if (window == null) return false;
        // If this window is already owned, the earlier preference still stands. A different owned
        // window is restored first, so at most one window is owned at a time.
        if (window == ownedWindow) return true;
        if (ownedWindow != null) {
            restore();
        }

        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Display.Mode current = display.getMode();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        // Only modes with the current physical resolution qualify, so the rate change never
        // changes the resolution, and the first match wins. Failing that, API 34 and newer express
        // the wish as a preferred refresh rate with mode id 0.
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()
                    && is60Hz(mode)) {
                apply(window, attributes, mode.getModeId(), false, current);
                return true;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            apply(window, attributes, 0, true, current);
            return true;
        }
        Log.i(TAG, "No matching 60 Hz mode for " + current);
        return false;
    }

    private static void apply(
            Window window,
            WindowManager.LayoutParams attributes,
            int modeId,
            boolean useRate,
            Display.Mode current) {
        final int beforeMode = attributes.preferredDisplayModeId;
        final float beforeRate = attributes.preferredRefreshRate;
        Log.i(TAG, "Enter: current=" + current + ", request 60 Hz, modeId=" + modeId
                + ", previous preference=" + beforeMode + "/" + beforeRate);
        // When the window already prefers these values, nothing is written and ownership is not
        // recorded, so restore leaves that preference alone.
        if (beforeMode == modeId && (!useRate || beforeRate == 60f)) return;

        attributes.preferredDisplayModeId = modeId;
        if (useRate) attributes.preferredRefreshRate = 60f;
        window.setAttributes(attributes);

        previousMode = beforeMode;
        previousRate = beforeRate;
        requestedMode = modeId;
        requestedByRate = useRate;
        ownedWindow = window;
    }

    private static void restore() {
        if (ownedWindow == null) return;
        try {
            final WindowManager.LayoutParams attributes = ownedWindow.getAttributes();
            // Only restore if the window still carries the preference we set
            if (attributes.preferredDisplayModeId != requestedMode
                    || (requestedByRate && attributes.preferredRefreshRate != 60f)) {
                return;
            }
            attributes.preferredDisplayModeId = previousMode;
            if (requestedByRate) attributes.preferredRefreshRate = previousRate;
            ownedWindow.setAttributes(attributes);
            Log.i(TAG, "Exit: restored preference=" + previousMode);
        } finally {
            // Ownership is dropped even when the window no longer holds the values written by
            // apply, or when setAttributes throws.
            ownedWindow = null;
        }
    }
}
