package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * A frame whose panels can be pulled up and down by hand. Child 0 is the base content; every
 * later child is a panel placed by its top margin. A panel is grabbed at its handle, which is its
 * first child (or the whole panel when it has no children): a vertical move there past the touch
 * slop drags the panel, and its top margin follows the finger between 0 and the position where
 * only the handle is left visible. Taps on the handle still reach its views.
 */
public class DragFrameLayout extends FrameLayout {

    public enum DRAG_STATE {
        DRAGGING, SETTLING, IDLE
    }

    public interface IOnDragStateChangeListener {
        /**
         * @param view the panel
         * @param animate whether the panel is moving on by itself from here
         * @param dragState DRAGGING when the finger took the panel, IDLE when it let go
         */
        void onDragStateChanged(View view, boolean animate, DRAG_STATE dragState);
    }

    private IOnDragStateChangeListener aListener;

    private final int aTouchSlop;

    /**
     * The panel whose handle the gesture started on, or null.
     */
    private View aPanel;
    private boolean aDragging;
    private float aDownX;
    private float aDownY;
    private int aStartTopMargin;

    public DragFrameLayout(Context context) {
        this(context, null);
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        aTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDragStateChangeListener(IOnDragStateChangeListener listener) {
        aListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            onDown(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            checkStartDrag(ev);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            aPanel = null;
            break;
        default:
            break;
        }
        return aDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Only reached when no child took the touch.
            onDown(ev);
            return aPanel != null;
        case MotionEvent.ACTION_MOVE:
            if (!aDragging) {
                checkStartDrag(ev);
            }
            if (aDragging) {
                moveTo(ev.getY());
            }
            return aPanel != null;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            final View panel = aPanel;
            final boolean dragging = aDragging;
            aPanel = null;
            aDragging = false;
            if (dragging && aListener != null) {
                aListener.onDragStateChanged(panel, false, DRAG_STATE.IDLE);
            }
            return panel != null;
        default:
            return aPanel != null;
        }
    }

    private void onDown(MotionEvent ev) {
        aDownX = ev.getX();
        aDownY = ev.getY();
        aDragging = false;
        aPanel = findPanelByHandle((int) aDownX, (int) aDownY);
    }

    private void checkStartDrag(MotionEvent ev) {
        if (aPanel == null || aDragging) {
            return;
        }
        final float dx = ev.getX() - aDownX;
        final float dy = ev.getY() - aDownY;
        if (Math.abs(dy) > aTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            aDragging = true;
            aStartTopMargin = ((MarginLayoutParams) aPanel.getLayoutParams()).topMargin;
            // The panel follows from here on, without a jump by the slop.
            aDownY = ev.getY();
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            if (aListener != null) {
                aListener.onDragStateChanged(aPanel, false, DRAG_STATE.DRAGGING);
            }
        }
    }

    private void moveTo(float y) {
        final MarginLayoutParams lp = (MarginLayoutParams) aPanel.getLayoutParams();
        final View handle = getHandle(aPanel);
        final int handleHeight = handle == aPanel ? aPanel.getHeight() : handle.getBottom();
        // E.g. a frame of 1000 with a handle of 100: the margin stays within 0..900.
        final int max = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - handleHeight);
        final int top = Math.max(0, Math.min(max, aStartTopMargin + (int) (y - aDownY)));
        if (lp.topMargin != top) {
            lp.topMargin = top;
            aPanel.setLayoutParams(lp);
        }
    }

    /**
     * The topmost panel under (x, y), if (x, y) lies on its handle. A panel under the point hides
     * the ones below it, and child 0 is never a panel.
     */
    private View findPanelByHandle(int x, int y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE
                    || x < child.getLeft() || x >= child.getRight() || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            if (i == 0 || !(child.getLayoutParams() instanceof MarginLayoutParams)) {
                return null;
            }
            final View handle = getHandle(child);
            if (handle == child) {
                return child;
            }
            final int hx = x - child.getLeft() + child.getScrollX();
            final int hy = y - child.getTop() + child.getScrollY();
            return hx >= handle.getLeft() && hx < handle.getRight() && hy >= handle.getTop() && hy < handle.getBottom() ? child : null;
        }
        return null;
    }

    private static View getHandle(View panel) {
        return panel instanceof ViewGroup && ((ViewGroup) panel).getChildCount() > 0 ? ((ViewGroup) panel).getChildAt(0) : panel;
    }
}
