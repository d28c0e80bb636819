/*
 * Fits a wrapped drawable into this drawable's bounds and draws it clipped, optionally over a
 * background. Each change of bounds, and each change of gravity, recomputes the wrapped drawable's
 * bounds in updateBounds. Alpha, colour filter and opacity pass straight to the wrapped drawable,
 * and its invalidate and schedule requests are forwarded as this drawable's own. The intrinsic
 * size is the wrapped size plus padding on both sides.
 */
package de.lorvanix.base.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import de.evlator.ui.util.GraphicUtils;

/**
 * Wraps a drawable and scales it into its own bounds minus padding, clipped to those bounds. The
 * background is drawn underneath, but its bounds are never set here. A positive maximum size
 * limits the area the drawable is fitted into to at most that many pixels in each direction.
 */
public class ModifiedScaleFitDrawable extends Drawable implements Drawable.Callback
{
	private Drawable aBackground;
	private Drawable aDrawable;
	private int aGravity;
	private boolean aOverscan;
	private int aPadHorizontal, aPadVertical;
	private boolean aUseIntrinsicSize;
	private int aMaxSize;

	public ModifiedScaleFitDrawable(final Drawable aDrawable)
	{
		// Defaults: no background, centred, overscan on, no padding, scaled rather than kept at
		// intrinsic size.
		this(null, aDrawable, Gravity.CENTER, true, 0, 0, false);
	}

	public ModifiedScaleFitDrawable(final Drawable aDrawable, final int aPadHorizontal, final int aPadVertical, final boolean aUseIntrinsicSize)
	{
		this(null, aDrawable, Gravity.CENTER, false, aPadHorizontal, aPadVertical, aUseIntrinsicSize);
	}

	public ModifiedScaleFitDrawable(final Drawable aBackground, final Drawable aDrawable, final boolean aOverscan, final int aPadHorizontal, final int aPadVertical)
	{
		this(aBackground, aDrawable, Gravity.CENTER, aOverscan, aPadHorizontal, aPadVertical, false);
	}

	public ModifiedScaleFitDrawable(final Drawable aDrawable, final boolean aOverscan, final int aPadHorizontal, final int aPadVertical)
	{
		this(null, aDrawable, Gravity.CENTER, aOverscan, aPadHorizontal, aPadVertical, false);
	}

	public ModifiedScaleFitDrawable(final Drawable aBackground, final Drawable aDrawable, final int aGravity, final boolean aOverscan, final int aPadHorizontal, final int aPadVertical, final boolean aUseIntrinsicSize)
	{
		this(aBackground, aDrawable, aGravity, aOverscan, aPadHorizontal, aPadVertical, aUseIntrinsicSize, 0);
	}

	public ModifiedScaleFitDrawable(final Drawable aBackground, final Drawable aDrawable, final int aGravity, final boolean aOverscan, final int aPadHorizontal, final int aPadVertical, final boolean aUseIntrinsicSize, final int aMaxSize)
	{
		this.aBackground = aBackground;
		this.aDrawable = aDrawable;
		this.aGravity = aGravity;
		this.aOverscan = aOverscan;
		this.aPadHorizontal = aPadHorizontal;
		this.aPadVertical = aPadVertical;
		this.aUseIntrinsicSize = aUseIntrinsicSize;
		this.aMaxSize = aMaxSize;
		// The wrapped drawable must be non-null, as this call dereferences it; registering routes
		// its invalidations through this wrapper.
		aDrawable.setCallback(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void draw(final Canvas canvas)
	{
		// Clipping to own bounds cuts off an overscanned drawable or a larger background.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(getBounds());
		if (aBackground != null)
			aBackground.draw(canvas);
		if (aDrawable != null)
			aDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public Drawable getCurrent()
	{
		return aDrawable;
	}

	public void setAlpha(final int alpha)
	{
		aDrawable.setAlpha(alpha);
	}

	public void setColorFilter(final ColorFilter cf)
	{
		aDrawable.setColorFilter(cf);
	}

	public int getOpacity()
	{
		return aDrawable.getOpacity();
	}

	@Override
	protected void onBoundsChange(final Rect bounds)
	{
		super.onBoundsChange(bounds);
		updateBounds(bounds);
	}

	public int getIntrinsicWidth()
	{
		// A negative size, meaning none, is returned unchanged; a 40px-wide drawable with
		// horizontal padding 6 reports 52.
		int aIntrinsicWidth = aDrawable.getIntrinsicWidth();
		if (aIntrinsicWidth >= 0)
			aIntrinsicWidth += aPadHorizontal * 2;
		return aIntrinsicWidth;
	}

	public int getIntrinsicHeight()
	{
		int aIntrinsicHeight = aDrawable.getIntrinsicHeight();
		if (aIntrinsicHeight >= 0)
			aIntrinsicHeight += aPadVertical * 2;
		return aIntrinsicHeight;
	}

	public void invalidateDrawable(final Drawable who)
	{
		// Only the wrapped drawable registers this callback; requests from any other drawable are
		// ignored.
		if (aDrawable == who)
			invalidateSelf();
	}

	public void scheduleDrawable(final Drawable who, final Runnable what, final long when)
	{
		if (aDrawable == who)
			scheduleSelf(what, when);
	}

	public void unscheduleDrawable(final Drawable who, final Runnable what)
	{
		if (aDrawable == who)
			unscheduleSelf(what);
	}

	public int getGravity()
	{
		return aGravity;
	}

	public void setGravity(final int gravity)
	{
		if (aGravity != gravity)
		{
			aGravity = gravity;
			// Reapplies the current bounds so the new gravity takes effect at once.
			updateBounds(getBounds());
		}
	}

	private void updateBounds(final Rect bounds)
	{
		// Area left after padding on both sides: bounds 100x60 with padding 10 and 5 leave 80x50.
		int w1 = bounds.width() - aPadHorizontal * 2;
		int h1 = bounds.height() - aPadVertical * 2;
		// The maximum size caps the fitting area, e.g. a logo in a wide page stays at most that
		// wide and that high, centred by the gravity.
		if (aMaxSize > 0)
		{
			w1 = Math.min(w1, aMaxSize);
			h1 = Math.min(h1, aMaxSize);
		}
		// Bounds no larger than the padding leave the wrapped drawable's bounds unchanged.
		if (w1 > 0 && h1 > 0)
		{
			// With aUseIntrinsicSize the scale is 1, so only gravity positions the drawable.
			final float s = aUseIntrinsicSize ? 1 : (aOverscan ? GraphicUtils.measureScaleOverscan(w1, h1, aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight()) : GraphicUtils.measureScale(w1, h1, aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight()));
			final Rect aBounds = new Rect(bounds);
			// Gravity works in the full padded rect even when aMaxSize capped w1 and h1. In
			// 300x100 bounds with no padding, a drawable scaled to 50x50 is centred at 125,25.
			aBounds.inset(aPadHorizontal, aPadVertical);
			// Sizes are rounded up so scaling never loses a pixel; a copy serves as container
			// because Gravity.apply writes its result into aBounds.
			Gravity.apply(aGravity, (int) Math.ceil(aDrawable.getIntrinsicWidth() * s), (int) Math.ceil(aDrawable.getIntrinsicHeight() * s), new Rect(aBounds), aBounds);
			aDrawable.setBounds(aBounds);
		}
	}
}
