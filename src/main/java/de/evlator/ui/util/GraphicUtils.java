package de.evlator.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Scale computations for fitting content into a box, and bitmap helpers.
 */
public final class GraphicUtils
{
	private GraphicUtils()
	{
	}

	/**
	 * Scale that fits iw x ih completely into w x h (the smaller of both ratios). An empty content
	 * size gives 1.
	 */
	public static float measureScale(final int w, final int h, final int iw, final int ih)
	{
		if (iw <= 0 || ih <= 0)
			return 1f;
		return Math.min((float) w / iw, (float) h / ih);
	}

	/**
	 * Scale that covers w x h completely with iw x ih (the larger of both ratios); the content
	 * overlaps the box on one axis.
	 */
	public static float measureScaleOverscan(final int w, final int h, final int iw, final int ih)
	{
		if (iw <= 0 || ih <= 0)
			return 1f;
		return Math.max((float) w / iw, (float) h / ih);
	}

	/**
	 * Like {@link #measureScale(int, int, int, int)}, but never enlarges: content smaller than the
	 * box keeps scale 1.
	 */
	public static float measureScaleDown(final int w, final int h, final int iw, final int ih)
	{
		return Math.min(1f, measureScale(w, h, iw, ih));
	}

	/**
	 * Largest power of two by which a bitmap of width x height can be subsampled while both sides
	 * stay at least reqWidth x reqHeight.
	 */
	public static int calculateBitmapSampleSize(final int reqWidth, final int reqHeight, final int width, final int height)
	{
		int aSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0)
		{
			while (width / (aSampleSize * 2) >= reqWidth && height / (aSampleSize * 2) >= reqHeight)
				aSampleSize *= 2;
		}
		return aSampleSize;
	}

	/**
	 * Returns the drawable's bitmap, or draws the drawable at its intrinsic size into a new
	 * bitmap. Returns null if the drawable has no intrinsic size.
	 */
	public static Bitmap createBitmapFromDrawable(final Drawable drawable)
	{
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		final int aWidth = drawable.getIntrinsicWidth();
		final int aHeight = drawable.getIntrinsicHeight();
		if (aWidth <= 0 || aHeight <= 0)
			return null;
		return drawIntoBitmap(drawable, aWidth, aHeight);
	}

	/**
	 * Draws the drawable, fitted and centred, into a bitmap of the platform's notification large
	 * icon size (the large icon shown next to a big picture).
	 */
	public static Bitmap createBitmapFromDrawableForBigPictureIcon(final Context context, final Drawable drawable)
	{
		if (drawable == null)
			return null;
		final Resources aRes = context.getResources();
		final int aWidth = aRes.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
		final int aHeight = aRes.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
		if (aWidth <= 0 || aHeight <= 0)
			return createBitmapFromDrawable(drawable);
		return drawIntoBitmap(drawable, aWidth, aHeight);
	}

	private static Bitmap drawIntoBitmap(final Drawable drawable, final int width, final int height)
	{
		final Bitmap aBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas aCanvas = new Canvas(aBitmap);
		final Rect aOldBounds = new Rect(drawable.getBounds());
		final int iw = drawable.getIntrinsicWidth();
		final int ih = drawable.getIntrinsicHeight();
		if (iw > 0 && ih > 0)
		{
			final float s = measureScale(width, height, iw, ih);
			final int w = Math.round(iw * s);
			final int h = Math.round(ih * s);
			final int x = (width - w) / 2;
			final int y = (height - h) / 2;
			drawable.setBounds(x, y, x + w, y + h);
		}
		else
			drawable.setBounds(0, 0, width, height);
		drawable.draw(aCanvas);
		drawable.setBounds(aOldBounds);
		return aBitmap;
	}
}
