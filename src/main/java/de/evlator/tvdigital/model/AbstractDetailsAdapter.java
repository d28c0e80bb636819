/*
 * Base list adapter over an array of long ids, where each value is both the item and its stable
 * id. setItems swaps in a new array. Only while the resulting change notification runs, subclasses
 * can ask skip() which new positions hold ids that were already shown.
 */
package de.evlator.tvdigital.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;

import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.tvdigital.app.AbstractPhoneKlackActivity;

public abstract class AbstractDetailsAdapter extends BaseAdapter
{
	private long[]  	mItems;
	private int[]  	mSkip;

	AbstractDetailsAdapter(long... pItems)
	{
		mItems = pItems;
	}


	@Override
	public int getCount()
	{
		return mItems.length;
	}

	@Override
	public Long getItem(int pPosition)
	{
		return mItems[pPosition];
	}

	@Override
	public long getItemId(int pPosition)
	{
		return mItems[pPosition];
	}


	@Override
	public boolean hasStableIds()
	{
		return true;
	}


	/**
	 * For each old id found in the new array, records that id's new index. Example: old {5,7,9}
	 * and new {7,9,11} give {0,1,-1}, so skip(0) and skip(1) are true and skip(2) is false.
	 */
	public void setItems(long... pItems)
	{
		mSkip = null;

		if (0 < mItems.length)
		{
			int i = 0;
			final int c = mItems.length;
			final int[] SKIP = new int[c];
			for (long item : mItems)
			{
				for (int j = 0; j < pItems.length; j++)
				{
					if (item == pItems[j])
					{
						SKIP[i++] = j;
						break ;
					}
				}
				if (c == i) break ; // every slot filled
			}
			if (0 < i)
			{
				while (i < c) SKIP[i++] = -1;
				mSkip = SKIP;
			}
		}

		mItems = pItems;
		notifyDataSetChanged();
		mSkip = null;
	}


	protected boolean skip(int pPosition)
	{
		if (null != mSkip)
		{
			for (int i = 0; i < mSkip.length; i++)
			{
				if (mSkip[i] == pPosition)
				{
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * A context that is not an EPG activity gets the URL back unchanged.
	 */
	protected String patchUrl(Context pContext, String pUrl)
	{
		if (pContext instanceof AbstractEPGActivity)
		{
			pUrl = ((AbstractPhoneKlackActivity) pContext).addSubscriptionHint(Uri.parse(pUrl).buildUpon()).toString();
		}
		return pUrl;
	}

	public void onTop(int pCenterPosition, View pCenterView)
	{
	}
}
