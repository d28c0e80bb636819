package de.evlator.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.evlator.ui.util.GraphicUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes image files into bitmaps and keeps them in memory, so the same file is decoded once
 * while it is shown. Every acquire returns a new drawable over the shared bitmap and counts a
 * reference; release gives it back. purge frees bitmaps nobody holds.
 */
public class BitmapCache
{
	/** acquire flag: answer only from memory, never decode the file. */
	public static final int FLAG_MEMORY_ONLY = 32;

	private static final class Entry
	{
		final String key;
		final Bitmap bitmap;
		final BitmapCache cache;
		int references;

		Entry(final BitmapCache pCache, final String pKey, final Bitmap pBitmap)
		{
			cache = pCache;
			key = pKey;
			bitmap = pBitmap;
		}
	}

	/**
	 * The drawables handed out; each holds one reference until it is released.
	 */
	private static final class CacheDrawable extends BitmapDrawable
	{
		private Entry aEntry;

		CacheDrawable(final Resources pRes, final Entry pEntry)
		{
			super(pRes, pEntry.bitmap);
			aEntry = pEntry;
		}
	}

	private final Resources aResources;
	private final long aMaxBytes;
	/** In access order: the first entries were used longest ago. */
	private final LinkedHashMap<String, Entry> aEntries = new LinkedHashMap<String, Entry>(32, 0.75f, true);
	private long aBytes;

	public BitmapCache(final Context pContext)
	{
		aResources = pContext.getResources();
		// An eighth of the heap for bitmaps nobody holds any more.
		aMaxBytes = Runtime.getRuntime().maxMemory() / 8;
	}

	public Drawable acquire(final File pFile, final int pFlags)
	{
		return acquire(null, pFile, -1, -1, pFlags);
	}

	/**
	 * A drawable of the image in pFile, decoded no smaller than pWidth x pHeight (subsampled by a
	 * power of two when the file is larger; -1 for the full size). pRes gives the drawable's
	 * density; null takes the cache's resources. Returns null if the file can't be decoded, or
	 * with FLAG_MEMORY_ONLY if it is not in memory.
	 */
	public Drawable acquire(final Resources pRes, final File pFile, final int pWidth, final int pHeight, final int pFlags)
	{
		if (pFile == null)
			return null;
		final String aKey = key(pFile, pWidth, pHeight);
		Entry aEntry;
		synchronized (this)
		{
			aEntry = aEntries.get(aKey);
			if (aEntry != null)
			{
				aEntry.references++;
				return new CacheDrawable(pRes != null ? pRes : aResources, aEntry);
			}
		}
		if ((pFlags & FLAG_MEMORY_ONLY) != 0)
			return null;

		final Bitmap aBitmap = decode(pFile, pWidth, pHeight);
		if (aBitmap == null)
			return null;

		synchronized (this)
		{
			// another thread may have decoded the same file meanwhile
			aEntry = aEntries.get(aKey);
			if (aEntry == null)
			{
				aEntry = new Entry(this, aKey, aBitmap);
				aEntries.put(aKey, aEntry);
				aBytes += aBitmap.getByteCount();
			}
			aEntry.references++;
			return new CacheDrawable(pRes != null ? pRes : aResources, aEntry);
		}
	}

	/**
	 * Whether the full size image of pFile is in memory.
	 */
	public synchronized boolean isLoaded(final File pFile)
	{
		return pFile != null && aEntries.containsKey(key(pFile, -1, -1));
	}

	/**
	 * Gives back the reference held by a drawable from acquire, also when it is wrapped (a
	 * wrapper's getCurrent() leads to it). Other drawables and second releases are ignored.
	 */
	public static void release(final Drawable pDrawable)
	{
		Drawable aDrawable = pDrawable;
		while (aDrawable != null && !(aDrawable instanceof CacheDrawable))
		{
			final Drawable aInner = aDrawable.getCurrent();
			aDrawable = aInner != aDrawable ? aInner : null;
		}
		if (aDrawable != null)
		{
			final CacheDrawable aCacheDrawable = (CacheDrawable) aDrawable;
			final Entry aEntry = aCacheDrawable.aEntry;
			if (aEntry != null)
			{
				synchronized (aEntry.cache)
				{
					if (aCacheDrawable.aEntry != null)
					{
						aCacheDrawable.aEntry = null;
						aEntry.references--;
					}
				}
			}
		}
	}

	/**
	 * Frees bitmaps nobody holds, the least recently used first, until those left take no more
	 * than the memory budget.
	 */
	public void purge()
	{
		purge(false);
	}

	/**
	 * With pAll every bitmap nobody holds is freed, else only as many as needed to keep within the
	 * memory budget.
	 */
	public synchronized void purge(final boolean pAll)
	{
		final Iterator<Map.Entry<String, Entry>> aIterator = aEntries.entrySet().iterator();
		while (aIterator.hasNext() && (pAll || aBytes > aMaxBytes))
		{
			final Entry aEntry = aIterator.next().getValue();
			if (aEntry.references <= 0)
			{
				aIterator.remove();
				aBytes -= aEntry.bitmap.getByteCount();
			}
		}
	}

	private static String key(final File pFile, final int pWidth, final int pHeight)
	{
		return pFile.getAbsolutePath() + '@' + Math.max(-1, pWidth) + 'x' + Math.max(-1, pHeight);
	}

	private static Bitmap decode(final File pFile, final int pWidth, final int pHeight)
	{
		if (!pFile.isFile())
			return null;
		try
		{
			final String aPath = pFile.getAbsolutePath();
			if (pWidth <= 0 || pHeight <= 0)
				return BitmapFactory.decodeFile(aPath);
			final BitmapFactory.Options aOptions = new BitmapFactory.Options();
			aOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(aPath, aOptions);
			if (aOptions.outWidth <= 0 || aOptions.outHeight <= 0)
				return null;
			aOptions.inJustDecodeBounds = false;
			aOptions.inSampleSize = GraphicUtils.calculateBitmapSampleSize(pWidth, pHeight, aOptions.outWidth, aOptions.outHeight);
			return BitmapFactory.decodeFile(aPath, aOptions);
		}
		catch (OutOfMemoryError ex)
		{
			return null;
		}
	}
}
