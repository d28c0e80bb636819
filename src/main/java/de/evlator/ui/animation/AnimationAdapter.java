package de.evlator.ui.animation;

import android.view.animation.Animation;

/**
 * An animation listener with empty methods, to override only what is needed.
 */
public abstract class AnimationAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
