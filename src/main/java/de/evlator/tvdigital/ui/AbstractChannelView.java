/*
 * Base layout for views that draw one cell per row of a BroadcastDataNG, holding the cell size,
 * text paint, divider and a per-channel drawable cache for subclasses to draw with. The
 * constructor starts from 178dp square cells and 10dp black centred text. When XML attributes are
 * given, it overrides these and also reads a divider and four shift offsets. getChannelDrawable
 * creates channel drawables on first use, keyed by channel id, and has the subclass size them
 * through updateBounds. setData zeroes their bounds so they are sized again, and detaching from
 * the window empties the cache.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.lorvanix.base.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.util.ShortSparseArray;

public abstract class AbstractChannelView extends ScrollBuddyLayout
{
	protected BroadcastDataNG aData;
	protected Rect aRect = new Rect();
	/**
	 * Keyed by channel id; a null value is stored for a channel without a drawable, so that
	 * channel is not asked again.
	 */
	protected ShortSparseArray<Drawable> aDrawables = new ShortSparseArray<Drawable>();
	protected Drawable aDivider;
	protected int aShiftLeft, aShiftTop, aShiftRight, aShiftBottom;
	protected int aDividerHorizontalCorrection, aDividerVerticalCorrection;
	protected int aDividerWidth, aDividerHeight;
	protected int aMargin = MetricUtil.dpToPx(5, getContext());
	protected int aColumnWidth = MetricUtil.dpToPx(178, getContext());
	/**
	 * Cells default to square: the row height starts equal to the default column width, before
	 * attributes override either.
	 */
	protected int aRowHeight = aColumnWidth;
	protected TextPaint aTextPaint = new TextPaint();
	protected Layout aTextLayout;

	public AbstractChannelView(final Context context)
	{
		this(context, null);
	}

	public AbstractChannelView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	public AbstractChannelView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		aTextPaint.setTextSize(MetricUtil.dpToPx(10.0f, getContext()));
		aTextPaint.setTextAlign(Paint.Align.CENTER);
		aTextPaint.setAntiAlias(true);
		aTextPaint.setColor(Color.BLACK);

		if (attrs != null)
		{
			final AttributeSetHelper attrHelper = new AttributeSetHelper(
				android.R.attr.columnWidth,
				android.R.attr.rowHeight,
				android.R.attr.textSize,
				android.R.attr.textStyle,
				android.R.attr.textColor,
				android.R.attr.divider,
				R.attr.shiftLeft,
				R.attr.shiftTop,
				R.attr.shiftRight,
				R.attr.shiftBottom
			);
			final TypedArray typedArray = attrHelper.obtainStyledAttributes(getContext(), attrs);
			// Each lookup falls back to the current value, so a missing attribute keeps the dp
			// default set above.
			aColumnWidth = Math.round(typedArray.getDimension(attrHelper.indexOf(android.R.attr.columnWidth), aColumnWidth));
			aRowHeight = Math.round(typedArray.getDimension(attrHelper.indexOf(android.R.attr.rowHeight), aRowHeight));
			aTextPaint.setTextSize(typedArray.getDimension(attrHelper.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
			aTextPaint.setColor(typedArray.getColor(attrHelper.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
			aDivider = typedArray.getDrawable(attrHelper.indexOf(android.R.attr.divider));
			aShiftLeft = typedArray.getDimensionPixelSize(attrHelper.indexOf(R.attr.shiftLeft), 0);
			aShiftTop = typedArray.getDimensionPixelSize(attrHelper.indexOf(R.attr.shiftTop), 0);
			aShiftRight = typedArray.getDimensionPixelSize(attrHelper.indexOf(R.attr.shiftRight), 0);
			aShiftBottom = typedArray.getDimensionPixelSize(attrHelper.indexOf(R.attr.shiftBottom), 0);
			typedArray.recycle();

			if (aDivider != null)
			{
				final Rect aDividerPadding = new Rect();
				aDivider.getPadding(aDividerPadding);
				// The divider's padding is negated for subclasses to offset by; a divider with 3px
				// left padding gives a horizontal correction of -3.
				aDividerHorizontalCorrection = -aDividerPadding.left;
				aDividerVerticalCorrection = -aDividerPadding.top;
				aDividerWidth = aDivider.getIntrinsicWidth();
				aDividerHeight = aDivider.getIntrinsicHeight();
			}

			// A ViewGroup skips its own onDraw by default, so this turns it on.
			setWillNotDraw(false);
		}
	}

	protected int getItemCount()
	{
		return aData != null ? aData.rows.length : 0;
	}

	/**
	 * Called by getChannelDrawable only for a drawable whose bounds are empty and whose intrinsic
	 * width and height are both known.
	 */
	protected abstract void updateBounds(final Drawable aDrawable);

	@Override
	protected void onDetachedFromWindow()
	{
		// Unhooks each cached drawable's callback so none keeps calling into a detached view;
		// entries are rebuilt on next use.
		for (int i = 0, n = aDrawables.size(); i < n; ++i)
		{
			final Drawable aDrawable = aDrawables.valueAt(i);
			if (aDrawable != null)
				aDrawable.setCallback(null);
		}
		aDrawables.clear();

		super.onDetachedFromWindow();
	}

	protected boolean verifyDrawable(final Drawable who)
	{
		// Lets cached channel drawables invalidate or schedule on this view.
		return super.verifyDrawable(who) || aDrawables.indexOfValue(who) >= 0;
	}

	protected Drawable getChannelDrawable(final Channel aChannel)
	{
		Drawable aDrawable = null;
		if (aChannel != null)
		{
			final int idx = aDrawables.indexOfKey(aChannel.getId());
			if (idx >= 0)
				aDrawable = aDrawables.valueAt(idx);

			// A negative index means the channel was never looked up; a cached null was found and
			// is not requested again.
			if (idx < 0)
			{
				aDrawables.put(aChannel.getId(), aDrawable = aChannel.getDrawable(getContext(), 0));
				if (aDrawable != null)
					aDrawable.setCallback(this);
			}
			// Sizing happens only on first use or after setData emptied the bounds; an intrinsic
			// size of -1 means none, so such drawables stay unsized.
			if (aDrawable != null && aDrawable.getBounds().isEmpty() && aDrawable.getIntrinsicWidth() != -1
					&& aDrawable.getIntrinsicHeight() != -1)
				updateBounds(aDrawable);
		}
		return aDrawable;
	}

	public void setData(final BroadcastDataNG data)
	{
		if (aData != data)
		{
			//--- reset the bounds of all cached channel drawables
			for (int i = 0, n = aDrawables.size(); i < n; ++i)
			{
				final Drawable aDrawable = aDrawables.valueAt(i);
				if (aDrawable != null)
					aDrawable.setBounds(0, 0, 0, 0);
			}

			// With bounds zeroed, the next getChannelDrawable call sizes each drawable again for
			// the new data.
			aData = data;
			requestLayout();
		}
	}
}
