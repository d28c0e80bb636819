/*
 * Wraps a platform Scroller behind IScroller and also tracks horizontal steps. Each
 * computeScrollOffset records how far x moved since the previous call, so callers can apply
 * relative moves instead of absolute positions. startScroll resets the reference x. Aborting or
 * forcing the scroll to finish zeroes the step, so no stale movement is reported.
 */
package de.evlator.ui;

import android.content.Context;
import android.widget.Scroller;

/**
 * Creates {@link IScroller} instances over {@link Scroller}.
 */
public final class ScrollerCompat {

    private ScrollerCompat() {
    }

    /**
     * @param flywheel whether a new fling adds to the speed of one still running
     */
    public static IScroller createScroller(Context context, boolean flywheel) {
        return new ScrollerImpl(new Scroller(context, null, flywheel));
    }

    private static final class ScrollerImpl implements IScroller {

        private final Scroller aScroller;
        /**
         * The x from the last computeScrollOffset or startScroll. It is the base for the next
         * step.
         */
        private int aLastX;
        private int aDeltaX;

        ScrollerImpl(Scroller scroller) {
            aScroller = scroller;
        }

        @Override
        public void abortAnimation() {
            aScroller.abortAnimation();
            // Zeroed so a caller that reads the step after an abort moves nothing.
            aDeltaX = 0;
        }

        @Override
        public boolean isFinished() {
            return aScroller.isFinished();
        }

        @Override
        public void forceFinished(boolean finished) {
            aScroller.forceFinished(finished);
            aDeltaX = 0;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            aLastX = startX;
            aDeltaX = 0;
            aScroller.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public boolean computeScrollOffset() {
            final boolean running = aScroller.computeScrollOffset();
            final int x = aScroller.getCurrX();
            // E.g. a scroll from 1080 to 2160 that stands at 1500 after 1400 gives 100.
            aDeltaX = running ? x - aLastX : 0;
            aLastX = x;
            return running;
        }

        @Override
        public int getCurrDeltaX() {
            return aDeltaX;
        }
    }
}
