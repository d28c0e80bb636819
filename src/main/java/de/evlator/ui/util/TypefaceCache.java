package de.evlator.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Loads fonts from the assets folder "fonts/" and keeps them for the life of the process. A name
 * without extension gets ".ttf"; names match the asset files regardless of case ("roboto-light"
 * finds "Roboto-Light.ttf"). A font that cannot be loaded gives null, so callers keep their
 * current typeface.
 */
public final class TypefaceCache
{
	private static final String FONT_DIR = "fonts";

	private static final HashMap<String, Typeface> aCache = new HashMap<String, Typeface>();
	private static HashMap<String, String> aAssetNames;

	private TypefaceCache()
	{
	}

	public static Typeface getAssetTypeface(final Context context, final String name)
	{
		return getAssetTypeface(context, name, Typeface.NORMAL);
	}

	/**
	 * The asset font called name in the given style (Typeface.BOLD, ITALIC, ...). The style is
	 * derived from the loaded font, so the platform synthesizes bold or italic when needed.
	 */
	public static Typeface getAssetTypeface(final Context context, final String name, final int style)
	{
		if (name == null || name.length() == 0)
			return null;

		synchronized (aCache)
		{
			final String aKey = name + '#' + style;
			if (aCache.containsKey(aKey))
				return aCache.get(aKey);

			Typeface aTypeface = null;
			final String aPath = resolveAssetPath(context.getApplicationContext() != null ? context.getApplicationContext() : context, name);
			if (aPath != null)
			{
				try
				{
					aTypeface = Typeface.createFromAsset(context.getAssets(), aPath);
					if (aTypeface != null && style != Typeface.NORMAL)
						aTypeface = Typeface.create(aTypeface, style);
				}
				catch (RuntimeException ex)
				{
					aTypeface = null;
				}
			}
			aCache.put(aKey, aTypeface);
			return aTypeface;
		}
	}

	/**
	 * typeface (or the default typeface for null) in the given style. The platform keeps styled
	 * typefaces cached itself.
	 */
	public static Typeface getAssetTypeface(final Context context, final Typeface typeface, final int style)
	{
		if (typeface != null && typeface.getStyle() == style)
			return typeface;
		return Typeface.create(typeface, style);
	}

	private static String resolveAssetPath(final Context context, final String name)
	{
		String aFile = name;
		final String aLower = name.toLowerCase(Locale.ROOT);
		if (!aLower.endsWith(".ttf") && !aLower.endsWith(".otf"))
			aFile = name + ".ttf";

		if (aAssetNames == null)
		{
			aAssetNames = new HashMap<String, String>();
			try
			{
				final AssetManager aAssets = context.getAssets();
				final String[] aFiles = aAssets.list(FONT_DIR);
				if (aFiles != null)
					for (final String aAsset : aFiles)
						aAssetNames.put(aAsset.toLowerCase(Locale.ROOT), aAsset);
			}
			catch (IOException ex)
			{
				// no font folder: every lookup fails
			}
		}

		final String aAsset = aAssetNames.get(aFile.toLowerCase(Locale.ROOT));
		return aAsset != null ? FONT_DIR + "/" + aAsset : null;
	}
}
