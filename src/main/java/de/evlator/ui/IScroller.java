package de.evlator.ui;

/**
 * The scroller used by {@link ViewPagerV}. Besides the usual scroller calls it reports how far x
 * moved in the last {@link #computeScrollOffset()} step, so the caller can scroll by that delta.
 */
public interface IScroller {

    void abortAnimation();

    boolean isFinished();

    void forceFinished(boolean finished);

    void startScroll(int startX, int startY, int dx, int dy, int duration);

    /**
     * Advances the animation. True while the animation is still running (including the step that
     * reaches the end), false once it has finished.
     */
    boolean computeScrollOffset();

    /**
     * The change of x made by the last {@link #computeScrollOffset()} step.
     */
    int getCurrDeltaX();
}
