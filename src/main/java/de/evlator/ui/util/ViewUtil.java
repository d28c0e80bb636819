package de.evlator.ui.util;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups in view trees and small view helpers.
 */
public final class ViewUtil
{
	private ViewUtil()
	{
	}

	/**
	 * Depth-first search of view and its descendants for the first view that is an instance of
	 * cls (a class or an interface). The view itself is checked first. Returns null if none or if
	 * view is null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findViewByClass(final View view, final Class<T> cls)
	{
		if (view == null)
			return null;
		if (cls.isInstance(view))
			return (T) view;
		if (view instanceof ViewGroup)
		{
			final ViewGroup aGroup = (ViewGroup) view;
			for (int i = 0, n = aGroup.getChildCount(); i < n; i++)
			{
				final T aFound = findViewByClass(aGroup.getChildAt(i), cls);
				if (aFound != null)
					return aFound;
			}
		}
		return null;
	}

	/**
	 * The same search over several views (e.g. the views a screen put on screen), in order.
	 */
	public static <T> T findViewByClass(final View[] views, final Class<T> cls)
	{
		if (views != null)
			for (final View aView : views)
			{
				final T aFound = findViewByClass(aView, cls);
				if (aFound != null)
					return aFound;
			}
		return null;
	}

	/**
	 * Walks from view up through its ancestors and returns the first that is an instance of cls.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findParentViewByClass(final View view, final Class<T> cls)
	{
		Object aCurrent = view;
		while (aCurrent != null)
		{
			if (cls.isInstance(aCurrent))
				return (T) aCurrent;
			aCurrent = aCurrent instanceof View ? ((View) aCurrent).getParent() : null;
		}
		return null;
	}

	/**
	 * Walks from view up through its ancestors and returns the first with the given id.
	 */
	public static View findParentViewById(final View view, final int id)
	{
		View aCurrent = view;
		while (aCurrent != null)
		{
			if (aCurrent.getId() == id)
				return aCurrent;
			final ViewParent aParent = aCurrent.getParent();
			aCurrent = aParent instanceof View ? (View) aParent : null;
		}
		return null;
	}

	/**
	 * Returns the child of view's parent that has the given id (view itself included), or null.
	 */
	public static View findSiblingViewById(final View view, final int id)
	{
		if (view == null || !(view.getParent() instanceof ViewGroup))
			return null;
		final ViewGroup aParent = (ViewGroup) view.getParent();
		for (int i = 0, n = aParent.getChildCount(); i < n; i++)
		{
			final View aChild = aParent.getChildAt(i);
			if (aChild.getId() == id)
				return aChild;
		}
		return null;
	}

	/**
	 * Depth-first search for the first view whose tag under key equals value.
	 */
	public static View findViewByTag(final View view, final int key, final Object value)
	{
		if (view == null)
			return null;
		final Object aTag = view.getTag(key);
		if (aTag == value || (aTag != null && aTag.equals(value)))
			return view;
		if (view instanceof ViewGroup)
		{
			final ViewGroup aGroup = (ViewGroup) view;
			for (int i = 0, n = aGroup.getChildCount(); i < n; i++)
			{
				final View aFound = findViewByTag(aGroup.getChildAt(i), key, value);
				if (aFound != null)
					return aFound;
			}
		}
		return null;
	}

	/**
	 * All views in the tree (view included) that carry a tag under key, in depth-first order.
	 * Never null.
	 */
	public static List<View> findViewsWithTagKey(final View view, final int key)
	{
		final List<View> aResult = new ArrayList<View>();
		collectViewsWithTagKey(view, key, aResult);
		return aResult;
	}

	private static void collectViewsWithTagKey(final View view, final int key, final List<View> result)
	{
		if (view == null)
			return;
		if (view.getTag(key) != null)
			result.add(view);
		if (view instanceof ViewGroup)
		{
			final ViewGroup aGroup = (ViewGroup) view;
			for (int i = 0, n = aGroup.getChildCount(); i < n; i++)
				collectViewsWithTagKey(aGroup.getChildAt(i), key, result);
		}
	}

	/**
	 * The children of group, or null if it has none.
	 */
	public static View[] getViews(final ViewGroup group)
	{
		return getViews(group, 0);
	}

	/**
	 * The children of group from index offset on, or null if there are none from there.
	 */
	public static View[] getViews(final ViewGroup group, final int offset)
	{
		if (group == null)
			return null;
		final int aCount = group.getChildCount() - Math.max(0, offset);
		if (aCount <= 0)
			return null;
		final View[] aViews = new View[aCount];
		for (int i = 0; i < aCount; i++)
			aViews[i] = group.getChildAt(offset + i);
		return aViews;
	}

	/**
	 * Measures view at exactly width and returns the height it wants, limited to heightHint when
	 * that is positive.
	 */
	public static int getHeight(final View view, final int width, final int heightHint)
	{
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				heightHint > 0 ? View.MeasureSpec.makeMeasureSpec(heightHint, View.MeasureSpec.AT_MOST)
						: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	public static void setAlpha(final View view, final float alpha)
	{
		view.setAlpha(alpha);
	}

	/**
	 * Scrolls every scroll container and list in the tree back to its start.
	 */
	public static void scrollToBegin(final View view)
	{
		if (view == null)
			return;
		if (view instanceof ScrollView || view instanceof HorizontalScrollView)
			view.scrollTo(0, 0);
		else if (view instanceof AbsListView)
		{
			((AbsListView) view).setSelection(0);
			return;
		}
		if (view instanceof ViewGroup)
		{
			final ViewGroup aGroup = (ViewGroup) view;
			for (int i = 0, n = aGroup.getChildCount(); i < n; i++)
				scrollToBegin(aGroup.getChildAt(i));
		}
	}

	/**
	 * Applies the attributes every de.evlator view understands: a TextView gets the asset font
	 * named by customFont, in its textStyle.
	 */
	public static void parseAttributes(final View view, final AttributeSet attrs, final int defStyle)
	{
		if (attrs == null || !(view instanceof TextView))
			return;
		final AttributeSetHelper aHelper = new AttributeSetHelper(android.R.attr.textStyle, de.lorvanix.base.R.attr.customFont);
		final TypedArray aArray = aHelper.obtainStyledAttributes(view.getContext(), attrs, defStyle);
		final String aFont = aArray.getString(aHelper.indexOf(de.lorvanix.base.R.attr.customFont));
		final int aStyle = aArray.getInt(aHelper.indexOf(android.R.attr.textStyle), Typeface.NORMAL);
		aArray.recycle();
		if (aFont != null && aFont.length() > 0)
		{
			final Typeface aTypeface = TypefaceCache.getAssetTypeface(view.getContext(), aFont, aStyle);
			if (aTypeface != null)
				((TextView) view).setTypeface(aTypeface);
		}
	}
}
