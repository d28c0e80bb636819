/*
 * Details adapter variant that also builds its rows. It inflates one given layout, tags each row
 * with its position, and lets a subclass-supplied AbstractDetailView fill the row from the item
 * id. A null item array counts as empty, and out-of-range positions yield null or Long.MIN_VALUE
 * instead of throwing.
 */
package de.evlator.tvdigital.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.tvdigital.app.AbstractPhoneKlackActivity;
import de.evlator.tvdigital.ui.AbstractDetailView;

public abstract class AbstractDetailsNGAdapter extends BaseAdapter
{
	private long[]		aItems;
	private int[]  		aSkipPositions;
	private int			aLayoutResId;

	AbstractDetailsNGAdapter(int pLayoutResId, long... pItems)
	{
		this.aItems			= pItems;
		this.aLayoutResId	= pLayoutResId;
	}


	@Override
	public int getCount()
	{
		return aItems != null ? aItems.length : 0;
	}

	@Override
	public Long getItem(int pPosition)
	{
		return aItems != null && (aItems.length > pPosition) ? aItems[pPosition] : null;
	}

	@Override
	public long getItemId(int pPosition)
	{
		// Long.MIN_VALUE marks a position outside the current array.
		return aItems != null && (aItems.length > pPosition) ? aItems[pPosition] : Long.MIN_VALUE;
	}


	@Override
	public boolean hasStableIds()
	{
		return true;
	}


	/**
	 * Uses the same skip bookkeeping as the other details adapter: new indices of ids that were
	 * already present are kept in aSkipPositions only while notifyDataSetChanged runs, then
	 * cleared. With no old items, or no id in common, no position is skipped.
	 */
	public void setItems(long... pItems)
	{
		aSkipPositions = null;

		if (aItems != null && 0 < aItems.length)
		{
			int i = 0;
			final int c = aItems.length;
			final int[] SKIP = new int[c];
			for (long item : aItems)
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
				aSkipPositions = SKIP;
			}
		}

		aItems = pItems;
		notifyDataSetChanged();
		aSkipPositions = null;
	}


	protected boolean skip(int pPosition)
	{
		if (null != aSkipPositions)
		{
			for (int position : aSkipPositions) if (position == pPosition) return true;
		}

		return false;
	}


	protected String patchUrl(Context pContext, String pUrl)
	{
		if (pContext instanceof AbstractEPGActivity)
		{
			pUrl = ((AbstractPhoneKlackActivity) pContext).addSubscriptionHint(Uri.parse(pUrl).buildUpon()).toString();
		}

		return pUrl;
	}

	/**
	 * Recycled rows are reused as they are; only a missing row is inflated from aLayoutResId,
	 * without a parent.
	 */
	@Override
	public View getView(final int pPosition, View pConvertView, ViewGroup pViewGroup)
    {
    	AbstractDetailView lViewHolder;

    	//
        // Holder existiert?
    	//
        if(pConvertView == null)
        {
        	final Context lContext = pViewGroup.getContext();
        	final int     lResId   = aLayoutResId;
            pConvertView           = View.inflate(lContext, lResId, null);
        }

    	//
        // Holder zum bearbeiten abrufen..
    	//
        if(pConvertView != null)
        {
        	// The position is stored before getDetailView so the detail view can read which row it
        	// now shows.
        	pConvertView.setTag(R.id.tag_detail_view_position, Integer.valueOf(pPosition));
        }

        //
        // DetailView zuweisen..
        //
        lViewHolder = getDetailView(pViewGroup, pConvertView);

        //
        // Werte in DetailView eintragen
        //
        return lViewHolder.update(getItemId(pPosition));
    }

	/* pTarget der neuen Detailansicht		*/
	public abstract AbstractDetailView getDetailView(ViewGroup pSource, View pTarget);
	/**
	 * Empty hooks that subclasses may override.
	 */
	public void  onTop(int pCenterPosition, View pCenterView) { }
	public void  toBack(View pView) { }
}
