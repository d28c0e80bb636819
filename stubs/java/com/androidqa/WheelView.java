// Stand-in for the outside com.androidqa wheel-view library used by the date/time and genre pickers: only the members the pickers call.
package com.androidqa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A simple wheel: the adapter's items in a row (vertical by default, horizontal with
 * android:orientation="horizontal"). It scrolls by dragging and always comes to rest with one
 * item, the current one, in the middle; that item is marked selected. A tap on an item tells the
 * clicking listeners (or, without listeners, makes it current) and then performs the view's click.
 * Without an exact size the wheel is as large as the given number of visible items.
 */
public class WheelView extends ViewGroup implements IWheelView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final boolean horizontal;
    private final OverScroller scroller;
    private final int touchSlop;
    private final int maximumVelocity;
    private VelocityTracker velocityTracker;

    private WheelViewAdapter adapter;
    private int visibleItems = 5;
    private int currentItem;
    private boolean jumpPending = true;

    private IOnScrollChangeListener scrollChangeListener;
    private final ArrayList<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

    private boolean dragging;
    private float downPos, lastPos;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        horizontal = attrs != null && attrs.getAttributeIntValue(ANDROID_NS, "orientation", LinearLayout.VERTICAL) == LinearLayout.HORIZONTAL;
        scroller = new OverScroller(context);
        final ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        maximumVelocity = vc.getScaledMaximumFlingVelocity();
        setClickable(true);
    }

    // ------------------------------------------------------------------ IWheelView

    @Override
    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        if (adapter != null) {
            for (int i = 0, n = adapter.getItemsCount(); i < n; i++) {
                addView(adapter.getItem(i, null, this));
            }
        }
        currentItem = Math.max(0, Math.min(currentItem, getItemCount() - 1));
        jumpPending = true;
        updateSelected();
        requestLayout();
    }

    @Override
    public WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    @Override
    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
    }

    @Override
    public void setOnScrollChangeListener(IOnScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    @Override
    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    @Override
    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    @Override
    public void setCurrentItem(int index, boolean animated) {
        final int count = getItemCount();
        if (count == 0) {
            currentItem = 0;
            return;
        }
        currentItem = Math.max(0, Math.min(index, count - 1));
        updateSelected();
        if (getWidth() == 0 && getHeight() == 0) {
            jumpPending = true;
        } else {
            scrollToItem(currentItem, animated);
        }
    }

    @Override
    public int getItemCount() {
        return adapter != null ? adapter.getItemsCount() : 0;
    }

    // ------------------------------------------------------------------ geometry

    private int viewSize() {
        return horizontal ? getWidth() : getHeight();
    }

    private int childStart(View child) {
        return horizontal ? child.getLeft() : child.getTop();
    }

    private int childSize(View child) {
        return horizontal ? child.getWidth() : child.getHeight();
    }

    /** the scroll position that puts item i in the middle */
    private int scrollForItem(int i) {
        if (i < 0 || i >= getChildCount()) {
            return 0;
        }
        final View child = getChildAt(i);
        return childStart(child) + childSize(child) / 2 - viewSize() / 2;
    }

    private int scrollPos() {
        return horizontal ? getScrollX() : getScrollY();
    }

    private int maxScroll() {
        return getChildCount() > 0 ? Math.max(0, scrollForItem(getChildCount() - 1)) : 0;
    }

    private int nearestItem(int pos) {
        int best = 0, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            final int d = Math.abs(scrollForItem(i) - pos);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    private void scrollToItem(int i, boolean animated) {
        final int target = scrollForItem(i);
        scroller.abortAnimation();
        if (animated) {
            final int from = scrollPos();
            if (horizontal) {
                scroller.startScroll(from, 0, target - from, 0, 200);
            } else {
                scroller.startScroll(0, from, 0, target - from, 200);
            }
            postInvalidateOnAnimation();
        } else {
            setScrollPos(target);
        }
    }

    private void setScrollPos(int pos) {
        final int p = Math.max(0, Math.min(pos, maxScroll()));
        if (horizontal) {
            scrollTo(p, 0);
        } else {
            scrollTo(0, p);
        }
    }

    private void updateSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == currentItem);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChanged(this, l, t, horizontal ? maxScroll() : 0, horizontal ? 0 : maxScroll());
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setScrollPos(horizontal ? scroller.getCurrX() : scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    // ------------------------------------------------------------------ measure / layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemMain = 0, itemCross = 0;
        final int crossSpec = horizontal ? heightMeasureSpec : widthMeasureSpec;
        final int crossPad = horizontal ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = child.getLayoutParams();
            final int cross = getChildMeasureSpec(crossSpec, crossPad, horizontal ? lp.height : lp.width);
            final int main = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            if (horizontal) {
                child.measure(main, cross);
                itemMain = Math.max(itemMain, child.getMeasuredWidth());
                itemCross = Math.max(itemCross, child.getMeasuredHeight());
            } else {
                child.measure(cross, main);
                itemMain = Math.max(itemMain, child.getMeasuredHeight());
                itemCross = Math.max(itemCross, child.getMeasuredWidth());
            }
        }
        final int wantMain = itemMain * visibleItems + (horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());
        final int wantCross = itemCross + crossPad;
        if (horizontal) {
            setMeasuredDimension(resolveSize(wantMain, widthMeasureSpec), resolveSize(wantCross, heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(wantCross, widthMeasureSpec), resolveSize(wantMain, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int size = horizontal ? r - l : b - t;
        // The first item starts so that it can sit in the middle.
        int pos = getChildCount() > 0
                ? size / 2 - (horizontal ? getChildAt(0).getMeasuredWidth() : getChildAt(0).getMeasuredHeight()) / 2
                : 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (horizontal) {
                final int top = getPaddingTop() + Math.max(0, (b - t - getPaddingTop() - getPaddingBottom() - h) / 2);
                child.layout(pos, top, pos + w, top + h);
                pos += w;
            } else {
                final int left = getPaddingLeft() + Math.max(0, (r - l - getPaddingLeft() - getPaddingRight() - w) / 2);
                child.layout(left, pos, left + w, pos + h);
                pos += h;
            }
        }
        if (jumpPending || changed) {
            jumpPending = false;
            scrollToItem(currentItem, false);
            // tell the listener the range even if the position did not change
            if (scrollChangeListener != null) {
                scrollChangeListener.onScrollChanged(this, getScrollX(), getScrollY(), horizontal ? maxScroll() : 0, horizontal ? 0 : maxScroll());
            }
        }
    }

    // ------------------------------------------------------------------ touch

    private float axis(MotionEvent e) {
        return horizontal ? e.getX() : e.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPos = lastPos = axis(ev);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(axis(ev) - downPos) > touchSlop) {
                    dragging = true;
                    lastPos = axis(ev);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        final float pos = axis(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                downPos = lastPos = pos;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(pos - downPos) > touchSlop) {
                    dragging = true;
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    final int d = Math.round(lastPos - pos);
                    lastPos -= d;
                    setScrollPos(scrollPos() + d);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    final float v = horizontal ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                    // rest on the item nearest to where the throw would carry the wheel
                    final int target = nearestItem(scrollPos() - Math.round(v * 0.2f));
                    currentItem = target;
                    updateSelected();
                    scrollToItem(target, true);
                } else {
                    onTap(event.getX() + getScrollX(), event.getY() + getScrollY());
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    final int target = nearestItem(scrollPos());
                    currentItem = target;
                    updateSelected();
                    scrollToItem(target, true);
                }
                endTouch();
                return true;
        }
        return true;
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void onTap(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                if (clickingListeners.isEmpty()) {
                    setCurrentItem(i, true);
                } else {
                    for (OnWheelClickedListener l : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
                        l.onItemClicked(this, i);
                    }
                }
                break;
            }
        }
        performClick();
    }
}
