package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades views in and out.
 */
public final class AlphaAnimationUtils {

    private static final long DURATION = 250L;

    private AlphaAnimationUtils() {
    }

    /**
     * Fades the view from transparent to opaque. The listener may be null.
     */
    public static void fadeIn(View view, Animation.AnimationListener listener) {
        start(view, new AlphaAnimation(0f, 1f), false, listener);
    }

    /**
     * Fades the view out. It stays transparent after the end until its animation is cleared or
     * replaced, so the listener can hide or remove it without a flash.
     */
    public static void fadeOut(View view, Animation.AnimationListener listener) {
        start(view, new AlphaAnimation(1f, 0f), true, listener);
    }

    private static void start(View view, Animation animation, boolean fillAfter, Animation.AnimationListener listener) {
        animation.setDuration(DURATION);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
