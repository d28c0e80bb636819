/*
 * Shows program detail pages through the fragment_detail_normal_new layout and passes onTop and
 * toBack on to ProgramDetailView pages. A static full-details switch is applied to each reused
 * detail view in getDetailView.
 */
package de.evlator.tvdigital.model;

import android.view.View;
import android.view.ViewGroup;

import de.lorvanix.tvdigital.R;
import de.evlator.tvdigital.ui.ProgramDetailView;

public class ProgramDetailsNGNewAdapter extends AbstractDetailsNGAdapter
{
	/**
	 * Static, so the setting is shared by every instance and kept across adapters.
	 */
	private static boolean aShowFullDetails = true;

	public ProgramDetailsNGNewAdapter(long... aBroadcastIDs)
	{
		super(R.layout.fragment_detail_normal_new, aBroadcastIDs);
	}

	public void setShowFullDetails(boolean aShow)
	{
		// Only this adapter is notified; other instances pick the new value up when they next
		// rebind a view.
		if (aShowFullDetails != aShow)
		{
			aShowFullDetails = aShow;
			notifyDataSetChanged();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onTop(int aPosition, View aView)
	{
		// The base adapter handles the page first; a ProgramDetailView then gets its own onTop.
		super.onTop(aPosition, aView);
		if (aView instanceof ProgramDetailView)
		{
			((ProgramDetailView) aView).onTop();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void toBack(View aView)
	{
		super.toBack(aView);
		if (aView instanceof ProgramDetailView)
		{
			((ProgramDetailView) aView).toBack();
		}
	}

	@Override
	public ProgramDetailView getDetailView(ViewGroup aParent, View aConvertView)
	{
		// Reuses the convert view only when it is a ProgramDetailView, set to the shared full
		// details setting. Otherwise it returns null.
		if (aConvertView == null)
		{
			return null;
		}
		else if (aConvertView instanceof ProgramDetailView)
		{
			((ProgramDetailView) aConvertView).setShowFullDetails(aShowFullDetails);
			return (ProgramDetailView) aConvertView;
		}

		return null;
	}
}
