package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import de.evlator.ui.util.GraphicUtils;

/**
 * Wraps a drawable and scales it, keeping its aspect ratio and centred, into its own bounds minus
 * a padding on every side: fitting completely, or with overscan covering the whole area (and
 * clipped to the bounds).
 */
public class ScaleFitDrawable extends Drawable implements Drawable.Callback
{
	private final Drawable aDrawable;
	private final boolean aOverscan;
	private final int aPad;
	private final Rect aInnerBounds = new Rect();

	public ScaleFitDrawable(final Drawable aDrawable, final boolean aOverscan, final int aPad)
	{
		this.aDrawable = aDrawable;
		this.aOverscan = aOverscan;
		this.aPad = aPad;
		// Registering as its callback forwards its invalidations through this wrapper.
		aDrawable.setCallback(this);
	}

	/**
	 * The wrapped drawable.
	 */
	@Override
	public Drawable getCurrent()
	{
		return aDrawable;
	}

	@Override
	public void draw(final Canvas canvas)
	{
		canvas.save();
		canvas.clipRect(getBounds());
		aDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setAlpha(final int alpha)
	{
		aDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter cf)
	{
		aDrawable.setColorFilter(cf);
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getOpacity()
	{
		return aDrawable.getOpacity();
	}

	@Override
	public int getIntrinsicWidth()
	{
		final int aWidth = aDrawable.getIntrinsicWidth();
		return aWidth >= 0 ? aWidth + aPad * 2 : aWidth;
	}

	@Override
	public int getIntrinsicHeight()
	{
		final int aHeight = aDrawable.getIntrinsicHeight();
		return aHeight >= 0 ? aHeight + aPad * 2 : aHeight;
	}

	@Override
	public boolean isStateful()
	{
		return aDrawable.isStateful();
	}

	@Override
	protected boolean onStateChange(final int[] state)
	{
		return aDrawable.setState(state);
	}

	@Override
	protected void onBoundsChange(final Rect bounds)
	{
		super.onBoundsChange(bounds);

		final Rect aArea = new Rect(bounds);
		aArea.inset(aPad, aPad);
		if (aArea.width() <= 0 || aArea.height() <= 0)
			return;

		final int iw = aDrawable.getIntrinsicWidth();
		final int ih = aDrawable.getIntrinsicHeight();
		if (iw <= 0 || ih <= 0)
		{
			// no intrinsic size (a colour, for example): it fills the area
			aDrawable.setBounds(aArea);
			return;
		}

		final float s = aOverscan ? GraphicUtils.measureScaleOverscan(aArea.width(), aArea.height(), iw, ih) : GraphicUtils.measureScale(aArea.width(), aArea.height(), iw, ih);
		Gravity.apply(Gravity.CENTER, (int) Math.ceil(iw * s), (int) Math.ceil(ih * s), aArea, aInnerBounds);
		aDrawable.setBounds(aInnerBounds);
	}

	@Override
	public void invalidateDrawable(final Drawable who)
	{
		if (who == aDrawable)
			invalidateSelf();
	}

	@Override
	public void scheduleDrawable(final Drawable who, final Runnable what, final long when)
	{
		if (who == aDrawable)
			scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(final Drawable who, final Runnable what)
	{
		if (who == aDrawable)
			unscheduleSelf(what);
	}
}
