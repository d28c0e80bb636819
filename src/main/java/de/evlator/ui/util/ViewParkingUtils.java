package de.evlator.ui.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Takes the children out of a container while it is not shown (an activity in the background),
 * so their drawing caches and bitmaps can be released, and puts them back later.
 */
public final class ViewParkingUtils
{
	private ViewParkingUtils()
	{
	}

	/**
	 * The children taken out of a container, with their layout parameters.
	 */
	public static class ViewParkData
	{
		private final ViewGroup aContainer;
		private final View[] aViews;
		private final ViewGroup.LayoutParams[] aParams;

		ViewParkData(final ViewGroup container, final View[] views, final ViewGroup.LayoutParams[] params)
		{
			aContainer = container;
			aViews = views;
			aParams = params;
		}

		/**
		 * Puts the parked children back, in their old order, after any views the container got in
		 * the meantime.
		 */
		public void restore()
		{
			for (int i = 0; i < aViews.length; i++)
			{
				if (aViews[i].getParent() == null)
					aContainer.addView(aViews[i], aParams[i]);
			}
		}
	}

	/**
	 * Removes all children of container and returns what restore() needs to put them back; null
	 * if the container is null or empty.
	 */
	public static ViewParkData parkView(final ViewGroup container)
	{
		final View[] aViews = ViewUtil.getViews(container);
		if (aViews == null)
			return null;
		final ViewGroup.LayoutParams[] aParams = new ViewGroup.LayoutParams[aViews.length];
		for (int i = 0; i < aViews.length; i++)
			aParams[i] = aViews[i].getLayoutParams();
		container.removeAllViews();
		return new ViewParkData(container, aViews, aParams);
	}
}
