/*
 * A scroll view whose only child is an inner container that wraps its children into rows like a
 * flow layout: onMeasure wraps them from the top, and onLayout centres each row and stacks the
 * rows from the bottom up. Callers add items through getContainer(). getViewAt and getViewIndexAt
 * hit-test a point given in this view's coordinates against the container's visible children, with
 * the scroll offset taken into account. The container consumes every touch it receives.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class NavigationMoreBar extends ScrollView {

    private NavigationBottomMoreBarContainer container;

    public NavigationMoreBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public NavigationMoreBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // ScrollView accepts a single direct child, so this container is that child and items go
        // into getContainer() rather than into this view.
        container = new NavigationBottomMoreBarContainer(getContext());
        addView(container);
    }

    public ViewGroup getContainer() {
        return container;
    }

    protected View getViewAt(int x, int y) {
        View view;
        // Adding the scroll offsets turns a point in this view's coordinates into the container's
        // content coordinates, where child bounds are measured.
        x += getScrollX();
        y += getScrollY();
        for (int i = 0, cnt = container.getChildCount(); i < cnt; i++) {
            view = container.getChildAt(i);
            // Left and top are inclusive and right and bottom exclusive, so a point on a shared
            // edge matches only one child; GONE children are skipped and the first match in child
            // order wins.
            if ((view.getVisibility() != GONE) && (view.getLeft() <= x) && (view.getRight() > x) && (view.getTop() <= y) && (view.getBottom() > y))
                return view;
        }
        // Null when no visible child covers the point, for example in the margin left by centring
        // a row.
        return null;
    }

    /**
     * Same hit test as getViewAt, but returns the index within the container; GONE children still
     * count, so the index is valid for getChildAt; -1 means no hit.
     */
    protected int getViewIndexAt(int x, int y) {
        View view;
        x += getScrollX();
        y += getScrollY();
        for (int i = 0, cnt = container.getChildCount(); i < cnt; i++) {
            view = container.getChildAt(i);
            if ((view.getVisibility() != GONE) && (view.getLeft() <= x) && (view.getRight() > x) && (view.getTop() <= y) && (view.getBottom() > y))
                return i;
        }
        return -1;
    }

    private class NavigationBottomMoreBarContainer extends ViewGroup {

        public NavigationBottomMoreBarContainer(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);

            // Returning true keeps the rest of each gesture coming to the container even when it
            // starts on empty space between items.
            return true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Gaps between items and rows, both zero; they must equal onLayout's values or rows
            // would break at different children than the layout places them.
            final int width_bound = 0;
            final int height_bound = 0;

            measureChildren(widthMeasureSpec, heightMeasureSpec);

            View view;
            int width_available = MeasureSpec.getSize(widthMeasureSpec);
            int width_used = 0;
            int height_used = 0;
            int width;
            int height;
            int height_max = 0;
            for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
                view = getChildAt(i);
                if (view.getVisibility() != GONE) {
                    width = view.getMeasuredWidth();
                    height = view.getMeasuredHeight();

                    // A child that would overflow starts a new row; if the row is still empty,
                    // height_max is 0, so the wrap adds nothing and a too-wide child sits alone.
                    // Example: width 300, widths 120, 120, 120 and heights 40, 50, 30 give rows of
                    // 240 and 120.
                    if (width_used + width > width_available) {
                        height_used += height_max + height_bound;
                        width_used = 0;
                        height_max = 0;
                    }

                    width_used += width + width_bound;
                    height_max = Math.max(height, height_max);
                }
            }

            // Full available width, and the total height of all rows; in the example 50 + 30 = 80.
            setMeasuredDimension(width_available, height_used + height_max);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int width_bound = 0;
            final int height_bound = 0;

            View view;
            // height_available starts as the bottom edge and shrinks by each row's height, so the
            // children that come first end up in the bottom row.
            int width_available = r - l;
            int height_available = b - t;
            int top;
            int left;
            int right;
            int width_used;
            int height_max;
            int height_used;
            int height;
            int width;
            int j;
            // rows are centered horizontally and stacked from the bottom upwards
            for (int i = 0, cnt = getChildCount(); i < cnt; ) {
                j = i;
                width_used = 0;
                height_max = 0;
                // Collects the children that fit in one row, from i up to j (exclusive). GONE
                // children are included but take no space. j stops at the first visible child that
                // does not fit; a row always takes its first visible child.
                while (j < cnt) {
                    view = getChildAt(j);
                    if (view.getVisibility() != GONE) {
                        width = view.getMeasuredWidth();
                        if (width_used + width <= width_available || width_used == 0) {
                            width_used += width + width_bound;
                            height_max = Math.max(height_max, view.getMeasuredHeight());
                        } else {
                            break;
                        }
                    }

                    j++;
                }

                // Left offset that centres the row; in the example (300 - 240) / 2 = 30 for the
                // first row. A single child wider than the row gets a negative offset, e.g. (300 -
                // 400) / 2 = -50, and overhangs both sides equally.
                width_used = (width_available - width_used) / 2;
                // The row's top sits its tallest child's height above the current bottom. With
                // height 80 the first row gets top 30 and the second row gets top 30 - 30 = 0,
                // matching the height from onMeasure. Shorter children align to the row's top.
                height_used = height_available - height_max;
                height_available = height_used;
                top = height_used;
                while (i < j) {
                    view = getChildAt(i);
                    if (view.getVisibility() != GONE) {
                        left = width_used;
                        width = view.getMeasuredWidth();
                        right = width_used + width;
                        height = view.getMeasuredHeight();

                        view.layout(left, top, right, top + height);

                        // The next child starts where this one ends.
                        width_used = right + width_bound;
                    }
                    top += height_bound;
                    i++;
                }
            }
        }

    }

}
