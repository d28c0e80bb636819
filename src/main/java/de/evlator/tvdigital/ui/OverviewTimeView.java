/*
 * Draws a horizontally scrolling time ruler for one day, where each column of aColumnWidth spans
 * one hour. Vertical scrolling is pinned to zero. onDraw makes four passes, each in its own
 * translated canvas. The passes draw, in order, the hour labels with tall ticks, the quarter-past
 * ticks, the "30" labels with short ticks, and the quarter-to ticks. Each pass is limited to the
 * columns inside the clip. Sizes and typefaces differ between tablets and phones, and the paints,
 * column width and shifts are inherited from AbstractTimeView.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;

import java.util.Calendar;
import java.util.Locale;

public class OverviewTimeView extends AbstractTimeView {

	/**
	 * Vertical gap between a short tick and the "30" label above it.
	 */
	private int aThumbSmallSpacing;

    public OverviewTimeView(Context context) {
        this(context, null);
    }

    public OverviewTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public OverviewTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        final boolean aTablet = AbstractApplication.isTabletApp(getContext());
        // Tick sizes, spacings and text size are larger on tablets than on phones.
        aThumbWidth = MetricUtil.dpToPx(aTablet ? 2f : 1.5f, getContext());
        aThumbLargeHeight = MetricUtil.dpToPx(aTablet ? 10 : 7, getContext());
        aThumbSmallHeight = MetricUtil.dpToPx(aTablet ? 7 : 5, getContext());
		aThumbSpacing = MetricUtil.dpToPx(aTablet ? 3 : 2, getContext());
		aThumbSmallSpacing = MetricUtil.dpToPx(aTablet ? 6 : 4, getContext());

        aTextPaint.setTextSize(MetricUtil.dpToPx(aTablet ? 20f : 13f, getContext()));

        // Copied after the text size is set, so the small paint shares size and colour and differs
        // only in typeface.
        aTextSmallPaint = new TextPaint(aTextPaint);

        Typeface boldFont = TypefaceCache.getAssetTypeface(getContext(), "Roboto-Regular", Typeface.NORMAL);
        Typeface lightFont = TypefaceCache.getAssetTypeface(getContext(), "Roboto-Light", Typeface.NORMAL);

        if (boldFont != null) {
            aTextPaint.setTypeface(boldFont);
            // Cleared so the light-font fallback below fetches the default typeface itself.
            boldFont = null;
        } else {
            boldFont = Typeface.defaultFromStyle(Typeface.NORMAL); // keep reference for light font case
            aTextPaint.setTypeface(boldFont);
        }

        if (lightFont != null) {
            aTextSmallPaint.setTypeface(lightFont);
        } else {
            if (boldFont == null) {
                boldFont = Typeface.defaultFromStyle(Typeface.NORMAL);
            }
            aTextSmallPaint.setTypeface(boldFont);
        }
	}

    @Override
    protected int getScrollMaxX() {
        // Full day width plus both shifts, minus what the view shows.
        return getDayWidth() + aShiftLeft + aShiftRight - getWidth();
    }

    @Override
    protected int getScrollMaxY() {
        return 0;
    }

    public void scrollTo(int x, int y) {
        // The y argument is dropped, so this view scrolls only horizontally.
        super.scrollTo(x, 0);
    }

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
		// Draw items visible
		long time = getDay() * 1000L;
        // Truncates to a whole hour. Example: 5400000 ms (1.5 h) becomes 3600000.
        time -= time % 3600000L;

        // Prepare date helper
		Calendar calendar = BroadcastFactoryNG.getRemoteCalendar();
		
		// Draw time indicator
		canvas.save();
		// Hour i is centred at aColumnWidth * i - aColumnWidth / 2, half a column before its "30"
		// mark.
		canvas.translate(-aColumnWidth / 2f + aShiftLeft, 0);

		// Limit painting to visible area only
		canvas.getClipBounds(aRect);
		// Clip bounds are in translated coordinates, and the +2 covers partial columns and labels
		// crossing the right edge. Example: clip 0 to 720 with a 178px column gives i = 0 to 5.
		for(int i = aRect.left / aColumnWidth, end = aRect.right / aColumnWidth + 2; i < end; i++) {
			calendar.setTimeInMillis(time + i * 3600000L);
			
			// Always two-digit hours and minutes, such as 07:00.
			final String text = String.format(Locale.GERMAN, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			aTextPaint.getTextBounds(text, 0, text.length(), aTextBounds);
			// Centres the text on the tick, and subtracting bounds.top puts the text's bottom
			// exactly aThumbSpacing above the tall tick.
			canvas.drawText(text, aColumnWidth * i - aTextBounds.width() / 2f - aTextBounds.left, getHeight() - aThumbLargeHeight - aThumbSpacing - aTextBounds.height() - getPaddingBottom() - aTextBounds.top, aTextPaint);

            canvas.save();
            canvas.translate(aColumnWidth * i - aThumbWidth / 2f, getHeight() - aThumbLargeHeight - getPaddingBottom());
            // The tick is painted by clipping to its rectangle and filling it with the text
            // colour.
            canvas.clipRect(0,0, aThumbWidth, aThumbLargeHeight);
            canvas.drawColor(aTextPaint.getColor());
            canvas.restore();
        }

        canvas.restore();

        // Draw time indicator
        canvas.save();
        // Quarter-past ticks, a quarter column before each half-hour mark.
        canvas.translate(-aColumnWidth / 4f + aShiftLeft, 0);

        // Limit painting to visible area only
        canvas.getClipBounds(aRect);
        for(int i = aRect.left / aColumnWidth, end = aRect.right / aColumnWidth + 2; i < end; i++) {
            canvas.save();
            canvas.translate(aColumnWidth * i - aThumbWidth / 2f, getHeight() - aThumbSmallHeight - getPaddingBottom());
            canvas.clipRect(0,0, aThumbWidth, aThumbSmallHeight);
            canvas.drawColor(aTextSmallPaint.getColor());
            canvas.restore();
        }

        canvas.restore();

		// Draw time indicator
		canvas.save();
        canvas.translate(+aShiftLeft, 0);

		// Limit painting to visible area only
		canvas.getClipBounds(aRect);

		String text = "30";
		aTextSmallPaint.getTextBounds(text, 0, 2, aTextBounds);

        for(int i = aRect.left / aColumnWidth, end = aRect.right / aColumnWidth + 2; i < end; i++) {
			calendar.setTimeInMillis(time + i * 3600000L + 1800000L);

            text = "30";
            aTextSmallPaint.getTextBounds(text, 0, 2, aTextBounds);
            // Same centring as the hour labels, but above the short tick with aThumbSmallSpacing.
            canvas.drawText(text, aColumnWidth * i - aTextBounds.width() / 2f - aTextBounds.left, getHeight() - aThumbSmallHeight - aThumbSmallSpacing - aTextBounds.height() - getPaddingBottom() - aTextBounds.top, aTextSmallPaint);

            canvas.save();
            canvas.translate(aColumnWidth * i - aThumbWidth / 2f, getHeight() - aThumbSmallHeight - getPaddingBottom());
            canvas.clipRect(0,0, aThumbWidth, aThumbSmallHeight);
            canvas.drawColor(aTextSmallPaint.getColor());
            canvas.restore();
        }

        canvas.restore();

        // Draw time indicator
        canvas.save();
        // Quarter-to ticks, a quarter column after each half-hour mark.
        canvas.translate(+ aColumnWidth / 4 + aShiftLeft, 0);

        // Limit painting to visible area only
        canvas.getClipBounds(aRect);

        for(int i = aRect.left / aColumnWidth, end = aRect.right / aColumnWidth + 2; i < end; i++) {

            canvas.save();
            canvas.translate(aColumnWidth * i - aThumbWidth / 2f, getHeight() - aThumbSmallHeight - getPaddingBottom());
            canvas.clipRect(0,0, aThumbWidth, aThumbSmallHeight);
            canvas.drawColor(aTextSmallPaint.getColor());
            canvas.restore();
        }

        canvas.restore();
	}

}
