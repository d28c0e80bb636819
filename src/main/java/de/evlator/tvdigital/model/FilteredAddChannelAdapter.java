/*
 * Filters the channels of a wrapped AddChannelAdapter by space-separated search terms, keeping
 * only channels whose clean name contains every term, case-insensitively. setFilterText normalises
 * the terms and calls notifyDataSetChanged, which rebuilds aItems as a list of wrapped-adapter
 * positions. Every position-based accessor then looks up the wrapped position through aItems while
 * aItemLength is not -1, and otherwise passes the position straight through. Edit calls from
 * ModifyAdapter take ids or channels rather than positions, so they are forwarded unchanged.
 */
package de.evlator.tvdigital.model;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.Channel;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.util.WrappedAdapter;
import de.evlator.util.Helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FilteredAddChannelAdapter extends WrappedAdapter<Channel, AddChannelAdapter> implements ModifyAdapter<Channel>, IRefreshData
{
	/**
	 * Only used to sort terms, so duplicates sit next to each other and two term sets can be
	 * compared slot by slot.
	 */
	private static final StringComparator COMPARATOR = new StringComparator();
	private String[] aFilterTexts;
	/**
	 * Reused across rebuilds; only the first aItemLength entries are valid, each an index into the
	 * wrapped adapter.
	 */
	private int[] aItems = Helper.EMPTY_INT_ARRAY;
	/**
	 * -1 means no filter is active and positions map one to one.
	 */
	private int aItemLength = -1;

	public FilteredAddChannelAdapter(AddChannelAdapter aAdapter)
	{
		super(aAdapter);
	}

	@Override
	public void refreshData()
	{
		mAdapter.refreshData();
	}

	@Override
	public void notifyDataSetChanged()
	{
		// With no terms, aItemLength stays as set by setFilterText, -1, so no rebuild happens.
		if (aFilterTexts != null)
		{
			aItemLength = 0;
			Channel channel = null;
			String name = null;
			final int itemCount = super.getCount();
			for (int i = 0; i < itemCount; i++)
			{
				channel = super.getItem(i);
				// Channels with a null or empty clean name never match while a filter is set.
				name = channel.getNameClean();
				if (name != null && name.length() > 0)
				{
					name = name.toLowerCase(Locale.GERMAN);
					int index = 0;
					// Stops at the first term missing from the name; index only reaches the term
					// count when all terms occur, e.g. "das erste hd" with terms ["erste", "hd"].
					while (index < aFilterTexts.length)
					{
						if (name.indexOf(aFilterTexts[index]) == -1)
						{
							break;
						}

						index++;
					}

					if (index == aFilterTexts.length)
					{
						aItems = Helper.growAligned(aItems, aItemLength + 1);
						aItems[aItemLength++] = i;
					}
				}
			}
		}

		super.notifyDataSetChanged();
	}

	public int getRealPosition(int aPosition)
	{
		// Maps a filtered position to the wrapped adapter's position, for callers that need the
		// unfiltered index.
		return aItemLength != -1 ? aItems[aPosition] : aPosition;
	}

	@Override
	public int getCount()
	{
		return aItemLength != -1 ? aItemLength : super.getCount();
	}

	@Override
	public Channel getItem(int aPosition)
	{
		return aItemLength != -1 ? super.getItem(aItems[aPosition]) : super.getItem(aPosition);
	}

	@Override
	public long getItemId(int aPosition)
	{
		return aItemLength != -1 ? super.getItemId(aItems[aPosition]) : super.getItemId(aPosition);
	}

	@Override
	public int getItemViewType(int aPosition)
	{
		return aItemLength != -1 ? super.getItemViewType(aItems[aPosition]) : super.getItemViewType(aPosition);
	}

	@Override
	public View getPageView(int aPosition, View aView, ViewGroup aParent)
	{
		return aItemLength != -1 ? super.getPageView(aItems[aPosition], aView, aParent) : super.getPageView(aPosition, aView, aParent);
	}

	@Override
	public View getView(int aPosition, View aView, ViewGroup aParent)
	{
		return aItemLength != -1 ? super.getView(aItems[aPosition], aView, aParent) : super.getView(aPosition, aView, aParent);
	}

	@Override
	public View getDropDownView(int aPosition, View aView, ViewGroup aParent)
	{
		return aItemLength != -1 ? super.getDropDownView(aItems[aPosition], aView, aParent) : super.getDropDownView(aPosition, aView, aParent);
	}

	public void setFilterText(String aFilterText)
	{
		if (aFilterText == null)
		{
			if (aFilterTexts != null)
			{
				aFilterTexts = null;
				aItemLength = -1;
				notifyDataSetChanged();
			}
		}
		else
		{
			// The same German-locale lowercasing as the channel names, so matching ignores case.
			aFilterText = aFilterText.toLowerCase(Locale.GERMAN);
			final String[] strings = aFilterText.split(" +");
			// A string of only spaces splits into an empty array, which clears the filter below.
			if (strings != null && strings.length != 0)
			{
				Arrays.sort(strings, COMPARATOR);
				// remove duplicates from the sorted array, the valid part shrinks by one per duplicate
				int unique = 0;
				// Traced for "zdf ard zdf": sorted to ["ard", "zdf", "zdf"]; at i=2 the duplicate
				// is shifted out, unique becomes 1, and the loop ends with ["ard", "zdf"] as the
				// valid part.
				for (int i = 1; i < strings.length - unique; i++)
				{
					if (strings[i].equals(strings[i - 1]))
					{
						System.arraycopy(strings, i + 1, strings, i, strings.length - i - 1 - unique);
						// Re-checks the same slot, because a later copy of the same term has just
						// moved into it.
						i--;
						unique++;
					}
				}

				// If the deduplicated terms equal the current ones, the method returns without
				// rebuilding the list or notifying views.
				if (aFilterTexts != null && aFilterTexts.length == strings.length - unique)
				{
					int index = 0;
					while (index < aFilterTexts.length)
					{
						if (!aFilterTexts[index].equals(strings[index]))
						{
							break;
						}

						index++;
					}

					if (index == aFilterTexts.length)
					{
						return;
					}
				}

				aFilterTexts = Helper.resize(strings, strings.length - unique);
				// Reset before the rebuild so that positions pass straight through until the new
				// list is complete.
				aItemLength = -1;
				notifyDataSetChanged();
			}
			else
			{
				if (aFilterTexts != null)
				{
					aFilterTexts = null;
					aItemLength = -1;
					notifyDataSetChanged();
				}
			}
		}
	}

	private static class StringComparator implements Comparator<String>
	{
		@Override
		public int compare(String x, String y)
		{
			return x.compareTo(y);
		}
	}

	@Override
	public boolean isModifiable()
	{
		// Each edit call works on ids or channels, so no position mapping is needed before passing
		// it to the wrapped adapter.
		return mAdapter.isModifiable();
	}

	@Override
	public boolean addItem(long aId)
	{
		return mAdapter.addItem(aId);
	}

	@Override
	public boolean addItem(Channel aChannel)
	{
		return mAdapter.addItem(aChannel);
	}

	@Override
	public boolean removeItem(long aId)
	{
		return mAdapter.removeItem(aId);
	}

	@Override
	public boolean removeItem(Channel aChannel)
	{
		return mAdapter.removeItem(aChannel);
	}

	@Override
	public boolean sortItem(long aId, long aPreviousId)
	{
		return mAdapter.sortItem(aId, aPreviousId);
	}

	@Override
	public boolean sortItem(Channel aChannel, long aPreviousId)
	{
		return mAdapter.sortItem(aChannel, aPreviousId);
	}

	@Override
	public long getMovingItemId()
	{
		return mAdapter.getMovingItemId();
	}

	@Override
	public boolean setMovingItem(long aId)
	{
		return mAdapter.setMovingItem(aId);
	}

	@Override
	public boolean hasItem(long aId)
	{
		return mAdapter.hasItem(aId);
	}
}
