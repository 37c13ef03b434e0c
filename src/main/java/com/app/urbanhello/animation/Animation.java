/*
 * Builds alpha animations that fade a view in (0 to 1) or out (1 to 0) over the given number of
 * milliseconds.
 */
package com.app.urbanhello.animation;

import android.view.animation.AlphaAnimation;

/**
 * Fade animations for View.startAnimation.
 */
public class Animation {

    public static android.view.animation.Animation fadeIn(long durationMs, boolean fillAfter) {
        return fade(0f, 1f, durationMs, fillAfter);
    }

    public static android.view.animation.Animation fadeOut(long durationMs, boolean fillAfter) {
        return fade(1f, 0f, durationMs, fillAfter);
    }

    private static android.view.animation.Animation fade(float from, float to, long durationMs, boolean fillAfter) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(durationMs);
        // With fillAfter true the final alpha stays after the animation ends; with false the view
        // returns to how it looked before.
        animation.setFillAfter(fillAfter);
        return animation;
    }
}
