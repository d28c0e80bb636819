/*
 * Lets an inner ViewPager be paged only by taps and flings detected here, instead of by its own
 * swiping. An ACTION_DOWN inside the inner pager's visible area starts tracking, and the events
 * then go to a GestureDetector. At that point the enclosing ViewPager's swipe state is saved and
 * its swiping turned off. On UP or CANCEL the saved state is restored. A confirmed tap pages
 * forward unless it lands on one of the check views, and a horizontal fling pages back or forward
 * depending on its direction.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.lorvanix.tvdigital.R;
import de.evlator.ui.ViewPager;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

import java.util.ArrayList;

/**
 * Touch overlay that pages an embedded {@link ViewPager} by taps and flings.
 */
public class ViewPagerOverlayFrameLayout extends FrameLayout {

    /**
     * Ids of child views where a tap must not page; they are looked up once in onFinishInflate.
     */
    private int[] aCheckViewIds = { R.id.item_image_slide_left, R.id.item_image_slide_right };

    private ViewPager<?> aEmbeddedViewPager;

    private ViewPager<?> aParentViewPager;

    /**
     * Swipe state of the parent pager, saved at ACTION_DOWN and restored at UP or CANCEL.
     */
    private boolean aTrackingTmpParent;

    private GestureDetector aGestureDetector;

    private Rect aRect;

    private boolean aTracking;

    private ArrayList<View> aCheckView;

    public ViewPagerOverlayFrameLayout(Context context) {
        this(context, null);
    }

    public ViewPagerOverlayFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerOverlayFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle, 0);
    }

    public ViewPagerOverlayFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context, attrs, defStyle, defStyleRes);
    }

    private void initialize(Context pContext, AttributeSet pAttrs, int pStyle, int pStyleRes) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Without an inner ViewPager no detector is created, and dispatchTouchEvent then passes
        // events straight through.
        if ((aEmbeddedViewPager = ViewUtil.findViewByClass(this, ViewPager.class)) != null) {
            aEmbeddedViewPager.setSwipeEnabled(false);
            aGestureDetector = new GestureDetector(getContext(), new GestureListener(getContext()));
            aRect = new Rect();
        }

        final int[] pCheckViewIds = aCheckViewIds;
        View pView;

        if (pCheckViewIds != null) {
            if (aCheckView == null) {
                aCheckView = new ArrayList<>();
            }

            // Ids not found among the descendants are skipped, so the list can be shorter than the
            // id array.
            for (int pId : pCheckViewIds) {
                pView = findViewById(pId);
                if (pView != null) {
                    aCheckView.add(pView);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final boolean handled;

        if (aGestureDetector != null) {
            // aTracking is assigned only when the inner pager has a visible rect. It becomes true
            // when the raw screen point falls inside that rect, even if there is no parent pager
            // to pause.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && aEmbeddedViewPager.getGlobalVisibleRect(aRect)
                    && (aTracking = aRect.contains((int) event.getRawX(), (int) event.getRawY()))
                    && aParentViewPager != null) {

                // Disable parent swiping as long as the event is tracked
                aTrackingTmpParent = aParentViewPager.isSwipeEnabled();

                aParentViewPager.setSwipeEnabled(false);
            }

            if (aTracking) {
                // Feed the gesture detector that pages the embedded viewpager
                aGestureDetector.onTouchEvent(event);
            }
        }

        // Every event is still dispatched to the children, whether or not it was tracked.
        handled = super.dispatchTouchEvent(event);

        // This check runs after dispatch, so the children see the final UP or CANCEL before
        // tracking ends.
        if (aTracking
                && aGestureDetector != null
                && (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {

            // Restore the parent's swipe state
            if (aParentViewPager != null) aParentViewPager.setSwipeEnabled(aTrackingTmpParent);

            aTracking = false;
        }

        return handled;

    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private final float SWIPE_THRESHOLD;

        private final float SWIPE_VELOCITY_THRESHOLD;

        public GestureListener(Context pContext) {
            final DisplayMetrics pMetrics = pContext.getResources().getDisplayMetrics();

            // Both thresholds are 100 dp converted to pixels. At density 2.0 a fling must travel
            // more than 200 px and move faster than 200 px per second.
            SWIPE_VELOCITY_THRESHOLD = SWIPE_THRESHOLD = 100 * pMetrics.density;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true; // !IMPORTANT
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            try {
                final Rect pRect = new Rect();
                final Point pEvent = new Point();

                pEvent.set((int) event.getRawX(), (int) event.getRawY());
                // The raw point is compared with the check views' global rects.

                if (aCheckView != null && aCheckView.size() > 0) {
                    // A tap inside any visible check view returns without paging.
                    for (View pView : aCheckView) {
                        if (pView.getGlobalVisibleRect(pRect) &&
                                pRect.contains(pEvent.x, pEvent.y)) return false;
                    }
                }

                // Any error while paging is swallowed, and false is returned either way.
                aEmbeddedViewPager.doPagingNext();
            } catch (Throwable pError) {
                // ignored
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly horizontal flings count. Example at density 2.0: diffX -250, diffY
                // 40 and velocityX -900 pass both 200 thresholds, and the negative diffX pages to
                // the next item; diffX +250 would page to the previous one.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            aEmbeddedViewPager.doPagingPrevious();
                        } else {
                            aEmbeddedViewPager.doPagingNext();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(this, ex);
            }
            return false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The enclosing pager is looked up on each attach and cleared on detach, so while detached
        // dispatchTouchEvent neither pauses nor restores it.
        aParentViewPager = ViewUtil.findParentViewByClass(this, ViewPager.class);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        aParentViewPager = null;
    }

}
