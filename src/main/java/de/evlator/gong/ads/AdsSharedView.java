/*
 * Hosts ad child views that an AdsSharedContext supplies and that can be taken out and put back as
 * lists. The view registers with the context while it is attached to a window and unregisters on
 * detach. When it is drawn with no children, it asks the context to fill it. Children come and go
 * either by a full add/remove or by an unhook/hook pair that detaches and reattaches them without
 * removing them. Measuring uses the largest visible child, or the context's size for the placement
 * when the view is empty, and layout centers each child.
 */
package de.evlator.gong.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
class AdsSharedView extends ViewGroup {
    private static final String TAG = AdsSharedView.class.getSimpleName();

    private final AdsSharedContext sharedContext;

    int position;
    int flags;
    AdsExtraData extraData;
    final AdsFactory.PlacementData placement;

    private int aLastKnownWidth;
    private int aLastKnownHeight;

    AdsSharedView(Context context, @NonNull AdsSharedContext sharedContext, @NonNull AdsFactory.PlacementData placement) {
        super(context);
        this.sharedContext = sharedContext;
        this.placement = placement;
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Filling is requested lazily at draw time and only when the view is empty, so a view that
        // already holds children is drawn as it is.
        if (getChildCount() == 0) {
            sharedContext.fill(this);
        }

        super.dispatchDraw(canvas);
    }

    final void add(ArrayList<View> externalChildren) {
        if (!externalChildren.isEmpty()) {
            for (View view : externalChildren) {
                // preventRequestLayout is true for each child, so the single requestLayout after
                // the loop covers the whole batch; an empty list changes nothing.
                addViewInLayout(view, -1, view.getLayoutParams(), true);
            }

            requestLayout();
        }
    }

    final ArrayList<View> remove() {
        // Returns the children in index order, or null rather than an empty list when there are
        // none.
        ArrayList<View> result = null;

        if (getChildCount() > 0) {
            result = new ArrayList<>(getChildCount());

            for (int i = 0, j = getChildCount(); i < j; i++) {
                result.add(getChildAt(i));
            }

            removeAllViews();
        }
        return result;
    }

    final ArrayList<View> unhook() {
        ArrayList<View> result = null;

        if (getChildCount() > 0) {
            result = new ArrayList<>(getChildCount());

            // The loop only counts the children. Each pass takes index 0, so the result keeps the
            // original order. Detached views must afterwards be reattached, as hook does, or
            // removed as detached views.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View view = getChildAt(0);
                detachViewFromParent(0);
                result.add(view);
            }

            invalidate();
        }
        return result;
    }

    final void hook(@NonNull ArrayList<View> internalChildren) {
        boolean doLayout = false;

        for (View view : internalChildren) {
            attachViewToParent(view, -1, view.getLayoutParams());
            // A relayout is requested only when some child's current size differs from this
            // view's. For example, a 320x50 child hooked into a 320x50 view skips it.
            doLayout = doLayout || view.getWidth() != getWidth() || view.getHeight() != getHeight();
        }

        if (doLayout) {
            requestLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // While attached, the view is known to the shared context; onDetachedFromWindow undoes
        // this.
        sharedContext.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        sharedContext.unregister(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int childWidth = 0;
        int childHeight = 0;
        final int count = getChildCount();

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);

                if (child.getVisibility() != View.GONE) {
                    childWidth = Math.max(childWidth, child.getMeasuredWidth());
                    childHeight = Math.max(childHeight, child.getMeasuredHeight());
                }
            }

            // The children's size is remembered for later passes in which the view is empty.
            aLastKnownWidth = childWidth;
            aLastKnownHeight = childHeight;
        } else {
            childWidth = sharedContext.getChildWidth(placement);
            childHeight = sharedContext.getChildHeight(placement);

            // Example: the view is empty, the context reports 0x0 for the placement, ads are
            // enabled, and the last pass saw a 320x50 child, so it measures 320x50 again. With ads
            // disabled it stays 0x0.
            if (childWidth == 0 && childHeight == 0 && AdsFactory.isEnabled()) {
                // no children yet: keep the last known size to avoid jumping
                childWidth = aLastKnownWidth;
                childHeight = aLastKnownHeight;
            }
        }

        // resolveSize lets an EXACTLY spec override the wanted size and caps it at an AT_MOST
        // limit.
        setMeasuredDimension(resolveSize(childWidth, widthMeasureSpec), resolveSize(childHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int parentLeft = left;
        int parentRight = right;
        int parentTop = top;
        int parentBottom = bottom;
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                // center align
                left = (parentRight - parentLeft - child.getMeasuredWidth()) / 2;
                top = (parentBottom - parentTop - child.getMeasuredHeight()) / 2;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

}
