/*
 * Checks the launch screen's wordmark, the second layer of the background of the player's first
 * child. The layer is a RotateDrawable, and its level is watched with frames paused and the clock
 * stepped by hand: it starts at 5000 and then swings to both sides.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /** Lets the given milliseconds pass, frame by frame. */
    private static void frames(int millis) {
        // The clock moves in steps of 10 ms, so frames(20) is two steps, and a count not divisible
        // by 10 rounds up.
        for (int passed = 0; passed < millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void launchWordmarkRocksFromTheFirstDraw() {
        // frames come only as the clock moves, so the animation can be watched
        ShadowChoreographer.setPaused(true);
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        assertSame(activity, UnityPlayer.currentActivity);
        frames(20);
        LayerDrawable launch = (LayerDrawable) activity.mUnityPlayer.getChildAt(0).getBackground();
        assertTrue(launch.getDrawable(1) instanceof RotateDrawable);
        RotateDrawable wordmark = (RotateDrawable) launch.getDrawable(1);
        // RotateDrawable maps levels 0 to 10000 across its angle range, so 5000 is the middle of
        // that range.
        assertEquals(5000, wordmark.getLevel());

        frames(560);
        int swung = wordmark.getLevel();
        assertTrue(swung > 5000);
        frames(200);
        // After 580 ms the level is above the middle, and 200 ms later it is below it, so the
        // wordmark rocks both ways.
        assertNotEquals(swung, wordmark.getLevel());
        assertTrue(wordmark.getLevel() < 5000);
    }
}
