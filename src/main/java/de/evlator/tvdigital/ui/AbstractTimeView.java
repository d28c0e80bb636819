/*
 * Base for scrollable time-grid views that map time to pixels, with one column width horizontally
 * or one row height vertically per hour. The constructor sets default metrics and paints, lets XML
 * attributes override them, and then derives a smaller text paint from the final text paint. The
 * day, the date and the number of hours come from the bound BroadcastDataNG, or from the current
 * local time when no data is bound. The hour count is cached until setData() changes the data.
 * While the view is not scrolling, computeScroll() schedules the next redraw after
 * calculateNextRefresh() milliseconds.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.lorvanix.base.R;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;

public class AbstractTimeView extends ScrollBuddyLayout {
    // ========================================================================
    //      view pieces and state

    // calculate coordinates in place
    protected final Rect aTextBounds = new Rect(), aRect = new Rect();

    protected TextPaint aTextPaint;
    protected TextPaint aTextSmallPaint;
    protected Paint aPaintOverlay;
    protected int aColumnWidth;
    protected int aRowHeight;
    /**
     * Thumb sizes in pixels: dividerHeight, thickness and spacing override them, and the small
     * height is always half the large one.
     */
    protected float aThumbWidth = MetricUtil.dpToPx(2f, getContext());
    protected float aThumbLargeHeight = MetricUtil.dpToPx(6f, getContext());
    protected float aThumbSmallHeight = aThumbLargeHeight / 2f;
    protected float aThumbSpacing = MetricUtil.dpToPx(2f, getContext());
    protected BroadcastDataNG aData;
    protected Time aTimeHint;

    /**
     * Pixel offsets read from the shift attributes; they are 0 when an attribute is absent or
     * attrs is null.
     */
    protected int aShiftLeft;
    protected int aShiftTop;
    protected int aShiftRight;
    protected int aShiftBottom;

    // do not access directly, see #getHoursOfDay()
    private int aHoursOfDay = -1;

    // ------------------------------------------------------------------------
    //      construction


    /**
     * normal constructor
     */
    public AbstractTimeView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Columns and rows both default to 100dp until the attributes override them.
        aRowHeight = aColumnWidth = MetricUtil.dpToPx(100, getContext());
        aTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        aTextPaint.setTextSize(MetricUtil.dpToPx(16f, getContext()));
        aTextPaint.setColor(0xffffffff);

        aPaintOverlay = new Paint();
        aPaintOverlay.setColor(0x459080A5);

        // Without attrs, as in the context-only constructor, the defaults stay and every shift
        // remains 0.
        if (attrs != null) {
            final AttributeSetHelper h = new AttributeSetHelper();
            h.add(android.R.attr.columnWidth);
            h.add(android.R.attr.rowHeight);
            h.add(android.R.attr.textSize);
            h.add(android.R.attr.textStyle);
            h.add(android.R.attr.textColor);
            h.add(android.R.attr.dividerHeight);
            h.add(android.R.attr.thickness);
            h.add(android.R.attr.spacing);
            h.add(R.attr.customFont);
            h.add(R.attr.shiftLeft);
            h.add(R.attr.shiftTop);
            h.add(R.attr.shiftRight);
            h.add(R.attr.shiftBottom);
            // indexOf() gives each attribute's position in the list requested above, and every
            // lookup below relies on it.
            final TypedArray a = h.obtainStyledAttributes(getContext(), attrs);

            final int lStyle = a.getInt(h.indexOf(android.R.attr.textStyle), 0);
            final String lFont = a.getString(h.indexOf(R.attr.customFont));
            // The asset font is loaded with the XML textStyle; if the cache returns null, the
            // paint keeps its typeface.
            if ((lFont != null) && (lFont.length() > 0)) {
                final Typeface f = TypefaceCache.getAssetTypeface(getContext(), lFont, lStyle);
                if (f != null) aTextPaint.setTypeface(f);
            }

            aColumnWidth = a.getDimensionPixelSize(h.indexOf(android.R.attr.columnWidth), aColumnWidth);
            aRowHeight = a.getDimensionPixelSize(h.indexOf(android.R.attr.rowHeight), aRowHeight);
            aTextPaint.setTextSize(a.getDimension(h.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
            aTextPaint.setColor(a.getColor(h.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
            aThumbLargeHeight = a.getDimension(h.indexOf(android.R.attr.dividerHeight), aThumbLargeHeight);
            // Recomputed so that overriding dividerHeight also changes the small height.
            aThumbSmallHeight = aThumbLargeHeight / 2f;
            aThumbWidth = a.getDimension(h.indexOf(android.R.attr.thickness), aThumbWidth);
            aThumbSpacing = a.getDimension(h.indexOf(android.R.attr.spacing), aThumbSpacing);

            aShiftLeft = a.getDimensionPixelSize(h.indexOf(R.attr.shiftLeft), 0);
            aShiftTop = a.getDimensionPixelSize(h.indexOf(R.attr.shiftTop), 0);
            aShiftRight = a.getDimensionPixelSize(h.indexOf(R.attr.shiftRight), 0);
            aShiftBottom = a.getDimensionPixelSize(h.indexOf(R.attr.shiftBottom), 0);

            a.recycle();
        }

        // smaller variant of the text paint
        aTextSmallPaint = new TextPaint(aTextPaint);
        // Created after the attributes are applied, so it copies the final typeface and color at
        // three quarters of the size, for example 16px becomes 12px.
        aTextSmallPaint.setTextSize(aTextSmallPaint.getTextSize() * .75f);
    }

    public AbstractTimeView(final Context context) {
        this(context, null);
    }

    public AbstractTimeView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    // ========================================================================
    //      accessors


    protected int getDayWidth() {
        // For example, 24 hours with 100px columns gives a 2400px day.
        return getHoursOfDay() * aColumnWidth;
    }

    protected int getDayHeight() {
        return getHoursOfDay() * aRowHeight;
    }

    /**
     * converts a duration in minutes to a width in pixels.
     */
    protected int _duration_width(final int minutes) {
        // Whole hours scale exactly and only the remaining minutes are truncated. With 100px
        // columns, 90 minutes gives 1*100 + (int)(30/60f*100) = 150.
        return minutes / 60 * aColumnWidth + (int) (minutes % 60 / 60f * aColumnWidth);
    }

    /**
     * converts a duration in minutes to a height in pixels.
     */
    protected int _duration_height(final int minutes) {
        return minutes / 60 * aRowHeight + (int) (minutes % 60 / 60f * aRowHeight);
    }

    protected int getDay() {
        if (aData != null) return aData.day;
        // Without data, the current time in seconds is cast to int and aligned to the local day by
        // BroadcastFactoryNG.
        return BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000L));
    }

    protected int getDate() {
        if (aData != null) return aData.date;
        return BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000L));
    }

    /**
     * returns hours of day at current time point
     */
    protected int getHoursOfDay() {
        // -1 means not computed yet; setData() resets it so the next call reads the new date.
        if (aHoursOfDay == -1) {
            if (aData != null) {
                aHoursOfDay =BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
            } else {
                aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int) (System.currentTimeMillis() / 1000L));
            }
        }
        return aHoursOfDay;
    }

    public void setData(final BroadcastDataNG value) {
        if (aData != value) {
            aData = value;
            // A relayout is needed because the day width and height depend on the hour count.
            aHoursOfDay = -1;
            requestLayout();
        }
    }

    public void setTimeHint(final Time value) {
        if (aTimeHint != value) {
            aTimeHint = value;
            // Only a redraw is needed, because the hint does not change the size.
            invalidate();
        }
    }

    // ------------------------------------------------------------------------


    @Override
    public void computeScroll() {
        super.computeScroll();

        // No timed redraw is scheduled during scrolling. Otherwise each draw calls computeScroll
        // again, which keeps the delayed redraws going.
        if (!isScrolling()) {
            final long d = calculateNextRefresh();
            if (d > 0L) {
                // schedule the next redraw
                postInvalidateDelayed(d);
            }
        }
    }


    /**
     * returns the delay in milliseconds, when view should be refreshed the next time.
     * The default implementation returns the milliseconds it takes for the time to advance by one pixel.
     */
    protected long calculateNextRefresh() {
        // One hour in milliseconds divided by the pixels per hour; 100px columns give a redraw
        // every 36000 ms. aColumnWidth must not be 0, or this long division throws
        // ArithmeticException.
        return 3600000L / aColumnWidth;
    }
}
