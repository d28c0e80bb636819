package de.evlator.ui.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Conversions between density independent units and pixels.
 */
public final class MetricUtil
{
	private MetricUtil()
	{
	}

	/**
	 * Converts dp into whole pixels, rounded, e.g. 1.5dp at density 2 gives 3 px.
	 */
	public static int dpToPx(final float dp, final Context context)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Returns the longer side of the display in pixels, or -1 if the display size is unknown.
	 */
	public static int measureLargestScreenSize(final Context context)
	{
		final DisplayMetrics aMetrics = context.getResources().getDisplayMetrics();
		final int aSize = aMetrics != null ? Math.max(aMetrics.widthPixels, aMetrics.heightPixels) : 0;
		return aSize > 0 ? aSize : -1;
	}
}
