package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import java.util.ArrayList;

/**
 * Wraps a drawable and tints it by view state: each state set added with addColorFilter brings
 * its colour filter, and the first set that matches the current state wins (so an empty set,
 * which matches every state, belongs last).
 */
public class ColorFilterStateDrawable extends Drawable implements Drawable.Callback
{
	private final Drawable aDrawable;
	private final ArrayList<int[]> aStateSets = new ArrayList<int[]>();
	private final ArrayList<ColorFilter> aFilters = new ArrayList<ColorFilter>();
	private ColorFilter aCurrentFilter;

	public ColorFilterStateDrawable(final Drawable aDrawable)
	{
		this.aDrawable = aDrawable;
		aDrawable.setCallback(this);
	}

	public void addColorFilter(final int[] stateSet, final ColorFilter filter)
	{
		aStateSets.add(stateSet);
		aFilters.add(filter);
		applyState(getState());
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
	public boolean isStateful()
	{
		return true;
	}

	@Override
	protected boolean onStateChange(final int[] state)
	{
		final boolean aInnerChanged = aDrawable.isStateful() && aDrawable.setState(state);
		return applyState(state) || aInnerChanged;
	}

	private boolean applyState(final int[] state)
	{
		ColorFilter aFilter = null;
		for (int i = 0, n = aStateSets.size(); i < n; i++)
		{
			if (StateSet.stateSetMatches(aStateSets.get(i), state))
			{
				aFilter = aFilters.get(i);
				break;
			}
		}
		if (aFilter != aCurrentFilter)
		{
			aCurrentFilter = aFilter;
			aDrawable.setColorFilter(aFilter);
			invalidateSelf();
			return true;
		}
		return false;
	}

	@Override
	public void draw(final Canvas canvas)
	{
		aDrawable.draw(canvas);
	}

	@Override
	protected void onBoundsChange(final Rect bounds)
	{
		aDrawable.setBounds(bounds);
	}

	@Override
	public int getIntrinsicWidth()
	{
		return aDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight()
	{
		return aDrawable.getIntrinsicHeight();
	}

	@Override
	public void setAlpha(final int alpha)
	{
		aDrawable.setAlpha(alpha);
	}

	/**
	 * A filter set from outside replaces the state filter until a state change selects another one.
	 */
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
