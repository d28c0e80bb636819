/*
 * Sizes itself to its largest visible child, clamped between a minimum height and an optional
 * maximum height, and centres every child both in onLayout and again from computeScroll. The
 * height setters request a new layout only when the change can matter, using a flag that onLayout
 * sets and attach or detach clears. The ad fields are kept here so AdsProvider and
 * AdsSharedContext can read them back from the container.
 */
package de.evlator.gong.ads;

import android.annotation.TargetApi;
import android.content.Context;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AdsContainer extends ViewGroup {

    private static final String TAG = "AdsContainer";
    /**
     * Read back by AdsProvider.fallbackView; provider is compared with an index in
     * AdsSharedContext.getViews.
     */
    int position;
    int flags;
    int provider;
    protected int placeholderCount;
    AdsFactory.PlacementData placement;
    AdsSharedContext sharedContext;
    AdsExtraData extraData;
    /**
     * A maximum of 0 means no height cap; the setters clamp both values at 0, so neither is ever
     * negative.
     */
    private int aMinHeight, aMaxHeight;
    /**
     * True once onLayout has run since the last attach or detach; the setters use it to decide
     * whether a layout request is needed.
     */
    private boolean aLaidOut;

    AdsContainer(Context context) {
        this(context, null);
    }

    AdsContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    AdsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    AdsContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0, maxWidth = 0, count = getChildCount(), uh = aMaxHeight;
        int childWidthMeasureSpec = widthMeasureSpec, childHeightMeasureSpec = heightMeasureSpec;
        // An exact width becomes AT_MOST for children, so a narrower ad keeps its own width and is
        // centred instead of stretched.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        }
        // uh becomes the child height limit: the max height, or the smaller of max height and
        // parent size, or the exact parent height. With an AT_MOST parent and no max, the parent
        // spec passes through unchanged and uh stays 0.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            if (uh > 0) childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(uh, MeasureSpec.AT_MOST);
        } else if (uh > 0) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(uh = Math.max(0, Math.min(uh, MeasureSpec.getSize(heightMeasureSpec))), MeasureSpec.AT_MOST);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(uh = MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                int tmp = child.getMeasuredHeight();
                // A child that reaches the limit is measured again at exactly its height, e.g.
                // limit 250 and child 250 gives a second pass with EXACTLY 250.
                if (uh > 0 && tmp >= uh) {
                    child.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(tmp, MeasureSpec.EXACTLY));
                    tmp = child.getMeasuredHeight();
                }
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, tmp);
            }
        }
        // Example: min 50, max 250; no visible children gives 50 and a 300px child gives 250,
        // before resolveSize applies the parent spec.
        maxHeight = Math.max(aMinHeight, maxHeight);
        if (aMaxHeight > 0 && maxHeight > aMaxHeight) maxHeight = aMaxHeight;
        setMeasuredDimension(
                resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        aLaidOut = true;
        final int width = r - l, height = b - t;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Integer halves give a negative offset for a child larger than the container,
                // e.g. width 320 and child 340 gives left -10.
                l = (width - child.getMeasuredWidth()) / 2;
                t = (height - child.getMeasuredHeight()) / 2;
                child.layout(l, t,
                        l + child.getMeasuredWidth(),
                        t + child.getMeasuredHeight());
            }
        }
    }

    public void setMinHeight(int minHeight) {
        minHeight = Math.max(0, minHeight);
        if (minHeight != aMinHeight) {
            aMinHeight = minHeight;
            // Lowering the minimum below the current height never relayouts, while any change
            // before the first layout requests one.
            if (!aLaidOut || getHeight() < minHeight) {
                requestLayout();
            }
        }
    }

    public void setMaxHeight(int maxHeight) {
        maxHeight = Math.max(0, maxHeight);
        if (aMaxHeight != maxHeight) {
            aMaxHeight = maxHeight;
            // Setting 0 clears the cap without requesting a layout.
            if (maxHeight > 0 && (!aLaidOut || getHeight () > maxHeight)) {
                requestLayout();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the flag makes the next height change request a layout.
        aLaidOut = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        aLaidOut = false;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        final int count = getChildCount(), width = getWidth(), height = getHeight();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int tmp = (width - child.getWidth()) / 2;
                if (tmp != child.getLeft()) ViewCompat.offsetLeftAndRight(child, tmp - child.getLeft());
                tmp = (height - child.getHeight()) / 2;
                if (tmp != child.getTop()) ViewCompat.offsetTopAndBottom(child, tmp - child.getTop());
            }
        }
    }

}
