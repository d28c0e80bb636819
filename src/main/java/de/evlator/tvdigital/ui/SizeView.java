/*
 * Keeps this view's minimum width and height equal to the current size of another view given
 * through setView. It copies that size when the view is set and again on each layout change that
 * alters it. It then requests a new layout so the parent measures this view again.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SizeView extends View {

    public SizeView(Context context) {
        this(context, null);
    }

    public SizeView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle, 0);
    }

    public SizeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context, attrs, defStyle, defStyleRes);
    }

    private void initialize(Context pContext, AttributeSet pAttrs, int pStyle, int pStyleRes) {
    }

    /**
     * Last size copied from the watched view, compared in the layout listener to skip updates when
     * the size is unchanged; both are -1 before any view is set.
     */
    private int aMinWidth = -1, aMinHeight = -1;
    private View aView;
    private OnLayoutChangeListener aOnLayoutChangeListener;

    public void setView(View pView) {
        if (aView != pView) {
            if (aView != null) {
                aView.removeOnLayoutChangeListener(aOnLayoutChangeListener);
            }

            aView = pView;

            if (aView != null) {

                // The listener is created once and reused for every later view.
                if (aOnLayoutChangeListener == null) {
                    aOnLayoutChangeListener = new OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Example: left 10 and right 110 give a width of 100.
                            final int pWidth = right - left;
                            final int pHeight = bottom - top;

                            if (aMinHeight != pHeight || aMinWidth != pWidth) {
                                aMinWidth = pWidth;
                                setMinimumWidth(aMinWidth);
                                aMinHeight = pHeight;
                                setMinimumHeight(aMinHeight);
                                requestLayout();
                            }
                        }
                    };

                }

                aView.addOnLayoutChangeListener(aOnLayoutChangeListener);
                // Seeds the minimum from the current size, which is 0 for a view not yet laid out;
                // the listener updates it after layout.
                aMinWidth = aView.getWidth();
                setMinimumWidth(aMinWidth);
                aMinHeight = aView.getHeight();
                setMinimumHeight(aMinHeight);
            } else {
                // With no view the minimum size drops back to 0.
                aMinWidth = 0;
                setMinimumWidth(0);
                aMinHeight = 0;
                setMinimumHeight(0);
            }

            requestLayout();
        }
    }
}
