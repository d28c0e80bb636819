package de.evlator.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractSession;

/**
 * Loads one picture through Picasso: either the image at a URL, or the logo of a channel (by
 * channel id; variant 0 is the normal logo, 2 the large one). trigger() starts the load once and
 * can be called as often as the view draws; the result arrives in onImageBitmap or
 * onChannelBitmap (the flag tells whether the bitmap was loaded now, false when it came from the
 * memory cache). revoke() cancels the load, forgets the bitmap and calls onRevokeBitmap, so the
 * view can drop it.
 * <p>
 * Picasso holds targets weakly: the owner must keep a reference while the load runs.
 */
public abstract class AbstractImageTarget implements Target
{
	private final String aImageUrl;
	private final Transformation aTransformation;
	private final int aChannelId;
	private final int aVariant;
	private final Object aTag;

	private boolean aLoading;
	private boolean aFailed;
	private Bitmap aBitmap;

	/**
	 * @param pContext        the caller's context (loads run on Picasso's app-wide instance)
	 * @param pImageUrl       the image to load, or null for a channel logo
	 * @param pTransformation applied to the bitmap before delivery, or null
	 * @param pChannelId      the channel whose logo is loaded when pImageUrl is null (0 = none)
	 * @param pVariant        the logo variant: 0 normal, 2 large
	 * @param pTag            Picasso request tag, or null
	 */
	protected AbstractImageTarget(final Context pContext, final String pImageUrl, final Transformation pTransformation, final int pChannelId, final int pVariant, final Object pTag)
	{
		aImageUrl = pImageUrl;
		aTransformation = pTransformation;
		aChannelId = pChannelId;
		aVariant = pVariant;
		aTag = pTag;
	}

	/**
	 * Whether this target loads the image pImageUrl, or (for a null URL) the logo of pChannelId.
	 */
	public boolean equals(final String pImageUrl, final int pChannelId)
	{
		return TextUtils.equals(aImageUrl, pImageUrl) && aChannelId == pChannelId;
	}

	/**
	 * Starts loading unless the bitmap is there, a load runs, or the last load failed.
	 */
	public void trigger()
	{
		if (aBitmap != null || aLoading || aFailed)
			return;

		if (Looper.myLooper() != Looper.getMainLooper())
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					trigger();
				}
			});
			return;
		}

		final String aUrl = resolveUrl();
		if (TextUtils.isEmpty(aUrl))
		{
			aFailed = true;
			return;
		}

		aLoading = true;
		RequestCreator aRequest = Picasso.get().load(aUrl);
		if (aTransformation != null)
			aRequest = aRequest.transform(aTransformation);
		if (aTag != null)
			aRequest = aRequest.tag(aTag);
		// A bitmap in Picasso's memory cache is delivered within this call.
		aRequest.into(this);
	}

	/**
	 * Cancels a running load, forgets the bitmap and calls onRevokeBitmap. A later trigger loads
	 * again.
	 */
	public void revoke()
	{
		if (aLoading)
			Picasso.get().cancelRequest(this);
		aLoading = false;
		aFailed = false;
		aBitmap = null;
		onRevokeBitmap();
	}

	private String resolveUrl()
	{
		if (aImageUrl != null)
			return aImageUrl;
		if (aChannelId == 0)
			return null;
		final Channel aChannel = AbstractSession.getChannelById(aChannelId);
		if (aChannel == null)
			return null;
		if (aVariant == 2 && !TextUtils.isEmpty(aChannel.getImageLargeFileName()))
			return aChannel.getImageLargeFileName();
		return aChannel.getImageFileName();
	}

	@Override
	public final void onBitmapLoaded(final Bitmap pBitmap, final Picasso.LoadedFrom pFrom)
	{
		aLoading = false;
		aBitmap = pBitmap;
		final boolean aLoaded = pFrom != Picasso.LoadedFrom.MEMORY;
		if (aImageUrl != null)
			onImageBitmap(pBitmap, aLoaded);
		else
			onChannelBitmap(pBitmap, aLoaded);
	}

	@Override
	public final void onBitmapFailed(final Exception pException, final Drawable pErrorDrawable)
	{
		aLoading = false;
		aFailed = true;
	}

	@Override
	public final void onPrepareLoad(final Drawable pPlaceHolderDrawable)
	{
	}

	/**
	 * The image at the URL arrived.
	 */
	protected void onImageBitmap(final Bitmap pBitmap, final boolean pLoaded)
	{
	}

	/**
	 * The channel logo arrived.
	 */
	protected void onChannelBitmap(final Bitmap pBitmap, final boolean pLoaded)
	{
	}

	/**
	 * The target was revoked; a bitmap handed out before must no longer be shown.
	 */
	protected abstract void onRevokeBitmap();

	/**
	 * Crops the fully transparent margins around a picture (logos often come with a wide empty
	 * border), so the visible part fills the space it is scaled into.
	 */
	public static class ChannelCropTransformation implements Transformation
	{
		@Override
		public Bitmap transform(final Bitmap pSource)
		{
			if (!pSource.hasAlpha())
				return pSource;

			final int w = pSource.getWidth();
			final int h = pSource.getHeight();
			final int[] aPixels = new int[w * h];
			pSource.getPixels(aPixels, 0, w, 0, 0, w, h);

			int aLeft = w, aTop = h, aRight = -1, aBottom = -1;
			for (int y = 0; y < h; y++)
			{
				final int aRow = y * w;
				for (int x = 0; x < w; x++)
				{
					if ((aPixels[aRow + x] >>> 24) != 0)
					{
						if (x < aLeft) aLeft = x;
						if (x > aRight) aRight = x;
						if (y < aTop) aTop = y;
						if (y > aBottom) aBottom = y;
					}
				}
			}

			// nothing visible, or nothing to crop
			if (aRight < 0 || (aLeft == 0 && aTop == 0 && aRight == w - 1 && aBottom == h - 1))
				return pSource;

			final Bitmap aResult = Bitmap.createBitmap(pSource, aLeft, aTop, aRight - aLeft + 1, aBottom - aTop + 1);
			if (aResult != pSource)
				pSource.recycle();
			return aResult;
		}

		@Override
		public String key()
		{
			return "ChannelCropTransformation";
		}
	}
}
