package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides views in from below and out downwards.
 */
public final class TranslateAnimationUtils {

    private static final long DURATION = 250L;

    private TranslateAnimationUtils() {
    }

    /**
     * Slides the view up from fromYDelta to toYDelta pixels below its place, e.g. (height, 0)
     * brings it in from just under its own bottom. The listener may be null.
     */
    public static void moveInFromSouth(View view, int fromYDelta, int toYDelta, Animation.AnimationListener listener) {
        start(view, new TranslateAnimation(0f, 0f, fromYDelta, toYDelta), false, listener);
    }

    /**
     * Slides the view down by its own height plus extraYDelta pixels. It stays there after the
     * end until its animation is cleared or replaced, so the listener can hide it without a flash.
     */
    public static void moveOutToSouth(View view, int extraYDelta, Animation.AnimationListener listener) {
        start(view, new TranslateAnimation(0f, 0f, 0f, view.getHeight() + extraYDelta), true, listener);
    }

    private static void start(View view, Animation animation, boolean fillAfter, Animation.AnimationListener listener) {
        animation.setDuration(DURATION);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
