/*
 * Finds the launch screen view whose background is a solid colour layered under a centred bitmap,
 * and makes that bitmap rock back and forth. attach waits for the first pre-draw, when children
 * and their backgrounds exist, then gives the topmost matching child to start. start swaps the
 * bitmap layer for a RotateDrawable and drives it with an endlessly repeating animator. The
 * animator is cancelled when the view leaves its window.
 */
package com.unity3d.player;

import android.animation.ValueAnimator;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

final class EtLaunchWordmarkMotion {
    private static final long ANIMATION_DURATION_MS = 1550L;
    /**
     * Each cycle's animated value runs 0 to 1550, but the swing uses only the first 440 units.
     * After that, cycleProgress clamps to 1, both sines are about zero and the mark rests level
     * for the remaining ~1110 ms.
     */
    private static final float ANIMATION_MAX_PROGRESS = 440.0f;

    /** Starts the repeating wordmark motion on the first pre-draw of this root. */
    static void attach(FrameLayout launchRoot) {
        launchRoot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself first so the search runs only once, and returns true so this
                // frame still draws.
                launchRoot.getViewTreeObserver().removeOnPreDrawListener(this);
                // Walks from the last child so the topmost matching view wins, and breaks after
                // the first match.
                for (int index = launchRoot.getChildCount() - 1; index >= 0; index--) {
                    View child = launchRoot.getChildAt(index);
                    if (!(child.getBackground() instanceof LayerDrawable)) {
                        continue;
                    }
                    LayerDrawable launchDrawable = (LayerDrawable) child.getBackground();
                    if (launchDrawable.getNumberOfLayers() != 2 ||
                            !(launchDrawable.getDrawable(0) instanceof ColorDrawable) ||
                            !(launchDrawable.getDrawable(1) instanceof BitmapDrawable)) {
                        continue;
                    }
                    BitmapDrawable wordmark = (BitmapDrawable) launchDrawable.getDrawable(1);
                    if (wordmark.getGravity() != Gravity.CENTER) {
                        continue;
                    }
                    start(child, launchDrawable, wordmark);
                    break;
                }
                return true;
            }
        });
    }

    private static void start(View launchView, LayerDrawable launchDrawable, BitmapDrawable wordmark) {
        RotateDrawable rotateWordmark = new RotateDrawable();
        rotateWordmark.setFromDegrees(-5.0f);
        rotateWordmark.setToDegrees(5.0f);
        rotateWordmark.setDrawable(wordmark);
        // Level 5000 is the midpoint of the 0..10000 level range, so it maps to 0 degrees between
        // -5 and +5. The mark starts upright during the 400 ms start delay.
        launchDrawable.setDrawable(1, rotateWordmark);
        rotateWordmark.setLevel(5000);

        // The range equals the duration and the interpolator is linear, so the animated value is
        // the elapsed milliseconds within the current cycle.
        ValueAnimator animation = ValueAnimator.ofFloat(0.0f, ANIMATION_DURATION_MS);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(ANIMATION_DURATION_MS);
        animation.setStartDelay(400);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.addUpdateListener(valueAnimator -> {
            float elapsedTime = (Float) valueAnimator.getAnimatedValue();
            double cycleProgress = Math.min(1.0f, elapsedTime / ANIMATION_MAX_PROGRESS);
            double attackEnvelope = Math.sin(2 * Math.PI * cycleProgress);
            double cycleEnvelope = Math.sin(cycleProgress * Math.PI);
            // Example: at 110 ms, progress is 0.25, so sin(π/2)·sin(π/4) ≈ 0.707, giving level
            // 8536, about +3.5°. At 330 ms, progress is 0.75, giving -0.707, level 1464, about
            // -3.5°.
            rotateWordmark.setLevel(((int) Math.round(attackEnvelope * cycleEnvelope * 5000.0d)) + 5000);
        });
        launchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Without this, the infinite repeat would keep running after the view is gone.
                animation.cancel();
                view.removeOnAttachStateChangeListener(this);
            }
        });
        animation.start();
    }
}
