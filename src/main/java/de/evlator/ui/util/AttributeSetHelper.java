package de.evlator.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * Reads platform and app attributes in one TypedArray without a declared styleable.
 * obtainStyledAttributes needs its ids in ascending order (framework ids 0x01... before app ids
 * 0x7f...), so the ids are sorted before the call and indexOf maps an id to its index in the
 * returned array.
 */
public class AttributeSetHelper
{
	private int[] aIds;
	private int aCount;
	private boolean aSorted = true;

	public AttributeSetHelper()
	{
		aIds = new int[8];
	}

	public AttributeSetHelper(final int... attrIds)
	{
		aIds = new int[Math.max(8, attrIds.length)];
		for (final int aId : attrIds)
			add(aId);
	}

	/**
	 * Adds an attribute id; an id added twice is kept once.
	 */
	public void add(final int attrId)
	{
		for (int i = 0; i < aCount; i++)
			if (aIds[i] == attrId)
				return;
		if (aCount == aIds.length)
			aIds = Arrays.copyOf(aIds, Math.max(8, aCount * 2));
		aIds[aCount++] = attrId;
		aSorted = false;
	}

	public TypedArray obtainStyledAttributes(final Context context, final AttributeSet attrs)
	{
		return obtainStyledAttributes(context, attrs, 0);
	}

	TypedArray obtainStyledAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		return context.getTheme().obtainStyledAttributes(attrs, getSortedIds(), defStyleAttr, 0);
	}

	/**
	 * Index of attrId in the TypedArray from obtainStyledAttributes, or -1 if it was never added.
	 */
	public int indexOf(final int attrId)
	{
		final int aIndex = Arrays.binarySearch(getSortedIds(), attrId);
		return aIndex >= 0 ? aIndex : -1;
	}

	private int[] getSortedIds()
	{
		if (!aSorted || aIds.length != aCount)
		{
			aIds = Arrays.copyOf(aIds, aCount);
			Arrays.sort(aIds);
			aSorted = true;
		}
		return aIds;
	}
}
